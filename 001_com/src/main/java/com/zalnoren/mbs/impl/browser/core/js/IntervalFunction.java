/*
 * Schedules a script Function to run once or repeatedly on a Timer bound to the shared event
 * queue, and runs it inside a Rhino Context tied to the owning window. The constructor starts the
 * timer, and each tick calls actionPerformed, which invokes window.intervalFunction. Once a
 * one-shot has fired or the window has stopped, actionPerformed calls stopInterval to detach from
 * the window and clear the timer, window and function. After that the object is inert, because
 * actionPerformed returns early when function is null.
 */
package com.zalnoren.mbs.impl.browser.core.js;

import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.EventQueue;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;

import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;

/*
 *        setInterval(func, time);
 */
public class IntervalFunction implements ActionListener {
   /**
    * Floor in milliseconds for every delay; the browser.js.timeout system property can replace it,
    * and a value that fails to parse leaves 50.
    */
   private static int MINIMAL_TIMEOUT = 50;
   static {
      try {
         String s = System.getProperty("browser.js.timeout");
         if (s != null) {
            MINIMAL_TIMEOUT = Integer.parseInt(s.toString());
         }
      } catch (Throwable t) {}
   }
   
   protected Function function;
   protected WindowImpl window;
   
   protected Timer timer;
   private boolean shouldRepeat;
   
   private int id;
   
   /**
    * Shared by all instances and handed back to Context.enter on each tick, so one Context object
    * is reused.
    */
   private static Context cx;
   
   /**
    * The delay as requested, before clamping, kept only for toString.
    */
   private int tempDelay;
   
   public IntervalFunction (WindowImpl wImpl, Function function, int delay, boolean shouldRepeat, int id) {
      this.window = wImpl;
      this.function = function;
      this.shouldRepeat = shouldRepeat;
      this.tempDelay = delay;
      
      // For example, a requested delay of 10 runs at 50, while 200 stays 200.
      if (delay < MINIMAL_TIMEOUT) {
         delay = MINIMAL_TIMEOUT;
      }
      EventQueue queue = Env.getShared().getEventQueue();      
      this.timer = new Timer (delay, delay, this.shouldRepeat, this, Integer.MIN_VALUE, queue);
      this.timer.start();
      this.id = id;
   }
   
   public String toString() {
      StringBuffer buff = new StringBuffer();
      buff.append(super.toString());
      buff.append(", repeat ").append(shouldRepeat);
      buff.append(", delay ").append(tempDelay);
      buff.append(", function ").append(function);
      buff.append(", timer ").append(timer);
      buff.append(", window ").append(window);
      buff.append(", currentThread ").append(Thread.currentThread());
      return buff.toString();
   }

   public void actionPerformed (ActionEvent e) {
      if (function == null) {
         return;
      }
      if ((window != null) && window.isStopped() == false) {
         // This enter is paired with the Context.exit in the finally block, which runs even when
         // the function throws.
         cx = Context.enter(cx);
         
         mBrowserErrorReporter.set(cx);
         cx.putThreadLocal("window", window);
         URL baseURL = window.getURL();
         // Scripts see an empty string rather than null when the window has no URL.
         cx.putThreadLocal("baseURL", baseURL != null ? baseURL.toString() : "");
         try {
            window.intervalFunction(cx, function, (Timer) e.getSource());
         } catch (Exception exc) {
            // Failures are swallowed; the stack trace is printed only when JS reporting is enabled
            // and the window is still running.
            if (AdvancedPanel.isReportJS() && (window != null) && window.isStopped() == false) {
               exc.printStackTrace();
            }
         } finally {
            Context.exit();
         }
      }

      // Runs after every tick, including ticks skipped because the window stopped, so a repeating
      // timer on a stopped window ends here.
      if (shouldRepeat == false || window == null || window.isStopped()) {
         if (WindowImpl.JS_TIMER_DEBUG && shouldRepeat) {
            System.out.println("stopping timer " + this);
         }
         stopInterval();   
      }
   }

   public void stopInterval() {
      // The window's interval list is left alone while the window is being destroyed.
      if ((window != null) && window.isDestroying() == false) {
         window.removeInterval(this);
      }
      stop();
   }
   
   public void stop() {
      // Clearing window and function makes any tick that is still queued return at once.
      shouldRepeat = false;
      if (timer != null) {
         timer.stop();
         timer = null;
      }
      window = null;
      function = null;
   }

   public int getID() {
      return id;
   }
   
   public static String createFunctionName(boolean repeat, Object func) {
      // For example, setInterval with "tick(1)" gives the interned name "setInterval__tick".
      return ((repeat ? "setInterval__" : "setTimeout__") + encode(func)).intern();
   }

   private static String encode(Object func) {
      // func must be a String, else ClassCastException; empty text, or text made only of
      // delimiters, makes nextToken throw NoSuchElementException.
      String s = (String) func;
      StringTokenizer st = new StringTokenizer(s, "({.!?+-;=*/&\"'%#:<>");
      s = st.nextToken();
      return URLEncoder.encode(s);
   }

   private static int abs(int val) {
      return val < 0 ? -val : val;
   }
}
