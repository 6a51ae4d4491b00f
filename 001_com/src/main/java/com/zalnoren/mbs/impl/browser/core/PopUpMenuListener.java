/*
 * Builds and drives the browser's right-click popup menu and the toolbar zoom buttons, and routes
 * what they trigger to the active browser view. The constructor registers this object as a browser
 * listener and searches the plugin factories already registered for a toolbar plugin. Factories
 * registered later reach browserChanged instead. The popup menu is built lazily on the first
 * showPopup, and its Action objects are kept in fields so that actionPerformed can dispatch by
 * identity. activeView is the shared state every action works on and is swapped when the active
 * view changes; the zoom methods keep the enabled states of the menu actions and toolbar buttons
 * in step with the scale limits.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserEvent;
import com.zalnoren.mbs.browser.BrowserListener;
import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.browser.Plugin;
import com.zalnoren.mbs.browser.PluginFactory;
import com.zalnoren.mbs.browser.plugins.BrowserPopUpMenu;
import com.zalnoren.mbs.browser.plugins.ToolBar;
import com.zalnoren.mbs.impl.browser.core.utils.HotKeySupport;
import com.zalnoren.mbs.impl.browser.core.utils.ResourceManager;
import com.zalnoren.mgui.menu.PMenuItem;
import com.zalnoren.mgui.Action;
import com.zalnoren.mgui.PButton;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.PopupMenuEvent;
import com.zalnoren.mgui.event.PopupMenuListener;
import com.zalnoren.mgui.menu.PPopupMenu;

public class PopUpMenuListener implements ActionListener, BrowserListener, PopupMenuListener {

	/**
	 * Singleton reference, set by getInstance and also by the constructor itself, so the most
	 * recently constructed object is the one returned; dispose clears it.
	 */
	private static PopUpMenuListener instance = null;

	/**
	 * View that every menu and toolbar action works on; browserChanged replaces it when a
	 * VIEW_ACTIVITY_CHANGED event carries a BrowserViewImpl.
	 */
	private BrowserViewImpl activeView;
	/**
	 * Stays null until initPopupMenu finds a popup-menu plugin, and is set back to null when that
	 * plugin's factory unregisters, so the next showPopup builds the menu again.
	 */
	private PPopupMenu framePopupMenu;

	private Action 
		actionBack,
		actionFwd,
		actionRefresh,
		actionGG,
		actionSource,
		actionRepaint,
		actionZoomIn,
		actionZoomOut,
		actionNewWindow,
		actionNewBGWindow;

	/**
	 * Prevents the zoom buttons from being added twice; it is set in startToolBarPlugin and reset
	 * when the toolbar factory unregisters.
	 */
	private boolean toolBarCreated = false;

	protected PButton buttonZoomIn;
	protected PButton buttonZoomOut;

	/**
	 * Cached Class objects for the plugin interfaces, loaded through classForName on the first
	 * comparison that needs them.
	 */
	private static Class toolBarClass;
	private static Class browserPopUpMenuClass;

	/**
	 * State of the source menu item as read from the view in showPopup: 0 view source, 1 view
	 * page, 2 view image, 3 scale image, 4 restore image. It starts at 0 to match the item's
	 * initial label.
	 */
	private int currentActionSourceState = 0;


	/**
	 * Creates the listener on first use; the constructor also stores itself as the instance.
	 */
	public static PopUpMenuListener getInstance() {
		if (instance==null) {
			instance = new PopUpMenuListener();
		}
		return instance;
	}


	public PopUpMenuListener() {
		instance = this;

		// The active view must be a BrowserViewImpl, or this cast throws.
		activeView = (BrowserViewImpl) Browser.getInstance().getActiveBrowserView();

		Browser.getInstance().addBrowserListener(this, -1);
  
		if (!toolBarCreated) {
			// Factories registered before this listener existed get no PLUGIN_FACTORY_REGISTERED
			// event, so they are checked here for a toolbar plugin.
			PluginFactory[] pluginFactory = Browser.getInstance().getPluginFactories();
			if (pluginFactory == null) return;
			for (int i = 0; i < pluginFactory.length; i++)
				if (pluginFactory[i] != null) {
					checkFactory(pluginFactory[i]);
				}
		}
	}


	// display text of the source menu item for the current view state
	private String getActionSourceDisplayText() {

		// An unknown state prints a diagnostic and falls back to the "View source" label.
		switch (currentActionSourceState) {
			case 0 	: return ResourceManager.getResourceString("ViewSource_MenuItem", "View source");
			case 1	: return ResourceManager.getResourceString("ViewPage_MenuItem", "View page");
			case 2		: return ResourceManager.getResourceString("ViewImage_MenuItem", "View image");
			case 3 : return ResourceManager.getResourceString("ScaleImage_MenuItem", "Scale image");
			case 4 : return ResourceManager.getResourceString("RestoreImage_MenuItem", "Restore image");
			default: { System.out.println("not normal state " + currentActionSourceState);
				return ResourceManager.getResourceString("ViewSource_MenuItem", "View source");
			}
		}
	}


	public void actionPerformed(ActionEvent ev) {
		Object obj = ev.getSource();

		// Menu items are recognised by the identity of the Action objects stored in initPopupMenu.
		// Toolbar buttons have no stored action, so they reach the action-command branch at the
		// end.
		if (obj == actionNewWindow) {
			openLinkInNew(2);
		} else if (obj == actionNewBGWindow) {
			openLinkInNew(1);
		} else if (obj == actionBack) {
			activeView.goBack();
		} else if (obj == actionFwd) {
			activeView.goForward();
		} else if (obj == actionRefresh) {
			activeView.reloadURL();
		} else if (obj == actionRepaint) {
			activeView.repaint();
		} else if (obj == actionGG) {
			System.gc();
			System.gc();
			System.gc();
		} else if (obj == actionSource) {
			// Uses the state read during the last showPopup, so the item does what its label
			// showed when the menu opened.
			switch ( currentActionSourceState ) {
				case 0:
					activeView.getWindow().setViewSource(true);
				break;
				case 1:
					activeView.getWindow().setViewSource(false);
				break;
				case 2:
					// Loads the image URL recorded on the view into its window.
					activeView.getWindow().redirect(activeView.viewImageURL, true);				
				break;
				case 3:
					activeView.getWindow().scaleImage(true);
				break;
				case 4:
					activeView.getWindow().scaleImage(false);
				break;
			}
		} else if (obj == actionZoomIn) {
			 zoomInPerformed();
		} else if (obj == actionZoomOut) {
			 zoomOutPerformed();
		} else {
			// These are the action commands that startToolBarPlugin gives the toolbar buttons.
			String sAC = ev.getActionCommand();
			if (sAC.equals("ZoomInAction"))
				zoomInPerformed();
			else if (sAC.equals("ZoomOutAction"))
				zoomOutPerformed();
		}
	}

	/**
	 * tip 2 opens the new view and activates it, while 1 leaves it in the background; either way
	 * the new view loads the active view's loadingNewURL.
	 */
	public void openLinkInNew(int tip){
		// create the new browser view
		BrowserView newBrowserView = ((BrowserImpl) Browser.getInstance()).createBrowserView(true);
		BrowserViewImpl fromBV = activeView;
		BrowserViewImpl toBV = (BrowserViewImpl) newBrowserView;
		// activate it if needed
		if (tip == 2)
			toBV.activate(true);
		// set the URL
		toBV.setURLString(fromBV.loadingNewURL);
	}

	private void zoomInPerformed() {
		// The scale is mapped to an index in PageStylePanel's table of scale factors, stepped by
		// one and mapped back to a percent. For example, at index max-1 it steps to max, applies
		// that percent and then disables zoom-in.
		int curS = com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel.convertScaleFactorToIndex(activeView.getScale());

		if (curS >= com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel.scaleFactorIndexMax) return;

		curS++;

		// After a step in, zooming out is possible again, so the menu action and the button are
		// both re-enabled.
		if (actionZoomOut != null) actionZoomOut.setEnabled(true);
		if (buttonZoomOut != null) buttonZoomOut.setEnabled(true);

		int percent = com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel.convertScaleFactorToPercent(curS);
		activeView.setScale(percent);
		activeView.setStatus("Zoom " + percent + " %");

		// Reaching the top index disables zoom-in, so the controls match the limit that the early
		// return enforces.
		if (curS >= com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel.scaleFactorIndexMax) {
			if (actionZoomIn != null) actionZoomIn.setEnabled(false);
			if (buttonZoomIn != null) buttonZoomIn.setEnabled(false);
		}
	}

	private void zoomOutPerformed() {
		int curS = com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel.convertScaleFactorToIndex(activeView.getScale());

		// This mirrors zoom-in: at the lowest index nothing changes and the scale is not touched.
		if (curS <= com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel.scaleFactorIndexMin) return;

		curS--;

		if (actionZoomIn != null) actionZoomIn.setEnabled(true);
		if (buttonZoomIn != null) buttonZoomIn.setEnabled(true);

		int percent = com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel.convertScaleFactorToPercent(curS);
		activeView.setScale(percent);
		activeView.setStatus("Zoom " + percent + " %");

		if (curS <= com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel.scaleFactorIndexMin) {
			if (actionZoomOut != null) actionZoomOut.setEnabled(false);
			if (buttonZoomOut != null) buttonZoomOut.setEnabled(false);
		}
	}


	/**
	 * Recomputes the zoom enabled states from a scale, used when another view becomes active. Each
	 * control is null-checked because the popup menu or the toolbar may not have been created.
	 */
	protected void checkZoomButtons(int scale) {

		int curS = com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel.convertScaleFactorToIndex(scale);

		if (actionZoomIn != null)
			actionZoomIn.setEnabled(curS < com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel.scaleFactorIndexMax);
		if (buttonZoomIn != null)
			buttonZoomIn.setEnabled(curS < com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel.scaleFactorIndexMax);

		if (actionZoomOut != null)
			actionZoomOut.setEnabled(curS > com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel.scaleFactorIndexMin);
		if (buttonZoomOut != null)
			buttonZoomOut.setEnabled(curS > com.zalnoren.mbs.impl.browser.core.settings.PageStylePanel.scaleFactorIndexMin);
	}


	/**
	 * Walks every factory's logical plugins. A toolbar found here is started as a side effect, and
	 * the first popup-menu plugin that creates successfully builds the menu and ends the search.
	 */
	private void initPopupMenu() {
		PluginFactory[] pFact = Browser.getInstance().getPluginFactories();
		if (pFact == null) return;
		for (int i = 0; i < pFact.length; i++) {
			Class[] classes = pFact[i].getLogicalPlugins();
			if (classes == null) continue;
			for (int j = 0; j < classes.length; j++) {
				if (classes[j] == (toolBarClass == null ? (toolBarClass = classForName("com.zalnoren.mbs.browser.plugins.ToolBar")) : toolBarClass)) {
					startToolBarPlugin(pFact[i]);
				} else if (classes[j] == (browserPopUpMenuClass == null ? (browserPopUpMenuClass = classForName("com.zalnoren.mbs.browser.plugins.BrowserPopUpMenu")) : browserPopUpMenuClass)) {
					// When the menu already exists, the method returns at the first popup plugin
					// without building a second one.
					if (framePopupMenu != null) return; // the popup menu is created already

					Plugin p = pFact[i].createLogicalPlugin((browserPopUpMenuClass == null ? (browserPopUpMenuClass = classForName("com.zalnoren.mbs.browser.plugins.BrowserPopUpMenu")) : browserPopUpMenuClass), null);
					if (p == null) continue;
					BrowserPopUpMenu popUpMenu = (BrowserPopUpMenu) p;

					PMenuItem ab;

					// Each returned item's Action is stored so that actionPerformed can match the
					// event source against it.
					ab = popUpMenu.addMenuItem(ResourceManager.getResourceString("Open_in_new_MenuItem", "Open in new page"), 0, this);
					this.actionNewWindow = ab.getAction();

					ab = popUpMenu.addMenuItem(ResourceManager.getResourceString("Open_in_bg_MenuItem", "Open in background"), 0, this);
					this.actionNewBGWindow = ab.getAction();

					ab = popUpMenu.addMenuItem(ResourceManager.getResourceString("Back_MenuItem", "Back"), 0, this);
					this.actionBack = ab.getAction();

					ab = popUpMenu.addMenuItem(ResourceManager.getResourceString("Forwad_MenuItem", "Forward"), 1, this);
					this.actionFwd = ab.getAction();

					ab = popUpMenu.addMenuItem(ResourceManager.getResourceString("Refresh_MenuItem", "Refresh"), 2, this);
					this.actionRefresh = ab.getAction();

					// The label starts as "View source", matching the initial
					// currentActionSourceState of 0.
					ab = popUpMenu.addMenuItem(ResourceManager.getResourceString("ViewSource_MenuItem", "View source"), 3, this);
					this.actionSource = ab.getAction();

					ab = popUpMenu.addMenuItem(ResourceManager.getResourceString("Repaint_MenuItem", "Repaint"), 4, this);
					this.actionRepaint = ab.getAction();

					ab = popUpMenu.addMenuItem(ResourceManager.getResourceString("Zoom_in_MenuItem", "Zoom in"), 5, this);
					this.actionZoomIn = ab.getAction();

					ab = popUpMenu.addMenuItem(ResourceManager.getResourceString("Zoom_out_MenuItem", "Zoom out"), 5, this);
					this.actionZoomOut = ab.getAction();

					ab = popUpMenu.addMenuItem(ResourceManager.getResourceString("Garbage_Collector_MenuItem", "Garbage collect"), 7, this);
					this.actionGG = ab.getAction();

					// Registering for popup events lets popupMenuEvent hide or show applets in the
					// active view's window as the menu opens and closes.
					framePopupMenu = (PPopupMenu) (Object) p.getComponent();
					framePopupMenu.addPopupMenuListener(this);
					return;
				}
			}
		}
	}


	/**
	 * Builds the menu on demand and returns quietly when no popup-menu plugin is available.
	 */
	public void showPopup(MouseEvent me) {

		if (framePopupMenu == null) {
			initPopupMenu();
		}
		if (framePopupMenu == null) return;

		// compute the view state
		int lastVS = currentActionSourceState;
		// The source item's label is refreshed only when the state differs from the last popup,
		// which avoids resetting the text on every display.
		currentActionSourceState = activeView.getViewState();
		if (currentActionSourceState != lastVS) {
			// change the action displayed name
			actionSource.setText(getActionSourceDisplayText());
		}

		// correct the enabled properties of the back/forward menu items
		this.actionBack.setEnabled(activeView.isBackEnabled());
		this.actionFwd.setEnabled(activeView.isForwardEnabled());

		// enables or disables the new window/new background window menu items
		actionNewWindow.setEnabled(activeView.isNewEnabled);
		actionNewBGWindow.setEnabled(activeView.isNewEnabled);

		// Item enabled states are set before the menu is shown, so it opens with labels and states
		// that match the active view.
		framePopupMenu.showPopup(me.getComponent(), me.getX(), me.getY());

		// change the view state because of an image loading; despite the fact it loaded, the view state is with image
		if (currentActionSourceState == 2)
			activeView.setViewState(0);

		// The flag is cleared after each popup, so the open-in-new items stay disabled until the
		// view sets isNewEnabled again.
		activeView.isNewEnabled = false;
	}

	/**
	 * Browser listener implementation
	 */

	public void browserChanged(BrowserEvent event) {
		switch (event.getType()) {
		case BrowserEvent.VIEW_ACTIVITY_CHANGED: //selected window changed
			Object selectedWindow = event.getSource();
			if (selectedWindow instanceof BrowserViewImpl) {
				activeView = (BrowserViewImpl) selectedWindow;
				checkZoomButtons(activeView.getScale());
			}
			break;

		case BrowserEvent.PLUGIN_FACTORY_REGISTERED: //plugin factory registered
			Object pfObj = event.getSource();
			// Once a toolbar exists, newly registered factories are ignored.
			if (toolBarCreated) return;
			if (pfObj instanceof PluginFactory) {
				checkFactory((PluginFactory) pfObj);
			}
			break;

		case BrowserEvent.PLUGIN_FACTORY_UNREGISTERED: //factory unregistered
			Object obj = event.getSource();
			if (obj instanceof PluginFactory) {
				Class[] classes = ((PluginFactory) obj).getLogicalPlugins();
				if (classes == null) break;
				for (int j = 0; j < classes.length; j++) {
					// Unregistering the popup factory drops the menu and resets the state to 0, so
					// the rebuilt menu's default label matches it.
					if (classes[j] == (browserPopUpMenuClass == null ? (browserPopUpMenuClass = classForName("com.zalnoren.mbs.browser.plugins.BrowserPopUpMenu")) : browserPopUpMenuClass)) {
						framePopupMenu = null;
						currentActionSourceState = 0;
					}
					if (classes[j] == (toolBarClass == null ? (toolBarClass = classForName("com.zalnoren.mbs.browser.plugins.ToolBar")) : toolBarClass)) {
						toolBarCreated = false;
					}
				}
			}
			break;
		}
	}

	/**
	 * Looks only for the toolbar; the popup menu is built later, on demand, by initPopupMenu.
	 */
	private void checkFactory(PluginFactory pFact) {
		Class[] classes = pFact.getLogicalPlugins();
		if (classes == null) return;
		for (int i = 0; i < classes.length; i++)
			if (classes[i] == (toolBarClass == null ? (toolBarClass = classForName("com.zalnoren.mbs.browser.plugins.ToolBar")) : toolBarClass)) {
				startToolBarPlugin(pFact);
			}
	}


	private void startToolBarPlugin(PluginFactory pFact) {
		// The toolBarCreated check makes repeated calls from the constructor, browserChanged and
		// initPopupMenu add the buttons only once.
		if (toolBarCreated) return;

		Plugin p = pFact.createLogicalPlugin((toolBarClass == null ? (toolBarClass = classForName("com.zalnoren.mbs.browser.plugins.ToolBar")) : toolBarClass), null);
		if (p == null) return;

		ToolBar toolBar = (ToolBar) p;
		// The flag is set only after the plugin is created, so a factory that returns null leaves
		// the search open for other factories.
		toolBarCreated = true;
		Browser.getInstance().addBrowserListener(this, BrowserEvent.VIEW_ACTIVITY_CHANGED);

		com.zalnoren.mbs.impl.browser.core.utils.HotKeyObject hko;
		// HotKeySupport supplies the key code and modifier for the named hotkey, given default
		// values, and they are passed to the button.
		hko = HotKeySupport.getHotKey("Zoom In", 107, 8);
		int keyCode = hko.getKeyCode();
		int mask = hko.getModifier();
		buttonZoomIn = toolBar.addButton(ResourceManager.getResourceString("Zoom_In", "Zoom In"), "ZoomInAction", this, keyCode, mask, "zoom_in.png", "zoom_in_disable.png");

		hko = HotKeySupport.getHotKey("Zoom Out", 109, 8);
		keyCode = hko.getKeyCode();
		mask = hko.getModifier();
		buttonZoomOut = toolBar.addButton(ResourceManager.getResourceString("Zoom_Out", "Zoom Out"),  "ZoomOutAction", this, keyCode, mask, "zoom_out.png", "zoom_out_disable.png");
	}


	/** disposes this UI helper */
	public static void dispose() {
		// Does nothing when no instance exists.
		if (instance == null) return;

		instance.actionBack = null;
		instance.actionFwd = null;
		instance.actionRefresh = null;
		instance.actionGG = null;
		instance.actionSource = null;
		instance.actionRepaint = null;
		instance.actionZoomIn = null;
		instance.actionZoomOut = null;
		instance.actionNewWindow = null;
		instance.actionNewBGWindow = null;

		instance.framePopupMenu = null;

		instance.buttonZoomIn = null;
		instance.buttonZoomOut = null;

		instance.activeView = null;

		// After dispose, getInstance builds a fresh object that registers itself as a browser
		// listener again.
		instance = null;
	}

	/**
	 * PopupMenuListener.
	 * Hides applets for events with id 0 and shows them for all other popup menu events.
	 */
	public void popupMenuEvent(PopupMenuEvent e) {
		if (e.getID() == 0) {
			activeView.getWindow().displayApplets(false);
		} else {
			activeView.getWindow().displayApplets(true);
		}
	}


	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the lookup can be
	 * used inside the comparison expressions above.
	 */
	static Class classForName(String x) {
		try {
			return Class.forName(x);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
