package com.zalnoren.mbs.impl.browser.core.app;

import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.history.HistoryFactory;
import com.zalnoren.mbs.history.HistorySupport;
import com.zalnoren.mbs.impl.browser.core.BrowserViewImpl;
import com.zalnoren.mbs.impl.browser.core.PopUpMenuListener;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.settings.ColorPanel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.app.AbstractApp;
import com.zalnoren.mgui.app.AppManager;
import com.zalnoren.mgui.event.AppEvent;
import com.zalnoren.mgui.event.AppListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;

import java.util.Vector;

import org.mozilla.javascript.Context;

/**
 * This class is responsible to provide necessary functions for interaction
 * between application container,  BrowserView and BrowserApplication which are
 * Browser internal parts.
 *
 */
public class BrowserApp extends AbstractApp implements FocusListener, AppListener {

    /**
     * Read once at class load from a system property. Boolean.getBoolean is true only when the
     * property equals "true", ignoring case. The field is not final, so it can still be switched
     * at run time.
     */
    public static boolean DEBUG = Boolean.getBoolean("browser.general.app.debug");
    private BrowserViewImpl view;
    private Context eventCx;

    public static final boolean FOCUS_DUMP = Boolean.getBoolean("browser.general.focus.debug");
    public static int lastFrameID = 0;

    /** last message sent to status text field*/
    public String lastStatusMessage = "";

    /** is lock or unlocked*/
    public boolean padlockStatus = false;

    /** history support for BrowserView */
    protected HistorySupport hs;

    private PPanel mainPanel;

    /** number of created BrowserApp instances, used for the titles */
    private static int appCounter = 0;

    /**
     * Blocks the calling thread until the app manager reports that this app has started (see
     * appEvent). The app container is read only after that.
     */
    public BrowserApp(BrowserViewImpl view) {
        // Get the instance of the BrowserAppManager
        super(BrowserAppManager.getSharedForBrowser(), null);
        this.view = view;
        if (DEBUG) System.out.println("new BrowserApp for " + this.view);

        PopUpMenuListener.getInstance();

        // With no HistoryFactory, hs stays null; canGoBack and canGoForward then answer false.
        HistoryFactory hf = HistoryFactory.getInstance();
        if(hf != null){
            hs = hf.getHistorySupport(view);
        }

        // Titles count from 1, so the first app is "BrowserViewApp-1". The counter is never
        // decremented, so numbers are not reused after stop().
        appCounter++;
        setTitle("BrowserViewApp-" + appCounter);

        // Listen for app events to know when the start has completed
        ((AppManager)BrowserAppManager.getSharedForBrowser()).addAppListener(this);

        // startApp runs while this monitor is held, so a notifyAll from appEvent on another thread
        // cannot run before wait() releases the monitor. The listener must therefore be registered
        // before this block. The wait goes on until the start has ended (3) or failed (5), as
        // appEvent reports; a wakeup for another app waits again. An interrupt ends the wait, and
        // construction carries on.
        try {
            synchronized (this) {
                BrowserAppManager.getSharedForBrowser().startApp(this, new String[]{});
                while (getState() == AppEvent.STOPPED || getState() == AppEvent.STARTING) {
                    wait();
                }
            }
        } catch (InterruptedException ie) {
        }

        // getAppContainer is read only after the start has completed.
        mainPanel = getAppContainer();
        mainPanel.setBackground(ColorPanel.getBG_COLOR(this.view.getContext()));
        mainPanel.setOpaque(true);

        // BrowserApp = focusable description panel (empty)
        mainPanel.addFocusListener(this);
        // BrowserApp text panel = focusable container for text rendering html component
        mainPanel.setFlag(PComponent.VALIDATE_ROOT, true);

        // to avoid issues better to position absolute all contained components
        mainPanel.setLayout(null);

    }

    /**
     * Gets the description panel
     */
    public PPanel getPanel(){
        return mainPanel;
    }

    /**
     * Gets the associated browser view
     */
    public BrowserViewImpl getBrowserView() {
        return view;
    }


    /**
     * This method should be overridden by the subclasses to start the application.
     *
     * @param args
     *        a list of arguments that are passed to the application
     * @see AppManager#startApp(AbstractApp,String[])
     * @see #stop()
     */
    protected void start(String[] args) {
        if (DEBUG) System.out.println("start " + this);
        super.start(args);
    }


    /**
     * This method is called when the application is to dispose
     *
     * @return  a flag indicating whether the application was stopped.
     *          An application can refuse to be stopped if it is reluctant to
     *          exit. A typical situation when the application can refuse from
     *          being disposed is when there is a component with an un-committed state,
     *          that can not be canceled, such as an un-committed text field.
     * @see #dispose()
     */
    protected int stop() {
        if (DEBUG) System.out.println("stop " + this);
        // view is cleared before the disposal, so a repeated stop() skips it. After stop, view,
        // mainPanel and hs are null, and getBrowserView and toString show null.
        if (view != null) {
            BrowserViewImpl vui = view;
            view = null;
            getAppManager().removeAppListener(this);
            vui.dispose();

            mainPanel.dispose();
            mainPanel = null;
            hs = null;
        }
        return super.stop();
    }

    /**
     * Returns JavaScript context
     */
    public Context getEventContext(){
        return eventCx;
    }

    /**
     * Sets JavaScript context
     * @param context
     */
    public void setEventContext(Context context){
        // context must not be null, because its optimization level is set at once.
        this.eventCx = context;
        eventCx.setOptimizationLevel(WindowImpl.JS_OPTIMISATION_LEVEL);
    }
    /**
     *  Generate new unique ID
     *
     *   @return new value
     */
    public static synchronized int generateID(){
        // IDs run 1..100000 and then wrap. From 100000 the next call reaches 100001, resets to 0
        // and returns 0, so 0 appears only after a wrap.
        lastFrameID++;
        if (lastFrameID > 100000) {
            lastFrameID = 0;
        }
        return lastFrameID;
    }

    /**
     *  Catched focus gained event.
     *  Transfers the focus to the correspondent page panel
     * @param e
     */
    public void focusGained(FocusEvent e) {
        if(FOCUS_DUMP){
            System.out.println("BrowserView.getComponent() gains focus");
        }

        // Descends through the first child at each level to the deepest view and focuses that
        // view's render panel. Any Throwable is printed and not propagated, so focus handling
        // never throws.
        boolean success = false;

        try {
            // Find the page where focus is currently transfered
            BrowserViewImpl focusView = view;
            Vector children = ((BrowserView)focusView).getChildren();
            // Stops at the first view whose children are null or empty.
            while(children != null && children.size() > 0){
                focusView = (BrowserViewImpl)children.elementAt(0);
                children = ((BrowserView)focusView).getChildren();
            }

            // give focus to page panel
            PComponent pagePanel = (PComponent) focusView.getWindow().getRenderView();
            // With no render view, success stays false and focus is not moved.
            if(pagePanel != null) {
                pagePanel.requestFocus(true);
                success = true;
            }
        } catch (Throwable t){
            t.printStackTrace();
        }

        if(FOCUS_DUMP){
            System.out.println("FOCUS " + (success ? "" : "NOT ") + "transfered to the page panel");
        }
    }

    public void focusLost(FocusEvent e) {
    }

    /**
     * Waits until the application starts to continue
     */
    public void appEvent(AppEvent e) {
        // IDs 3 and 5 both release the constructor's wait(); all other IDs are ignored. notifyAll
        // must be called while holding this monitor.
        switch (e.getID()) {
            case AppEvent.STARTED:
            case AppEvent.START_ERROR:
                synchronized (this) {
                    notifyAll();
                }
                break;
        }
    }

    /**
     * Tells whether go back is possible
     *
     * @return boolean
     */
    public boolean canGoBack() {
        return (hs != null) ? hs.canGoBack() : false;
    }

    /**
     * Called to do back
     */
    public synchronized void goBack() {
        hs.back();
    }

    /**
     * Checks whether canScroll
     *
     * @param current
     *            String
     * @param dest
     *            String
     * @return boolean
     */
    public static boolean canScroll(String current, String dest) {

        String dest1;
        String current1;

        // True only when at least one URL has a '#' and the parts before '#' match. For example,
        // ("a#x","a#y"), ("a","a#y") and ("a#x","a") all give true, but ("a","a") gives false.
        // Null arguments throw.
        int index = current.indexOf('#');
        int index1 = dest.indexOf('#');
        // dest1 holds the part of current before any '#'.
        dest1 = current;

        if (index != -1) {
            dest1 = current.substring(0, index);
        } else if (index1 == -1) {
            return false;
        }

        if (index1 != -1) {
            current1 = dest.substring(0, index1);
            return dest1.equals(current1);
        }

        return dest1.equals(dest);
    }

    /**
     * Called to do forward
     */
    public synchronized void goForward() {
        hs.forward();
    }

    /**
     * Tells whether go forward is pssible
     *
     * @return boolean
     */
    public boolean canGoForward() {
        return (hs != null) ? hs.canGoForward() : false;
    }

    /**
     * Returns back visited pages
     *
     * @return always null
     * @see #getForwardHistory()
     */
    public String[] getBackHistory() {
        // TODO: Implement me
        return null;
    }

    /**
     * Returns forward visited pages
     *
     * @return always null
     * @see #getBackHistory()
     */
    public String[] getForwardHistory() {
        // TODO: Implement me
        return null;
    }

    /**
     * Custom browsing actions on settings changes
     * @param bg background color changed
     * @param fg foreground color changed
     * @param link link color changed
     */
    public void settingsChanged(boolean bg, boolean fg, boolean link) {
        if (bg && mainPanel != null) {
            mainPanel.setBackground(ColorPanel.getBG_COLOR(view.getContext()));
        }
        if(view != null && view.getWindow() != null) {
            view.getWindow().changeColors(bg, fg, link);
        }
    }

    /**
     * Gets the history support for the associated browser view
     */
    public HistorySupport getHistory(){
        return hs;
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Search machinery
    //
    private String site;  // frame as string for search

    /**
     * Returns frame as string length, prepare the string if it is null
     *
     * @return length
     */
    public int getSiteLength() {
        // answer -1 if no frame is present (error)
        if (view.getWindow() == null){
            return -1;
        }

        // The frame string is cached until destroyFrameString clears it, so later page changes are
        // not seen until then. view must be non-null here.
        if (site == null) {
            site = view.getWindow().getFrameAsString();
        }
        return site.length();
    }

    /**
     * Clear the frame as string
     */
    public void destroyFrameString(){
        site = null;
    }

    /**
     * Main search method.
     *
     * @param index
     *            int
     * @param str
     *            String
     * @param forward
     *            boolean
     * @param caseSen
     *            boolean
     * @param wholeWord
     *            boolean
     * @return int
     */
    public int searchInternal(int index, String str, boolean forward,
            boolean caseSen, boolean wholeWord) {


        // two counts how many characters of str are matched so far. Counting runs up in the
        // forward search and down from length-1 in the backward search.
        int one = 0;
        int two = 0;

        boolean isSym1;
        boolean isSym2;
        int length = str.length();

        // An empty search string finds nothing, and the frame string is never built.
        if (length == 0) {
            return -1;
        }

        // -1 when there is no window. The forward loop then never runs, and the backward start
        // becomes -2, so the result is -1.
        int symbols = getSiteLength();

        if (forward) {
            // Forward returns the index of the match's last character. For "a cat" and "cat",
            // searching from 0 returns 4.
            for (int i = index; i < symbols; i++) {

                one = site.charAt(i);

                boolean matchOne;
                if (caseSen) {
                    matchOne = (one == str.charAt(two));
                } else {
                    matchOne =
                            Character.toLowerCase(one) ==
                            Character.toLowerCase(str.charAt(two));
                }

                if (matchOne) {
                    if (two == 0) {
                        if (wholeWord) {
                            // In whole-word mode, the start of the text counts as a boundary.
                            isSym1 = (i - 1) < 0 ? true :
                                    isSeparator(site.charAt(i - 1));
                        } else {
                            isSym1 = true;
                        }
                        if (isSym1) {
                            ++two;
                        }
                    } else {
                        ++two;
                    }

                    if (two == length) {
                        if (wholeWord) {
                            // The end of the text counts as a boundary.
                            isSym2 = (i + 1) < symbols ? isSeparator(site.charAt(i +
                                    1)) : true;
                        } else {
                            isSym2 = true;
                        }

                        if (isSym2) {
                            return i;
                        } else {
                            two = 0;
                        }
                    }
                } else {
                    // Rewinds to the start of the partial match; the loop's i++ then resumes one
                    // past it, so overlapping candidates are not skipped.
                    i = i - two;
                    two = 0;
                }
            }
        } else {
            // The backward search
            if(index >= symbols){
                // Clamps the start to the last character, so a large index searches from the end.
                index = symbols - 1;
            }
            two = length - 1;
            // Backward returns the index of the match's first character. For "a cat" and "cat",
            // searching from the end returns 2.
            for (int i = index; i >= 0; i--) {
                one = site.charAt(i);
                boolean matchOne;
                if (caseSen) {
                    matchOne = (one == str.charAt(two));
                } else {
                    matchOne =
                            Character.toLowerCase(one) ==
                            Character.toLowerCase(str.charAt(two));
                }

                if (matchOne) {
                    if (two == length - 1) {
                        if (wholeWord) {
                            isSym2 = (i + 1) < symbols ? isSeparator(site.charAt(i +
                                    1)) : true;

                        } else {
                            isSym2 = true;
                        }

                        if (isSym2) {
                            --two;
                        }
                    } else {
                        --two;
                    }

                    if (two == -1) {

                        if (wholeWord) {
                            isSym1 = (i - 1) >= 0 ? (isSeparator(site.charAt(i -
                                    1))) : true;

                        } else {
                            isSym1 = true;
                        }
                        if (isSym1) {
                            return i;
                        } else {
                            two = length - 1;
                        }
                    }
                } else {
                    // Moves back to the start of the partial match, the highest index matched so
                    // far; the loop's i-- then resumes just below it.
                    i = i + (length - 1 - two);
                    two = length - 1;
                }
            }
        }
        return -1;
    }

    /**
     * Tells whether the given char is a separator
     *
     * @param symbol
     *            int
     * @return boolean
     */
    private boolean isSeparator(char symbol) {

        // Word boundaries are this fixed set of characters, plus the start and end of the text.
        return (symbol == 47) || (symbol == 33) || (symbol == 35) || (symbol ==
                36) || (symbol == 37) || (symbol == 94) || (symbol == 38) || (
                        symbol == 42) || (symbol == 40) || (symbol == 41) || (symbol ==
                                91) || (symbol == 93) || (symbol == 32) || (symbol == 123) || (
                                        symbol == 125) || (symbol == 45) || (symbol == 43) || (symbol == 61) ||
                        (symbol == 39) || (symbol == 63) || (symbol == 44) || (symbol ==
                        126) || (symbol == 96) || (symbol == 46) || (symbol == 62) || (
                        symbol == 60)
                        || (symbol == 92) || (symbol == 124) || (symbol == 10) ||
                        (symbol == 13)
                        || (symbol == 58) || (symbol == 59) || (symbol == 34) || (
                        symbol == 9);
    }

    public String toString() {
        return super.toString() + ", view = " + view;
    }

}
