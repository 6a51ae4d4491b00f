package com.zalnoren.mbs.impl.browser.core.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Factory of the script contexts. It lets a running script be stopped: every context it makes
 * checks, every few thousand instructions, whether stop(Context) was called for it.
 */
public class JSContextFactory extends ContextFactory {

  /** Instructions between two checks. */
  private static final int CHECK_INTERVAL = 10000;

  private static final String STOP = "browser.script.stop";

  /**
   * Makes this factory the one Context.enter() uses, unless another one is already set.
   */
  public static synchronized void install() {
    if (!ContextFactory.hasExplicitGlobal()) {
      ContextFactory.initGlobal(new JSContextFactory());
    }
  }

  /**
   * Asks a script still running in the context to end.
   */
  public static void stop(Context cx) {
    cx.putThreadLocal(STOP, Boolean.TRUE);
  }

  protected Context makeContext() {
    Context cx = super.makeContext();
    cx.setInstructionObserverThreshold(CHECK_INTERVAL);
    return cx;
  }

  protected void observeInstructionCount(Context cx, int instructionCount) {
    if (cx.getThreadLocal(STOP) != null) {
      throw new Error("Script stopped");
    }
  }
}
