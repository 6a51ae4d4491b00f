package com.zalnoren.mgui.app;

import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.EventQueue;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.AppEvent;
import com.zalnoren.mgui.event.AppListener;
import com.zalnoren.mgui.event.AutoEvent;
import com.zalnoren.mgui.event.EventListenerList;

import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * AppManager is a base class for the different AppManager implementations.
 * Provides the basic methods for managing the applications.
 * The overloaded methods define function which is dependent on the
 * applications' context.
 */
public abstract class AppManager {
	//an application stop error code
	public static final int APP_STOP_ERROR = Integer.MIN_VALUE;
	/** String message for application destroying state */
	public static final String  EQ_GET_FAIL_MSG = "Can not get EventQueue, application was destroyed!";
	/** String message for null App */
	public static final String APP_NULL_MSG = "App cannot be null!";
	//Debugging
	/** Property for debugging */
	public static final String DEBUG_PROP = "mgui.app.debug";
	/** Listener list for application . */
	protected EventListenerList listenerList;
	/** Application listeners count. */
	protected int appListenerCount = 0;
	/** Vector with all active apps. */
	protected Vector apps;
	/** Applications ID counter. */
	protected int appIDCounter = 0;
	/** Is the manager is active. */
	protected boolean active = false;
	/** Indicates is debugging switched on. */
	boolean DEBUG = false;
	/** An AppListener class reference. */
	static Class appListenerClass;

	/**
	 * Constructs an AppManager.
	 */
	public AppManager() {
		// Initialize debugging depending on the property settings.
		DEBUG= Boolean.getBoolean(DEBUG_PROP);
		//Init apps array
		apps = new Vector(5);
	}

	/**
	 * Returns if the AppManager is active.
	 * The AppManager is active if is has been started and is not stopped.
	 * @return if the AppManager is active.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Sets if the AppManager is active.
	 * @param active is active or not.
	 */
	protected void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Returns the number of currently running applications.
	 * @return the number of currently running applications.
	 */
	public synchronized int getAppCount() {
		return apps.size();
	}

	/**
	 * Returns all currently started applications as a Vector.
	 * @return a Vector that contains all the started applications.
	 */
	public synchronized Vector getAllApps() {
		// A shallow copy, so callers can iterate it while apps start and stop.
		return (Vector) apps.clone();		
	}

	/**
	 * Returns the application with specified id.
	 * @param id the id of the application
	 * @return the application with specified id.
	 */
	public synchronized AbstractApp getApp(int id) {
		// Returns null when no app has the ID.
		AbstractApp app = null;
		int size = apps.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				AbstractApp a = (AbstractApp)apps.elementAt(i);
				int appID = a.getID();
				boolean res = appID == id;
				if (res) {
					app = a;
					break;
				}
			}
		}

		return app;
	}

	/**
	 * Returns the application with specified name.
	 * @param name the name of the application
	 * @return the application with specified name.
	 */
	public synchronized AbstractApp getApp(String name) {
		AbstractApp app = null;
		int size = apps.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				AbstractApp a = (AbstractApp) apps.elementAt(i);
				String appName = a.getTitle();
				// Case is ignored and the first match is returned; a null name matches nothing.
				boolean res = appName.equalsIgnoreCase(name);
				if (res) {
					app = a;
					break;
				}
			}
		}
		return app;
	}

	/**
	 * Launches the specified application in the default window state.
	 * @param app the application that must be launched.
	 * @param args an array of arguments which specifies how the application
	 *             should be launched.
	 * @throws NullPointerException if app is <code>null</code>.
	 * @throws IllegalStateException if the app has already been launched or
	 *                               is destroyed.
	 */
	public void startApp(final AbstractApp app, final String[] args) {
		// 0 is passed as the default window state.
		startApp(app, args, AbstractWindow.RESTORED);
	}

	/**
	 * Launches the specified application in the specified initial state.
	 * @param app the application that must be launched.
	 * @param args an array of arguments which specifies how the application
	 *             should be launched.
	 * @param initialState the initial state (minimised, normal or maximised)
	 *                     of the application.
	 * @throws NullPointerException if app is <code>null</code>.
	 * @throws IllegalStateException if the app has already been launched or
	 *                               is destroyed.
	 */
	public void startApp(final AbstractApp app, final String[] args,
											 final int initialState) {
		if (app == null) {
			throw new NullPointerException(APP_NULL_MSG);
		}

		if (DEBUG) {
			PGUIUtilities.log(4,
												"[AppManager] startApp"+" app: "+app);
			PGUIUtilities.log(4, "[AppManager] startApp" +
												" args: " + args + ", windowState: " + initialState);
		}

		//check if the application is in STOPPED state
		if (app.getState() != AppEvent.STOPPED) {
			throw new IllegalStateException("App must be in the STOPPED state in order to be started!");
		}

		synchronized (this) {
			//increase the appID counter
			++appIDCounter;
			// IDs start at 1 and are never reused; a destroyed app gets -1.
			app.appID = appIDCounter;
		}
		apps.addElement(app);
		// The queue is named after the title, e.g. "-[Clock]" for the title "Clock".
		app.eventQueue = new AppEventQueue(app, new StringBuffer()
																					.append('-')
																					.append('[')
																					.append(app.getTitle())
																					.append(']')
																					.toString());
		app.eventQueue.getEventDispatchThread().setPriority(Thread.NORM_PRIORITY);
		app.eventQueue.postEvent(new AutoEvent(app, -1) {
			public void dispatchEvent() {
				try {
					// Everything in this event runs on the app's own dispatch thread, not on the
					// caller's thread.
					app.appContainer = createAppContainer(app);
					// create the application window
					app.appContainer.appFrame = createAppFrame(app, initialState);
					// switch to the intermediate starting state (4)
					app.state = AppEvent.STARTING;
					fireAppEvent(app, AppEvent.STARTING, null);
					app.start(args);
				} catch (Throwable e) {
					//debugging
					if (DEBUG) {
						PGUIUtilities.log(1, "", e);
					}
					/* destroy the application with the start error state (5).
					 * It's unknown the state of the application's frame.
					 */
					destroyApp(app, AppEvent.START_ERROR, e);
					// The app has already been removed and its queue stopped, so nothing after the
					// try block may run.
					return;
				}

				// start() may itself have changed the state, for example by stopping the app; only
				// an app still in state 4 is moved to STARTED.
				if (app.state == AppEvent.STARTING) {
					/* change the app state to STARTED (3), which means
					* that the application has been successfully started.
					 */
					app.state = AppEvent.STARTED;
					fireAppEvent(app, app.state, null);
					app.stateChanged(AppEvent.STARTED, 0);
				} else {
					PGUIUtilities.log(2, "[AppManager] Illigal state of application! app: "+app);
				}
			}
		}
		);
	}

	/**
	 * Stops all currently running applications.
	 */
	public void stopAllApps() {
		// -1 means the caller does not wait for the apps to stop.
		stopAllApps(-1);
	}

	/**
	 * Stops all currently running applications. Additionally, this
	 * functionality can be dangerous as some application can ignore the
	 * stop notification completely leading to locking of the current thread.
	 * @param timeout a timeout in milliseconds which specifies how much time
	 *                to wait for the applications to be stopped.
	 *                A negative value means "do not block the current thread.
	 *                                    All the applications will eventually
	 *                                    stop by their own but the method will
	 *                                    not wait them to stop".
	 *                A value of 0 or greater makes the current thread wait
	 *                for the applications, the timeout being shared between
	 *                them; a wait of 0 for a single application has no limit.
	 *
	 */
	public void stopAllApps(int timeout) {
		// get all currently running apps
		Vector allApps = getAllApps();
		// A copy is used because stopping an app removes it from the shared apps vector.
		int appsCount = allApps.size();
		if (DEBUG) {
			PGUIUtilities.log(4, "[AppManager] stopAllApps" + " count: "+ appsCount);
			PGUIUtilities.log(4, "[AppManager] timeout: " + timeout);
			PGUIUtilities.log(4, "" ,new Throwable("stopAllApps"));
		}

		if (appsCount > 0) {
			// stop all apps
			AbstractApp app;
			for (int i = allApps.size() - 1; i >= 0; i--) {
				app = (AbstractApp)allApps.elementAt(i);
				try {
					// A failure for one app, such as an IllegalStateException for an app that is
					// not started, must not keep the others from being stopped.
					stopApp(app);
				} catch (Throwable th) {
					if (DEBUG) {
						PGUIUtilities.log(1, "", th);
					}
				}
			}

			// wait for all applications to be stopped
			if (timeout >= 0) {
				long start = PGUIUtilities.getTickCount();
				// The timeout is shared evenly, e.g. 1000 ms over 4 apps gives 250 ms per join.
				// When the share rounds to 0 for a positive timeout (3 ms over 4 apps), 5 ms is
				// used instead, because join(0) would wait without limit.
				int dt1 = timeout/appsCount, dt;
				if (dt1 == 0 && timeout > 0) {
					dt = 5;
				} else {
					dt = dt1;
				}
				boolean stillRunning = true;
				Thread thread;

				for (int i = appsCount - 1; i >= 0; i--) {
					stillRunning = false;
					app = (AbstractApp)allApps.elementAt(i);
					EventQueue eq = app.getEventQueue();
					thread = (eq == null) ? null : eq.getEventDispatchThread();
					if (thread != null && thread.isAlive()) {
						stillRunning = true;
						// join must not be called from within the same thread
						if (thread == Thread.currentThread()) {
							// Joining its own thread would never return, so only a warning is
							// logged.
							PGUIUtilities.log(2, "",
												new Throwable(
														  "Can not wait applicaiton to stop from its own EventDispatcherThread!"));
						} else {
							try {
								thread.join(dt);
							} catch (InterruptedException ie) {
								if (DEBUG) {
									PGUIUtilities.log(1, "", ie);
								}
							}
						}
					}
					// The whole wait is bounded by timeout, measured from start, however many apps
					// are still left.
					if ((PGUIUtilities.getTickCount() - start) > timeout) {
						break;
					}
				}
			}
			// Only the copy is cleared; the manager's own apps vector is not touched here.
			allApps.removeAllElements();
			allApps = null;
		}
	}

	/**
	 * Stops the specified application without waiting for it to stop.
	 * @param app the application that must be stopped.
	 * @throws NullPointerException if app is <code>null</code>.
	 * @throws IllegalStateException if the app is not already launched.
	 */
	public void stopApp(final AbstractApp app) {
		// -1 means the caller does not wait for the app to stop.
		stopApp(app, -1);
	}

	/**
	 * Stops the specified application.
	 * @param app the application that must be stopped.
	 * @param timeout a timeout in milliseconds which specifies how much time
	 *                to wait for the application to be stopped.
	 *                A negative value means "do not block the current thread.
	 *                                    The application will eventually stop
	 *                                    by itself but the method will not
	 *                                    wait it to stop".
	 *                A value of 0 means "wait until the application is stopped".
	 *                A value greater than 0 means "make the current thread
	 *                wait timeout milliseconds for the application to be stopped".
	 * @throws NullPointerException if app is <code>null</code>.
	 * @throws IllegalStateException if the app is not already launched.
	 */
	public void stopApp(final AbstractApp app, int timeout) {
		if (app == null) {
			throw new NullPointerException(APP_NULL_MSG);
		}

		if (DEBUG) {
			PGUIUtilities.log(4, "", new Throwable("[AppManager] stopApp"+" app: "+app));
		}


		// The state is read once so the check and the message use the same value.
		final int state = app.state;
		//check if the application is in a started, starting, paused or pausing state
		if (state != AppEvent.STARTED
				&& state != AppEvent.PAUSED
				&& state != AppEvent.STARTING
				&& state != AppEvent.PAUSING) {
			throw new IllegalStateException(
														 new StringBuffer()
														 .append("App must be in the STARTED state in order to be stopped! app: ")
														 .append(app)
														 .toString()
																							   );
		}

		EventQueue eventQueue = app.getEventQueue();
		if (eventQueue == null) {
			throw new RuntimeException(EQ_GET_FAIL_MSG);
		}
		final Thread dispatchThread = eventQueue.getEventDispatchThread();
		eventQueue.postEvent(new AutoEvent(app, 1) {
			public void dispatchEvent() {
				// the bundle context is taken before the application is destroyed
				BundleContext context = (BundleContext) app.getContext();
				Throwable appError = null;
				// change its state to STOPPING (1)
				app.state = AppEvent.STOPPING;
				fireAppEvent(app, app.state, null);
				// Stays -1 when stop() throws.
				int exitCode = -1;
				try {
					exitCode = app.stop();
					//set the application state to STOPPED (0)
					app.state = AppEvent.STOPPED;
				} catch (Throwable e) {
					//Log
					if (DEBUG) {
						PGUIUtilities.log(1, "", e);
					}
					// stop error state (2)
					app.state = AppEvent.STOP_ERROR;
					appError = e;
				}
				destroyApp(app, app.state, appError);
				// stateChanged runs after destroyApp, so by then the app is no longer listed, its
				// queue reference is null and its ID is -1.
				app.stateChanged(app.state, exitCode);
				// stop the bundle if available
				if (context != null) {
					// Boolean.getBoolean reads the system property; the bundle is stopped unless
					// it is set to "true".
					if (Boolean.getBoolean("mgui.app.nobundlestop") == false) {
						try {
							// Errors from stopping the bundle are only logged, since the app has
							// already been destroyed.
							context.getBundle().stop();
						} catch (Throwable th) {
							if (DEBUG) {
								PGUIUtilities.log(1, "[AppManager] stopApp stopping bundle error: "+context.getBundle(), th);
							}
						}
					}
				}
			}
		}
		);

		if (timeout >= 0) {
			// wait for the app to be stopped
			Thread thread = dispatchThread;
			if (thread != null && thread.isAlive()) {
				if (thread == Thread.currentThread()) {
					// join must not be called from within the same thread
					PGUIUtilities.log(2, "",
										 new Throwable("Can not wait applicaiton to stop from its own EventDispatcherThread!"));
				} else {
					try {
						// A timeout of 0 makes join wait with no limit.
						thread.join(timeout);
					} catch (InterruptedException ie) {
						if (DEBUG) {
							PGUIUtilities.log(1, "", ie);
						}
					}
				}
			}
		}
	}

	/**
	 * Pauses the specified application.
	 * @param app the application that must be paused.
	 * @throws NullPointerException if app is <code>null</code>.
	 * @throws IllegalStateException if the app is not already started.
	 */
	public void pauseApp(final AbstractApp app) {
		if (app == null) {
			throw new NullPointerException(APP_NULL_MSG);
		}
		//check if the application is in a started or starting state
		final int state = app.state;
		if (state != AppEvent.STARTED && state != AppEvent.STARTING) {
			throw new IllegalStateException(new StringBuffer()
																			.append("App must be")
																			.append(" in the STARTED state in ")
																			.append("order to be paused! app:")
																			.append(" ")
																			.append(app)
																			.toString()
																			);
		}

		EventQueue eventQueue = app.getEventQueue();
		if (eventQueue == null) {
			throw new RuntimeException(EQ_GET_FAIL_MSG);
		}
		eventQueue.postEvent(new AutoEvent(app, 6) {
			public void dispatchEvent() {
				// change its state to PAUSING (7)
				app.state = AppEvent.PAUSING;
				fireAppEvent(app, app.state, null);
				int exitCode = -1;
				Throwable appError = null;
				try {
					exitCode = app.pause();
					//set the app state to PAUSED (6)
					app.state = AppEvent.PAUSED;
				} catch (Throwable e) {
					// pause error state (8)
					app.state = AppEvent.PAUSE_ERROR;
					appError = e;
				}
				// A failed pause leaves the app in state 8 without destroying it; resumeApp
				// accepts only 6.
				fireAppEvent(app, app.state, appError);
				app.stateChanged(app.state, exitCode);
			}
		}
		);
	}

	/**
	 * Resumes the specified application.
	 * @param app the application that must be resumed.
	 * @throws NullPointerException if app is <code>null</code>.
	 * @throws IllegalStateException if the app is not already paused.
	 */
	public void resumeApp(final AbstractApp app) {
		if (app == null) {
			throw new NullPointerException(APP_NULL_MSG);
		}
		//check if the application is in the PAUSED state
		if (app.state != AppEvent.PAUSED) {
			throw new IllegalStateException(
															 new StringBuffer()
															 .append("App must be")
															 .append(" in the PAUSED state")
															 .append(" in order to be resumed! app:")
															 .append(" ")
															 .append(app)
															 .toString()
																						   );
		}
		EventQueue eventQueue = app.getEventQueue();
		if (eventQueue == null) {
			throw new RuntimeException(EQ_GET_FAIL_MSG);
		}
		eventQueue.postEvent(new AutoEvent(app, 9) {
			public void dispatchEvent() {
				// change its state to RESUMING (10)
				app.state = AppEvent.RESUMING;
				fireAppEvent(app, app.state, null);
				int exitCode = -1;
				Throwable appError = null;
				try {
					exitCode = app.resume();
					// resumed state (9)
					app.state = AppEvent.RESUMED;
				} catch (Throwable e) {
					// resume error state (11)
					app.state = AppEvent.RESUME_ERROR;
					appError = e;
				}
				fireAppEvent(app, app.state, appError);
				app.stateChanged(app.state, exitCode);

				// a resumed application is started again
				if (app.state == AppEvent.RESUMED) {
					app.state = AppEvent.STARTED;
				}
			}
		}
		);
	}

	/**
	 * Creates an application's container.
	 * @param app the application that is consisted by the container.
	 * @return an application's container.
	 */
	protected AppContainer createAppContainer(AbstractApp app) {
		return new AppContainer(app);
	}

	/**
	 * Creates an application's frame.
	 * @param app the application that is consisted by the container.
	 * @param initialState the initial state of the application window.
	 * @return an application's frame.
	 */
	protected AppFrame createAppFrame(final AbstractApp app, final int initialState) {
		final AbstractWindow owner = getParentWindow(app);
		// Without a parent window no frame is created and the container's frame stays null.
		return (owner != null)
					 ? new AppFrame(app.getAppContainer(), initialState, owner)
					 : null;
	}

	/**
	 * Returns parent abstract window for app frame.
	 * @param app the application.
	 * @return parent abstract window for app frame.
	 */
	protected abstract AbstractWindow getParentWindow(final AbstractApp app);

	/**
	 * Gets the plugin with specified id.
	 * @param id the plugin id.
	 * @return the plugin.
	 */
	public abstract Plugin getPlugin(int id);

	/**
	 * Destroys the application's container.
	 * @param appContainer the application's container to be destroyed.
	 */
	protected void destroyAppContainer(AppContainer appContainer) {
		if (appContainer != null) {
			//remove the container from the GUI component hierarchy
			PComponent parent = appContainer.getParent();
			if (parent != null) {
				parent.remove(appContainer);
			}
			appContainer.disposeLater();
			//destroy the application frame.
			appContainer.destroyAppFrame();
			//set the reference to the application to null
			appContainer.app = null;
		}
	}

	/**
	 * Destroys the specified application.
	 * @param app the application to be destroyed.
	 * @param error the error that forces the destruction.
	 * @param state the state of the application to be set.
	 */
	protected void destroyApp(AbstractApp app,
										 final int state,
										 Throwable error) {
		// destroy the container first to dispose the cached images, graphics, etc.
		destroyAppContainer(app.appContainer);

		//remove the application from the applications vector
		apps.removeElement(app);
		//stop the application's event queue
		if (app.eventQueue != null) {
			app.eventQueue.stop();
			app.eventQueue = null;
		}

		app.state = state;
		// After a clean stop the state is 0, so the app can be started again and then gets a new
		// ID.
		app.appID = -1;
		app.appContainer = null;
		// fire an event for the destroyed app
		fireAppEvent(app, state, error);
	}

	/**
	 * Adds a new AppListener to the listener list.
	 * @param listener the listener to be added.
	 */
	public synchronized void addAppListener(final AppListener listener) {
		if (listenerList == null) listenerList = new EventListenerList();
		// The class is loaded once and kept in the static field. The counter changes only when the
		// list reports an actual add, so it tracks the registered AppListeners.
		if (listenerList.add(appListenerClass == null ?
												 (appListenerClass = loadClass("com.zalnoren.mgui.event.AppListener")) : appListenerClass,
												 listener))
			appListenerCount++;
	}

	/**
	 * Removes an AppListener from the listener list.
	 * @param listener the listener to be removed.
	 */
	public synchronized void removeAppListener(final AppListener listener) {
		if (listenerList != null) {
			// The counter drops only when the list reports an actual removal.
			if (listenerList.remove(appListenerClass == null ?
													(appListenerClass = loadClass("com.zalnoren.mgui.event.AppListener")) : appListenerClass,
													listener))
				appListenerCount--;
		}
	}

	/**
	 * Fires an application event.
	 * @param app the application that has initiated the event.
	 * @param state the new state of the application.
	 * @param error the error (if any) that has caused the state to be
	 *              switched.
	 */
	protected void fireAppEvent(final AbstractApp app, final int state,
													final Throwable error) {
		// With no listeners registered no AppEvent is created at all.
		if (listenerList != null && appListenerCount > 0) {
			AppEvent appEvent = new AppEvent(app, state, error);
			// Guaranteed to return a non-null array
			Object[] listeners = listenerList.getListenerList();

			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == null) continue;
				if (listeners[i] == (appListenerClass == null ?
														 (appListenerClass = loadClass("com.zalnoren.mgui.event.AppListener")) : appListenerClass)) {
					// A failing listener must not keep the rest from being notified. The error is
					// logged only when Env.DEBUG is set, not this manager's DEBUG flag.
					try {
						((AppListener)listeners[i+1]).appEvent(appEvent);
					} catch (Throwable th) {
						if (Env.DEBUG) {
							PGUIUtilities.log(1, "", th);
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the class with the specified <code>className</code>.
	 * @param className the name of the class to be loaded.
	 * @return the loaded class.
	 */
	static Class loadClass(final String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing listener class is turned into an Error, since no AppListener can be
			// registered without it.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
