package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;

/**
 * Thread used for loading the address.
 */
public class LoadAddressThread extends Thread {

    /**
     * Used to debug browser
     */
    public static final boolean DEBUG_START = Boolean.getBoolean("browser.general.load.trace");

    /**
     * Priority for the loading thread. Default is -1,
     * which means not set. Can be set with property "browser.load.thread.priority".
     */
    public static int LOAD_ADDRESS_THREAD_PRIORITY = -1;

    static {
        // Read once when the class loads. An unparsable value is reported and leaves -1.
        String lpPrior = System.getProperty("browser.load.thread.priority");
        if (lpPrior != null && lpPrior.length() != 0) {

            try {
                LOAD_ADDRESS_THREAD_PRIORITY = Integer.parseInt(lpPrior);
            } catch (Exception e) {
                System.out.println("Error parsing load address thread priority value (using default thread priority) !");
            }
        }
    }

    /**
     * Static method to start loading. Load address on new thread
     */
    public static void startLoadAddressThread(WindowImpl window, WindowParam wp,
            boolean createNewWindow) {

        // The constructor starts the thread, and no reference to it is kept.
        new LoadAddressThread(window, wp, createNewWindow);
    }

    private WindowImpl window; // browser window that will display

    private WindowParam wp; // window param

    private boolean parsing; // do window param parsing while loading ?

    /**
     * Creates and starts the loading thread
     */
    private LoadAddressThread(WindowImpl window, WindowParam wp,
            boolean createNewWindow) {
        super("mBrowser-LoadAddressThread-" + wp.url);
        this.window = window;
        this.wp = wp;
        this.parsing = createNewWindow;
        if (DEBUG_START) {
            System.out.println("start loadAdress Thread to " + wp.url);
            Thread.dumpStack();
        }

        // -1 keeps the inherited priority. Any other value goes to setPriority, which rejects
        // values outside MIN_PRIORITY..MAX_PRIORITY.
        if (LOAD_ADDRESS_THREAD_PRIORITY != -1) {
            setPriority(LOAD_ADDRESS_THREAD_PRIORITY);
        }
        start();
    }

    /**
     * Loads the address in the window
     */
    public void run() {
        try {
            window.doLoad(wp, parsing);
        } catch (Exception e1) {
            if (HTMLParser.DUMP_EXCEPTION)
                e1.printStackTrace();

            // With DUMP_EXCEPTION set and the window alive, the trace is printed twice.
            if (!window.isDestroying)
                e1.printStackTrace();
        }
        // Reached after doLoad returns or throws an Exception.
        free();
    }

    /**
     * Nullify resources
     */
    private void free() {
        window = null;
        wp = null;
    }
}
