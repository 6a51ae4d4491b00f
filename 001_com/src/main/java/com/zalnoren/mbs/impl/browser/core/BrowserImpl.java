/*
 * Builds and runs the browser application: the constructor sets up the shared mGUI environment,
 * runs the license check, loads saved settings, creates the navigator, screen, MIME-type and
 * plugin objects, installs the focus manager and image decoders, and starts the image-loading
 * threads. Views are made by createBrowserView and looked up or reused by openWindow. Settings
 * providers and settings HTML pages are kept in two lazily created registries, and every change to
 * them fires a browser event. The instance listens for its own APPLICATION_STARTED event to load
 * the start page. exit() undoes the setup and clears the registries.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.browser.BrowserEvent;
import com.zalnoren.mbs.browser.BrowserListener;
import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.browser.SettingsHTML;
import com.zalnoren.mbs.browser.SettingsProvider;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.browser.core.app.BrowserApp;
import com.zalnoren.mbs.impl.browser.core.app.BrowserAppManager;
import com.zalnoren.mbs.impl.browser.core.render.HTMLCollectionImpl;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.browser.core.settings.BrowserSecureSettings;
import com.zalnoren.mbs.impl.browser.core.settings.CachePanel;
import com.zalnoren.mbs.impl.browser.core.settings.ColorPanel;
import com.zalnoren.mbs.impl.browser.core.settings.DefaultBrowserContext;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;
import com.zalnoren.mbs.impl.browser.core.settings.ProxyPanel;
import com.zalnoren.mbs.impl.browser.core.settings.RequestHeaders;
import com.zalnoren.mbs.impl.browser.core.settings.StartPanel;
import com.zalnoren.mbs.impl.browser.core.settings.WindowsPanel;
import com.zalnoren.mbs.impl.browser.core.utils.ResourceManager;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.event.ActionListener;

import java.util.Vector;

public class BrowserImpl extends Browser implements BrowserListener {

	/**
	 * Read once, when the class loads, from the system property mbrowser.debug.service; when true,
	 * the constructor prints each setup step and a stack trace of who created the instance.
	 */
	public static final boolean DEBUG_CREATION = Boolean.getBoolean("mbrowser.debug.service");
	/**
	 * Both registries stay null until the first register call and are set back to null by exit(),
	 * so the array getters return null rather than an empty array in those states.
	 */
	Vector settingsProviders, 
		   settingsHTML;
	
	MimeTypeArrayImpl mimeTypes;
	NavigatorImpl navigator;
	ScreenImpl screen;
	private HTMLCollectionImpl plugins;
	
	/**
	 * This flag is set when the application is exiting.
	 */
	protected static boolean		isExiting;
	
	public BrowserImpl() {
		// The flag is static, so creating a new instance clears the value that an earlier exit()
		// left behind.
		isExiting = false;
		if (DEBUG_CREATION) {
			System.out.println("Browser: creating new BrowserImpl:");
			Thread.dumpStack();
		}
		
		if (DEBUG_CREATION) {
			System.out.println("Browser: try mGUI Env.getShared()");
		}
		
		// Makes sure the shared mGUI environment exists before the license check and settings
		// load; it is fetched again further down to register the image decoders.
		Env.getShared();

		if (DEBUG_CREATION) {
			System.out.println("Browser: created mGUI Environment");
		}
				
		// If the check throws anything, its message is printed and the VM exits with status 0, so
		// the constructor never returns in that case.
		try {
			if (DEBUG_CREATION) {
				System.out.println("Browser: try BrowserViewImpl.checkLicense()");
			}
			
			BrowserViewImpl.checkLicense();
		} catch ( Throwable t) {
			System.out.println(t.getMessage());
			System.exit(0);
		}
		
		if (DEBUG_CREATION) {
			System.out.println("Browser: license is OK");
		}
		
		// Settings are loaded before the navigator, screen and focus manager are built, so those
		// parts are created after the default context and saved properties are in place.
		initializeSettings();

		mimeTypes = new MimeTypeArrayImpl();
		navigator = new NavigatorImpl();
		screen = new ScreenImpl();
		plugins = new HTMLCollectionImpl();
		
	    initializeFocusManager();

		if (DEBUG_CREATION) {
			System.out.println("Browser: try addImageDecoders");
		}
		
		Env mEnv = Env.getShared();
		// Each decoder is registered by loader class name and by the file extension it handles.
		mEnv.addImageDecoder("com.zalnoren.mgui.utils.imagedecoder.gif.GifLoader","gif");
		mEnv.addImageDecoder("com.zalnoren.mgui.utils.imagedecoder.jpg.JpgLoader","jpg");

		if (DEBUG_CREATION) {
			System.out.println("Browser: try start image threads");
		}
		// The threads run until exit() calls ImageQueue.stopThreads().
		ImageQueue.startThreads();
		
		// The browser registers as a listener on itself; browserChanged handles this event by
		// loading the configured start page.
		addBrowserListener(this, BrowserEvent.APPLICATION_STARTED);
		
		if (DEBUG_CREATION) {
			System.out.println("Browser: initialization DONE!");
		}
	}
	
	
	/** 
	 *  Initialize FocusManager.
	 */
	private void initializeFocusManager(){
		  
	    // Unless the system property mgui.fm.geom is true, nothing here runs, and neither the
	    // shared focus manager nor the focus colour or thickness is changed.
	    if (!Boolean.getBoolean("mgui.fm.geom")) {
	    	return;
	    }

	    HTMLFocusManager fm = HTMLFocusManager.getInstance();
	    if (fm != null)
	    	FocusManager.setShared(fm);
	    
	    String curColor = System.getProperty("focus.color");
	    String curThickness = System.getProperty("focus.thickness"); 
	    if (curColor != null)
	    	HTMLFocusManager.setFocusColor(curColor.toString());
	    
	    if (curThickness != null){
	    	try{
	    		// For example, focus.thickness=3 sets a thickness of 3, while a value that does
	    		// not parse as an int is ignored and the thickness stays unchanged.
	    		HTMLFocusManager.setFocusThickness(Integer.
	    				parseInt(curThickness.toString()));
	    	}
	    	catch (Exception e) {}
	    }
	}
	
	/**
	 * Reads the values of saved settings from properties.
	 */
	private void initializeSettings() {
		// Installed as the default context first, so later calls to
		// BrowserContext.getDefaultBrowserContext(), such as the one in getContextForActiveView
		// when no view is active, get this object.
		DefaultBrowserContext defc = new DefaultBrowserContext();
		defc.setAsDefault();
		FontPanel.loadProperties();
		ProxyPanel.loadProperties();
		CachePanel.loadProperties();
		AdvancedPanel.loadProperties();
		ColorPanel.loadProperties();
		StartPanel sp = new StartPanel();
		BrowserSecureSettings.loadProperties();
		RequestHeaders.loadProperties();

		// The StartPanel made above is kept only through this listener registration, which lets it
		// act when the application closes.
		addBrowserListener(sp, BrowserEvent.APPLICATION_CLOSING);
	}

	public BrowserView createBrowserView()
	{
		return createBrowserView(false);
	}
	
	/**
	 * Builds a view with its own BrowserApp and a localized "Ready" status, and creates it
	 * inactive. After VIEW_NEW_ROOT_CREATED is fired, the view is activated only if no other view
	 * is active. The flag is not read here.
	 */
	public BrowserView createBrowserView(boolean dontVisitStartPage)
	{
		BrowserViewImpl view = new BrowserViewImpl(true, "");
		view.setBrowserApp(new BrowserApp(view));
		view.setStatus(ResourceManager.getResourceString("Ready", "Ready"));

		if ( Boolean.getBoolean("browser.view.create.dump"))
			System.out.println("Browser created new view " + view);

		view.activate(false);

		fireBrowserEvent(view, BrowserEvent.VIEW_NEW_ROOT_CREATED, null);

		// activate only if <b>no</b> other view is active
		if ( getActiveBrowserView() == null)
			view.activate(true);

		return view;
	}


	/**
	 * Returns a new array copied from the registry, so changing the array does not change the
	 * registry.
	 */
	public SettingsProvider[] getSettingsProviders() {
		if (settingsProviders == null)
			return null;
		SettingsProvider[] result = new SettingsProvider[settingsProviders.size()];
		settingsProviders.copyInto(result);
		return result;
	}

	/**
	 * On first use the Vector is created outside the lock. The event is then fired while the lock
	 * is held, so listeners run inside it.
	 */
	public void registerSettingsProvider(SettingsProvider provider) {
		if (settingsProviders == null)
			settingsProviders = new Vector(4);
		synchronized ( settingsProviders) {
			settingsProviders.addElement(provider);
			fireBrowserEvent(provider, BrowserEvent.SETTINGS_PROVIDER_REGISTERED, null);
		}
	}

	/**
	 * The UNREGISTERED event is fired even when no registry exists yet or the provider was never
	 * in it.
	 */
	public void unregisterSettingsProvider(SettingsProvider provider) {
		if (settingsProviders != null) {
			synchronized ( settingsProviders) {
				settingsProviders.removeElement(provider);
				fireBrowserEvent(provider, BrowserEvent.SETTINGS_PROVIDER_UNREGISTERED, null);
			}
		} else
			fireBrowserEvent(provider, BrowserEvent.SETTINGS_PROVIDER_UNREGISTERED, null);

	}

	public SettingsHTML[] getSettingsHTML() {
		if (settingsHTML == null)
			return null;
		SettingsHTML[] result = new SettingsHTML[settingsHTML.size()];
		settingsHTML.copyInto(result);
		return result;
	}

	/**
	 * Case-insensitive lookup by getName() that returns the first match; a null name or an empty
	 * registry gives null.
	 */
	public SettingsHTML getSettingsHTML(String name) {
		if ((name == null) || (settingsHTML == null))
			return null;
		int count = settingsHTML.size();
		SettingsHTML p;
		for ( int i = 0; i < count; i++) {
			p = (SettingsHTML)settingsHTML.elementAt(i);
			if (name.equalsIgnoreCase(p.getName()))
				return p;
		}
		return null;
	}

	/**
	 * Fires the same REGISTERED and UNREGISTERED event types as the provider registry, so
	 * listeners can tell the two apart only by the event source.
	 */
	public void registerSettingsHTML(SettingsHTML html) {
		if (settingsHTML == null)
			settingsHTML = new Vector(4);
		synchronized ( settingsHTML) {
			settingsHTML.addElement(html);
			fireBrowserEvent(html, BrowserEvent.SETTINGS_PROVIDER_REGISTERED, null);
		}
	}

	public void unregisterSettingsHTML(SettingsHTML html) {
		if (settingsHTML != null) {
			synchronized ( settingsHTML) {
				settingsHTML.removeElement(html);
				fireBrowserEvent(html, BrowserEvent.SETTINGS_PROVIDER_UNREGISTERED, null);
			}
		} else
			fireBrowserEvent(html, BrowserEvent.SETTINGS_PROVIDER_UNREGISTERED, null);

	}

	/**
	 * Only passes the call to Browser's implementation, unchanged.
	 */
	public void fireBrowserEvent(Object src, int type, String message) {
		super.fireBrowserEvent(src, type, message);
	}


	/**
	 * Sets a static flag on Browser, so the change affects all instances.
	 */
	public static void enableNewInstance(boolean _enableNewInstance) {
		Browser.enableNewInstance = _enableNewInstance;
	}
	
	
	/**
     * Exit the Browser and all it's components.
     */
	public void exit(){
		
		// Set before super.exit(), so it already reads true while the shutdown steps below run.
		isExiting = true;
		
		// Once this is cleared, a later getBrowserActionListener() call creates a new listener.
		browserActionListener = null;
		
		super.exit();

		// Stop all image queue threads
		ImageQueue.stopThreads();	

		// Clears all registered SettingsProvider services.
		if (settingsProviders != null){
			settingsProviders.removeAllElements();
			settingsProviders = null;
		}
		
		// Clears all registered SettingsHTML services.
		if (settingsHTML != null) {
			settingsHTML.removeAllElements();
			settingsHTML = null;			
		}

		mimeTypes = null;
		navigator = null;
		screen = null;
		// These disposals act on static state shared with the rest of the application.
		BrowserAppManager.dispose();

		PopUpMenuListener.dispose();

		// Only a DefaultBrowserContext is disposed; a default context of any other type is left as
		// it is.
		BrowserContext defaultContext = BrowserContext.getDefaultBrowserContext();
		if (defaultContext instanceof DefaultBrowserContext) {
			((DefaultBrowserContext)defaultContext).dispose();
		}
	}

	
	/**
	 * Opens a new browser view with the given name or shows an existing and
	 * according to the target activates it. If there is no view with the 
	 * required name a new one is created if the value of the
	 * WindowsPanel.REUSE_WINDOW is set to false or no view is active. In other
	 * case the active view is used without changes in it's name.
	 * 
	 * @param target
	 * 			The required target
	 * @param activation 
	 * 			How the window is activated:
	 * 			<ul>
	 *              <li>1 not activated</li>
	 *              <li>2 always activated</li>
	 *              <li>otherwise activated according to user settings</li>
	 *          </ul>
	 * @return BrowserView
	 * 			The appropriate view.
	 */
	protected BrowserView openWindow(String target, int activation){
		BrowserView view = null;
		if(view == null) {
			view = findBrowserView(target);
			if (BrowserViewImpl.POPUP_DUMP) 
				System.out.println("Browser searched for window " + target + " = " + view);
		}	
		if(view == null) {
			if (WindowsPanel.REUSE_WINDOW) {
				// reuse the active view without a name change
				if (BrowserViewImpl.POPUP_DUMP) 
					System.out.println("Browser reusing active view for target " + target);
				view = getActiveBrowserView();
			}
			if (view == null) {
				if (BrowserViewImpl.POPUP_DUMP) 
					System.out.println("Browser creating empty view for target " + target);
				// The new view is made through the shared Browser instance with
				// createBrowserView(true), and it takes the target as its name, so a later
				// findBrowserView(target) can find it.
				view = (BrowserViewImpl)((BrowserImpl)Browser.getInstance()).createBrowserView(true);
				view.setName(target);
			}
		}
		
		// and return appropriate window
		switch (activation) {
		case 1:
			break;
		case 2:
		    view.activate(true);
			break;
		default:
			// Reads WINDOWS_POPUP_BACKGROUND from the active view's context, or from the default
			// context when no view is active; the view is activated only when that setting is
			// false.
			ConnectionContext ctx = (ConnectionContext)getContextForActiveView();
			if (!ctx.getBoolean(BrowserContext.WINDOWS_POPUP_BACKGROUND)) {				
				view.activate(true);
			}
			break;
		}
		return view;
	}
	
	private ActionListener browserActionListener;
	
	/**
	 * Created lazily on first call and then reused until exit() clears it.
	 */
	public ActionListener getBrowserActionListener() {
		if (browserActionListener == null) {
			browserActionListener = new BrowserActionListener();
		}
		return browserActionListener;
	}

	public void browserChanged(BrowserEvent bEvnt) {
		if(bEvnt.getType() == BrowserEvent.APPLICATION_STARTED) {
			String url = "";
			// Start-page values other than START_HOME and START_LAST_VISITED leave url empty, so
			// nothing is loaded.
			switch (StartPanel.getStartingPage()) {
			case StartPanel.START_HOME:
				ConnectionContext ctx = (ConnectionContext)getContextForActiveView();
				url = ctx.getString(BrowserContext.START_ADDRESS_HOME);
				break;
			case StartPanel.START_LAST_VISITED:
				url = StartPanel.getLastVisited();
			}
			// A null or empty address is skipped, and so is a start with no active view.
			if (url != null && url.length() > 0) {
				if(getActiveBrowserView() != null)
					getActiveBrowserView().setURLString(url);
			}
				
		}
	}
	
	private BrowserContext getContextForActiveView(){
		if(getActiveBrowserView() != null)
			return getActiveBrowserView().getContext();
		return BrowserContext.getDefaultBrowserContext();
	}

	/**
	 * Registered plugins are gathered in the collection that getPlugins() returns to the
	 * JavaScript side.
	 */
	public void registerPluginForJavaScript(Object plugin) {
		plugins.addNode(plugin);
	}
	
	public HTMLCollectionImpl getPlugins() {
		return plugins;
	}		
}
