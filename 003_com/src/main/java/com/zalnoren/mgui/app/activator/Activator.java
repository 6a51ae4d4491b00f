package com.zalnoren.mgui.app.activator;

import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.app.AbstractApp;
import com.zalnoren.mgui.app.AppManager;
import com.zalnoren.mgui.event.AppEvent;
import com.zalnoren.mgui.event.AppListener;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.MediaTracker;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

/**
 * Starts the application named in this bundle's manifest headers and hands it to the AppManager
 * service. The application's start and stop are turned into blocking calls by waiting on a lock
 * until AppManager reports back through appEvent.
 */
public class Activator implements BundleActivator, AppListener {
	
	/**
	 * The application class name header key
	 */
	protected static final String MGUI_CLASS_NAME = "mGUI-Class-name";
	
	/**
	 * The application title header key
	 */
	protected static final String MGUI_APPLICATION_NAME = "mGUI-Application-name";
	
	/**
	 * The application little icon path header key
	 */
	protected static final String MGUI_ICON_NAME = "mGUI-Small-Icon-name";
	
	/**
	 * The debug messages enable/disable flag
	 */
	protected boolean DEBUG = false;
	
	/**
	 * The managed application object
	 */
	protected AbstractApp app;
	
	/**
	 * The BundleContext given to this activator when started
	 */
	protected BundleContext bc;
	
	/**
	 * The application icon.
	 */
	protected Image icon;
	
	/**
	 * The lock object
	 */
	protected Object lock = new Object();
	
	/**
	 * The AppManager ServiceReference
	 */
	protected ServiceReference managerSRef;
	
	/**
	 * The AppManager service object
	 */
	protected AppManager manager;
	
	/**
	 * The status of starting or stopping the application
	 */
	protected int status = 0;

	/**
	 * The flag denotes the shutdown is in progress
	 */
	protected boolean stopping = false;
	
	public void start(BundleContext bc) throws Exception {
		// Boolean.getBoolean reads the system property mgui.app.debug and is true only when the
		// property equals "true", ignoring case.
		DEBUG = Boolean.getBoolean("mgui.app.debug");
		if (DEBUG) PGUIUtilities.log(
				4,
				"[App.Activator] Starting application bundle...");

		// initialize AppManager instance variable		
		managerSRef = bc.getServiceReference(AppManager.class.getName());
		// Without an AppManager the bundle cannot run its application, so start fails instead of
		// continuing with a null manager.
		if (managerSRef == null)
			throw new BundleException("Application Bundle failed to start. No AppManager service found!");
		manager = (AppManager) bc.getService(managerSRef);
		
		// add this activator as an AppListener to the AppManager
		manager.addAppListener(this);
		
		// set the BundleContext instance variable
		this.bc = bc;
		
		// get application headers from the application bundle
		Dictionary appHeaders = bc.getBundle().getHeaders();
		String appClassHeader = (String) appHeaders.get(MGUI_CLASS_NAME);
		String appTitleHeader = (String) appHeaders.get(MGUI_APPLICATION_NAME);
		// Each '#' in the header becomes a line break, so "My#App" yields a two-line title.
		appTitleHeader = checkTitle(appTitleHeader);
		String appSmallIconHeader = (String) appHeaders.get(MGUI_ICON_NAME);
		
		if (DEBUG) {
			PGUIUtilities.log(
					4,
					"[App.Activator] Application class name: " + appClassHeader);
			PGUIUtilities.log(
					4,
					"[App.Activator] Application title: " + appTitleHeader);
			PGUIUtilities.log(
					4,
					"[App.Activator] Application icon name: " + appSmallIconHeader);
		}
		
		if (appSmallIconHeader != null) {
			// The icon path is looked up through this activator's class loader. If the resource is
			// not found, the icon stays null.
			InputStream resourceStream = getClass().getClassLoader().getResourceAsStream(appSmallIconHeader);
			icon = resourceStream != null ? MediaTracker.createImage(resourceStream) : null;
		}

		// Without a class header, app stays null and the bundle starts with no application.
		if (appClassHeader != null)
			// create the application object
			app = createAppInstance(appClassHeader, appTitleHeader, icon);
		
		if (app != null) {
			if (DEBUG) PGUIUtilities.log(
					4,
					"[App.Activator] AppManager starts application: " + app.getTitle());

			// start the application
			synchronized (lock) {
				// startApp is issued while the lock is held, so a listener on another thread
				// cannot call notifyAll until wait has released the lock.
				status = 0;
				manager.startApp(app, null);
				// Blocks until appEvent sets a status for this application. The status it leaves
				// behind is checked next.
				while (status == 0)
					lock.wait();
			}

			// check the startup status
			if (status < 0) {
				status = 0;
				manager.removeAppListener(this);
				bc.ungetService(managerSRef);
				throw new BundleException("Application failed to start: " + app);
			}
		}
		
		// reset the status
		status = 0;		
	}

	private String checkTitle(String title) {
		if (title == null)
			return null;
		StringBuffer temp = new StringBuffer(title);
		for (int i=0; i<temp.length(); i++) {
			if (temp.charAt(i) == '#')
				temp.setCharAt(i, '\n');
		}
		return temp.toString();
	}
	
	public void stop(BundleContext bc) throws Exception {
		if (DEBUG) PGUIUtilities.log(
				4,
				"[App.Activator] Stopping application bundle...");
		
		stopping = true;
		
		if (app != null) {
			// stop the application only if it is in a stoppable state
			int state = app.getState();
			// Only states 3 and 6 are stopped and waited for. In any other state the application
			// is dropped without a stop call.
			if (state == 3 ||
					state  == 6) {
				
				if (DEBUG) PGUIUtilities.log(
						4,
						"[App.Activator] AppManager stops application: " + app.getTitle());
				
				synchronized (lock) {
					status = 0;
					manager.stopApp(app);
					while (status == 0)
						lock.wait();
				}
			}
			
			app = null;
		}
		
		// The listener is removed only after the stop wait, so the stop result can still reach
		// appEvent.
		manager.removeAppListener(this);
		
		// Disposed after the application is stopped, because the application was given this icon
		// at creation.
		if (icon != null) {
			icon.dispose();
			icon = null;
		}
		
		manager = null;

		// unget the AppManager service
		bc.ungetService(managerSRef);
	}
	
	/**
	 * Method that creates application object instance
	 * @param appClassHeader the class name of the application object
	 * @return the application object instance. Null if the application object could not be instantiated.
	 */
	protected AbstractApp createAppInstance(String appClassHeader, String appTitleHeader, Image appSmallIcon) {
		if (DEBUG) PGUIUtilities.log(
				4,
				"[App.Activator] Creating application instance from: " + appClassHeader);
		
		AbstractApp result = null;
		Class clazz = null;
		// get the class
		try {
			// Resolved with the class loader that loaded this activator.
			clazz = Class.forName(appClassHeader);
		}
		catch (Throwable t) {
			if(DEBUG) PGUIUtilities.log(
					1,
					"[App.Activator] Error creating instance of class: " + appClassHeader,
					t);
		}
		
		// create a new instance
		if (clazz != null)
			try {
				// The application class must declare a constructor taking (AppManager, Object);
				// the BundleContext is passed as the Object. Any failure is swallowed and null is
				// returned.
				Constructor constructor = clazz.getDeclaredConstructor(new Class[] { AppManager.class, Object.class });
				result =  ((AbstractApp) constructor.newInstance(new Object[] { manager, bc }));
			} catch (Throwable t) {
				if(DEBUG) PGUIUtilities.log(
						1,
						"[App. Activator] Error creating instance of app: " + appTitleHeader,
						t);
			}

		if (result != null) {
			result.setTitle(appTitleHeader);
			result.setIcon(appSmallIcon);
		}
			
		return result;
	}
	
	public void appEvent(AppEvent evt) {
		// Events for other applications do not change the status.
		if(evt.getSource() == app) {
			switch (evt.getID()) {
			case 3:
				if(DEBUG) PGUIUtilities.log(
						4,
						"[App.Activator] STRARTED application: " + evt.getSource());
				// Per the log text, 3 means started, 5 start error, 0 stopped and 2 stop error.
				// Errors set a negative status, which start turns into a BundleException.
				status = 1;
				break;
			case 5:
				if(DEBUG) PGUIUtilities.log(
						4,
						"[App.Activator] STRART ERROR application: " + evt.getSource());
				status = -1;
				break;
			case 0:
				if(DEBUG) PGUIUtilities.log(
						4,
						"[App.Activator] STOPPED application: " + evt.getSource());
				status = 1;
				
				if (!stopping) {
				}
				
				break;
			case 2:
				if(DEBUG) PGUIUtilities.log(
						4,
						"[App.Activator] STOP ERROR application: " + evt.getSource());
				status = -1;
				break;
			default:
				break;
			}
		}
		
		// Notifies for every event, whatever its source or ID; a waiting start or stop keeps
		// waiting until its status is set.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

}
