/*
 * Keeps the browser's window settings as static fields, read once from the "Windows" section of
 * the ini store when the class initialises and written back by saveProperties. Both the load and
 * the save path copy the two popup flags into the default browser context, so after either call
 * that context matches the fields. Other code reads and assigns the public fields directly.
 * setScrollBarsAndFit2Width also refreshes every open browser view when one of its two values
 * changes, but it does not store them.
 */
package com.zalnoren.mbs.impl.browser.core.settings;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.browser.core.BrowserViewImpl;
import com.zalnoren.mbs.impl.browser.core.utils.IniManager;

public class WindowsPanel {

    public static boolean INTERNALWINDOWS = true;

    public static boolean POPUP_WINDOWS;

    public static boolean REUSE_WINDOW;

    public static boolean SCROLLBARS_ENABLED;

    public static boolean FIT_TO_WIDTH_ENABLED;

    public static boolean POPUP_WINDOWS_IN_BACKGROUND;

    public static boolean MOUSE_DRAG_WILL_SCROLL;

    public static boolean MOUSE_DRAG_WILL_SELECT;

    public static boolean MOUSE_DRAG_REVERSE_DIRECTION;

    public static int MOUSE_DRAG_SPEED;

    static {
        // A failure while loading is printed and swallowed so the class still initialises; fields
        // not yet assigned by then keep Java defaults (false, 0) rather than the defaults given
        // below.
        try {
            loadProperties();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void loadProperties() {
        // The section is fetched once as a single string and handed to every getter below, each of
        // which looks up one key in it.
        String props = IniManager.getPropeties("Windows");

        POPUP_WINDOWS = IniManager.getBooleanProperty("Popup Windows", true, props);
        POPUP_WINDOWS_IN_BACKGROUND = IniManager.getBooleanProperty("Popup Windows In Background", false, props);
        REUSE_WINDOW = IniManager.getBooleanProperty("Reuse Window", false, props);
        SCROLLBARS_ENABLED = IniManager.getBooleanProperty("Scrollbars", true, props);
        FIT_TO_WIDTH_ENABLED = IniManager.getBooleanProperty("Fit To Width", false, props);
        MOUSE_DRAG_WILL_SCROLL = IniManager.getBooleanProperty("Mouse Drag Will Scroll", false, props);
        MOUSE_DRAG_WILL_SELECT = IniManager.getBooleanProperty("Mouse Drag Will Select", true, props);
        MOUSE_DRAG_REVERSE_DIRECTION = IniManager.getBooleanProperty("Mouse Drag Reverse Direction", false, props);

        // Preset to 100 so an empty or unparsable setting leaves the speed at 100. The stored form
        // is a percentage, so one trailing '%' is stripped first: "75%" gives 75, and "fast" fails
        // to parse and keeps 100. No range is enforced, so "-20%" gives -20.
        MOUSE_DRAG_SPEED = 100;
        String mouseDragString = IniManager.getStringProperty("Mouse Drag Speed", "100%", props);
        if (mouseDragString.length() > 0) {
            if (mouseDragString.charAt(mouseDragString.length() - 1) == '%') {
                mouseDragString = mouseDragString.substring(0, mouseDragString.length() - 1);
            }
            try {
                MOUSE_DRAG_SPEED = Integer.parseInt(mouseDragString);
            } catch (NumberFormatException nfe) {
            }
        }
        
        ((ConnectionContext) getContext()).setBoolean(BrowserContext.WINDOWS_POPUP_ENABLE, POPUP_WINDOWS);
        ((ConnectionContext) getContext()).setBoolean(BrowserContext.WINDOWS_POPUP_BACKGROUND, POPUP_WINDOWS_IN_BACKGROUND);
    }

    /**
     * Copies the popup flags into the context, then rebuilds the whole section as "Key=value;"
     * pairs under the same key names loadProperties reads and writes it in one call, so every
     * setting wanted on the next load must appear in this string.
     */
    public static void saveProperties() {
        ((ConnectionContext) getContext()).setBoolean(BrowserContext.WINDOWS_POPUP_ENABLE, POPUP_WINDOWS);
        ((ConnectionContext) getContext()).setBoolean(BrowserContext.WINDOWS_POPUP_BACKGROUND, POPUP_WINDOWS_IN_BACKGROUND);
        
        StringBuffer buf = new StringBuffer();

        buf.append("Popup Windows=").append(POPUP_WINDOWS).append(";");
        buf.append("Reuse Window=").append(REUSE_WINDOW).append(";");
        buf.append("Scrollbars=").append(SCROLLBARS_ENABLED).append(";");

        buf.append("Popup Windows In Background=").append(POPUP_WINDOWS_IN_BACKGROUND).append(";");
        buf.append("Fit To Width=").append(FIT_TO_WIDTH_ENABLED).append(";");

        buf.append("Mouse Drag Will Scroll=").append(MOUSE_DRAG_WILL_SCROLL).append(";");
        buf.append("Mouse Drag Will Select=").append(MOUSE_DRAG_WILL_SELECT).append(";");
        buf.append("Mouse Drag Reverse Direction=").append(MOUSE_DRAG_REVERSE_DIRECTION).append(";");

        // The speed is written with its '%' suffix, for example "Mouse Drag Speed=75%;", which the
        // load path strips again.
        buf.append("Mouse Drag Speed=").append(MOUSE_DRAG_SPEED).append("%;");

        IniManager.setPropeties("Windows", buf.toString());
    }

    /**
     * Assigns both layout flags, and only when at least one really changed asks each open view's
     * browser application to reapply its settings. Passing the current values does nothing beyond
     * the assignments. Each view is cast to BrowserViewImpl, so every view returned must be of
     * that type. Nothing here persists the values; saveProperties does that.
     */
    public static void setScrollBarsAndFit2Width(boolean bscrollbars, boolean bFit2Width) {
        boolean bChangeProps = SCROLLBARS_ENABLED != bscrollbars ||
                FIT_TO_WIDTH_ENABLED != bFit2Width;

        SCROLLBARS_ENABLED = bscrollbars;
        FIT_TO_WIDTH_ENABLED = bFit2Width;

        if (bChangeProps) {
            // refresh all open browser windows
            BrowserView[] browserViews = Browser.getInstance().getBrowserViews();
            for (int i = 0; i < browserViews.length; i++) {
                ((BrowserViewImpl)browserViews[i]).getBrowserApp().settingsChanged(false, false, true);
            }
        }
    }
    
    /**
     * Returns the default browser context on each call; the load and save paths cast it to
     * ConnectionContext to set the popup flags.
     */
    public static BrowserContext getContext() {
        return BrowserContext.getDefaultBrowserContext();
    }
}
