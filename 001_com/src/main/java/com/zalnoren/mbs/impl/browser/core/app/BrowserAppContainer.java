package com.zalnoren.mbs.impl.browser.core.app;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.impl.browser.core.BrowserViewImpl;
import com.zalnoren.mbs.impl.browser.core.HTMLFocusManager;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLayeredPane;
import com.zalnoren.mgui.app.AbstractApp;
import com.zalnoren.mgui.app.AppContainer;
import com.zalnoren.mgui.event.HierarchyEvent;
import com.zalnoren.mgui.event.HierarchyListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;

/**
 * This class is a class that provides users (other application, the shell etc)
 * with a mechanism to embed Browser application. Used only locally. Also,
 * BrowserView can use it in order to provide somoe additional functionality to
 * its children (in case too many frames).
 *
 */
public class BrowserAppContainer extends AppContainer implements PropertyChangeListener, HierarchyListener {

    /**
     * Class debug flag
     */
    public static final boolean PANELS_DUMP = Boolean.getBoolean("browser.general.panels.debug");

    /**
     * Read once from a system property. Only when it is true does a visibility change activate or
     * deactivate the browser view.
     */
    public static final boolean AUTO_ACTIVATE = Boolean.getBoolean("browser.general.active.auto");

    private BrowserViewImpl browserView;

    /**
     * Constructor of the class. It accepts as parameter BrowserApp's instance
     * that is embedded. This application instance in the view instance
     * associated with this Browser application instance is treasured to able to
     * use the contained Browser application instance to be active at AppManager
     * when it is focused and so on.
     *
     * @param    browserView
     *                    associated <code>BrowserView</code>
     * @param    app        application to be contained
     */

    protected BrowserAppContainer(BrowserViewImpl browserView, AbstractApp app) {
        super(app);
        this.browserView = browserView;
        // Focus cycles stay inside this container only in geometric focus mode.
        if (HTMLFocusManager.isGeometric()) {
            setFocusCycleRoot(true);
        }

        if (BrowserApp.DEBUG) {
            System.out.println("new BrowserAppContainer for root=" + browserView + " app=" + app);
        }
        setFlag(AVOID_HIERARCHY_EVENTS, false);
        // Listen hierarchy changes like visibility changes
        addHierarchyListener(this);
    }

    /**
     * The window fills the container from its own origin. For example, setBounds(20, 40, 300, 200)
     * gives the window (0, 0, 300, 200).
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);

        if (browserView.getWindow() != null) {
            browserView.getWindow().setBounds(0, 0, width, height);
        }
    }

    /**
     * Component added. Transfer focus in case the focus is transfered to widget
     * that is currently focused via Tab key.
     *
     * @param component
     *            the added component
     * @param index
     *            of component
     *
     */
    protected void componentAdded(PComponent component, int index) {
        // Focus moves to the added panel only if this container holds focus or nothing is focused.
        // Otherwise the current focus owner keeps it.
        PComponent jc = FocusManager.getShared().getFocusedComponent();
        if (PANELS_DUMP) {
            System.out.println("!! added panel  " + component);
            System.out.println("last focused " + jc);
        }

        // if the previous focus was transfered to the AppContainer
        if (hasFocus() || jc == null) {
            if (BrowserApp.FOCUS_DUMP) {
                System.out.println("FOCUS transfered to added page panel " + component);
            }
            // transfer the focus to the focused component in this wrapper
            component.requestFocus(true);
        }
    }

    protected void componentRemoved(PComponent component, int index) {
        if (PANELS_DUMP) {
            System.out.println("!! removed panel  " + component);
        }
    }

    /**
     * Called when the component become visible and should listen when the
     * visibility is changed.
     */
    public void addNotify() {
        // Listens on the enclosing window's layered pane so that changes of the selected window
        // reach propertyChange.
        super.addNotify();

        PComponent w = PGUIUtilities.getWindow(this);
        if (w instanceof AbstractWindow) {
            AbstractWindow window = (AbstractWindow)w;
            PLayeredPane layeredPane = window.getRootPane().getLayeredPane();
            layeredPane.addPropertyChangeListener(this);
        }
    }

    /**
     * Called when the component become invisible and should not listen anymore
     * when the visibility is changed.
     */
    public void dispose() {
        // Mirrors addNotify. The window is looked up before super.dispose(), and the listener is
        // removed from its layered pane.
        PComponent w = PGUIUtilities.getWindow(this);
        if (w instanceof AbstractWindow) {
            AbstractWindow window = (AbstractWindow)w;
            PLayeredPane layeredPane = window.getRootPane().getLayeredPane();
            layeredPane.removePropertyChangeListener(this);
        }
        super.dispose();
    }

    /**
     * Property changed event. It controls the default settings when the window
     * set visible. The same can be check for active / non-active.
     *
     * @param pce
     *            the property change event
     */
    public void propertyChange(PropertyChangeEvent pce) {
        // Reads the current desktop rather than the pane registered in addNotify. Without a
        // desktop or root pane the event is ignored.
        AbstractWindow desktop = Env.getShared().getCurrentDesktop();
        if (desktop == null || desktop.getRootPane() == null) {
            return;
        }

        PLayeredPane layered = desktop.getRootPane().getLayeredPane();
        // Only "selectedWindow" is handled. Applets of the active browser view are shown when no
        // window is selected and hidden otherwise.
        if ("selectedWindow".equals(pce.getPropertyName())) {
            // Hide the applets of the previously selected window
            AbstractWindow selWin = layered.getSelectedWindow();
            if(browserView != null && browserView.getWindow() != null){
                if (browserView == Browser.getInstance().getActiveBrowserView()) {
                    // display the Java applets on browser view activation
                    browserView.getWindow().displayApplets(selWin == null);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zalnoren.mgui.event.HierarchyListener#hierarchyChanged(com.zalnoren.mgui.event.HierarchyEvent)
     */
    public void hierarchyChanged(HierarchyEvent e) {
        // Only changes carrying the 4L flag bit matter. The view is activated to match the
        // container's current visibility.
        if ((e.getChangeFlags() & 4L) != 0) {

            if(AUTO_ACTIVATE){
                boolean visible = isVisible();

                browserView.activate(visible);
            }
        }

    }

}
