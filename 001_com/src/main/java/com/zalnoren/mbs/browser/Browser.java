package com.zalnoren.mbs.browser;

import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.ActionListener;

import java.util.Vector;

/**
 * The Browser provides the ability to create some of the main Objects -
 * BrowserView, SettingsProvider, SettingsHTML. The Browser is a singleton,
 * created lazily by getInstance().
 */

public abstract class Browser {
  /**
   * When the system property browser.manager.events.debug is true, each delivered event, each
   * consumption and each listener exception is printed.
   */
  private static boolean DEBUG_EVENTS = Boolean
      .getBoolean("browser.manager.events.debug");
  
  /**
   * When the system property browser.general.active.one is true, activating a view deactivates the
   * previously active one; otherwise several views may report themselves active.
   */
  private static boolean    ONE_ACTIVE     = Boolean.getBoolean("browser.general.active.one");
  
  private BrowserView       activeBrowserView  = null;



  protected static boolean enableNewInstance = true;
  
  private static volatile Browser instance;

  public static String BUILD_STRING = "6.1.5417-08-2007 23:01";
    
  static {
    System.out.println("[mBrowser][ INFO  ] mBrowser 6.0");
    System.out.println("[mBrowser][ INFO  ] mBrowser Build " + BUILD_STRING);
    System.out.println("[mBrowser][ INFO  ] Copyright (c) 2000-2006 Example Vendor. All Rights Reserved.");
    // Assigned here, before its declaration further down. That declaration must stay without an
    // initializer, because an "= null" there would run after this block and clear the lock.
    instanceLock = new Object();
  }
  
  static Object       instanceLock;
  private TrackVisited                 visitedTracker;
  private BrowserErrorHandler          errorhandler;
  static Class browserListenerClass;

  
  /**  
   *  Dummy constructor for this class
   */
  protected Browser() {
  }

  /**
   * 
   *  Gets the singleton instance of the class.
   *  NOTE: every classloader has its own Browser
   *  @return the instance
   */
  public static final Browser getInstance() {
    // Once created, the instance is returned without taking the lock. When enableNewInstance is
    // false and no instance exists, this returns null.
    if (instance == null) {
      if (enableNewInstance) {
        try {
          synchronized (instanceLock) {
            // Checked again under the lock so two threads that both saw null above do not each
            // create an instance.
            if (instance == null) {
              // The browser.impl system property names the concrete subclass. It needs a public
              // no-argument constructor and must extend Browser; otherwise the failure is caught
              // below and null is returned.
              String browserImpl = System.getProperty("browser.impl");
              if (browserImpl == null) {
                browserImpl = "com.zalnoren.mbs.impl.browser.core.BrowserImpl";
              }
              instance = (Browser) Class.forName(browserImpl).newInstance();
            }
          }
        } catch (SecurityException se) {
          // Security failures reach the caller. Every other failure (missing class, failed cast,
          // constructor error) is printed and getInstance returns null.
          throw se;
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
    return instance;
  }


  /**
   * Removes a BrowserListener.
   *  
   * @param l the Listener to remove
   */
  public void removeBrowserListener(BrowserListener l) {
    if (l != null) {
      // The listener class is resolved once and cached in a static field; loadClass turns a
      // missing class into NoClassDefFoundError.
      listenerList.remove(browserListenerClass == null ? (browserListenerClass 
          = loadClass("com.zalnoren.mbs.browser.BrowserListener")) : browserListenerClass, l);
    }
  }

  /**
   * Adds a BrowserListener for a specified event mask
   * 
   * @param l
   *            the Listener
   * @param eventMask
   *            the event mask for which to apply
   * @see BrowserEvent
   */
  public void addBrowserListener(BrowserListener l, int eventMask) {
    listenerList.add(browserListenerClass == null ? (browserListenerClass 
        = loadClass("com.zalnoren.mbs.browser.BrowserListener")) : browserListenerClass , l, eventMask);
  }
  

  /**
   * Notifies all the registered BrowserListeners for changes 
   * @param source the Object for which a change occured
   * @param type the type of the event. This parameter is one from the
   *            BrowserEvent constants
   * @param mimeType the mime type attached to the event, may be null
   */
  public void fireBrowserEvent(Object source, int type, String mimeType ) {
    BrowserEvent e = new BrowserEvent(source, type, mimeType);
    Object[] list = listenerList.getListenerList();
    // Active-view bookkeeping is done before any listener runs, so listeners already see the new
    // value through getActiveBrowserView(). The source must be a BrowserView for these two types;
    // a failed cast here is outside the try and reaches the caller.
    if (type == BrowserEvent.VIEW_ACTIVITY_CHANGED) {
      BrowserView view = (BrowserView)source;
      if (view.isActive() && view != activeBrowserView){
        if (activeBrowserView != null && ONE_ACTIVE){
          activeBrowserView.activate(false);
        }
        activeBrowserView = view;
      }
    }
    else if (type == BrowserEvent.VIEW_DISPOSED) {
      if ((BrowserView)source == activeBrowserView){
        activeBrowserView = null;
      }
    }
    int[] maskList = listenerList.getMaskList();
    // The listener array holds pairs, listener class then listener, so odd indices hold listeners
    // and i >> 1 is the pair's slot in the mask list. With three listeners the array has 6 entries
    // and the loop visits 5, 3, 1, reading masks 2, 1, 0.
    for (int i = list.length - 1; i >= 0; i -= 2) {
      // A listener matches when its mask contains every bit of the type, or when it listens to all
      // events (-1, the value of ALL_EVENTS_MASK).
      if ((maskList[(i >> 1)] & type) == type || maskList[(i >> 1)] == -1) {
        try {
          if (DEBUG_EVENTS) {
            System.out.println("BROWSER MANAGER EVENT: " + type + " = "
                + e.getTypeString() + ", source: " + source
                + ", listener: " + list[i]);
          }
          ((BrowserListener)list[i]).browserChanged(e);
          if (e.isConsumed()) {
            if (DEBUG_EVENTS) {
              System.out.println("consumed BROWSER MANAGER EVENT event: "
                  + type + " = " + e);
            }
            // A consumed event is not delivered to the remaining listeners.
            return;
          }
        } catch (Exception ex) {
          if (DEBUG_EVENTS) {
            System.out.println("BROWSER MANAGER EVENT exception for: " + type
                + " = " + e.getTypeString() + ", source: " + source
                + ", listener: " + list[i]);
            ex.printStackTrace();
          }
          // A throwing listener does not stop delivery. Its exception goes to the registered
          // handler, or is printed, and the loop continues.
          if (errorhandler != null) {
            errorhandler.browserException(ex);
          } else {
            ex.printStackTrace();
          }
        }
      }
    }
  }
  
  
/**
   * Returns the currently registered BrowserErrorHandler ,
   * that receives the exceptions thrown by browser listeners
   *
   * @return the BrowserErrorHandler, that is currently registered or null otherwise
   * @see #registerErrorHandler(BrowserErrorHandler)
   * @see com.zalnoren.mbs.browser.BrowserErrorHandler
   */
  public final BrowserErrorHandler getErrorHandler() {
    return errorhandler;
  }
  
  /**
   * Registers a specified BrowserErrorHandler for all internal
   * browser errors.
   *
   * @param errorhandler the BrowserErrorHandler to be registered
   * @see #unregisterErrorHandler()
   * @see com.zalnoren.mbs.browser.BrowserErrorHandler
   */
  public final void registerErrorHandler(BrowserErrorHandler errorhandler) {
    this.errorhandler = errorhandler;
  }
  
  /**
   * Removes the currently registered BrowserErrorHandler
   *
   * @see #registerErrorHandler(BrowserErrorHandler)
   * @see com.zalnoren.mbs.browser.BrowserErrorHandler
   */
  public final void unregisterErrorHandler() {
    this.errorhandler = null;
  }
  
  

  /**
   * Sets the trackVisited
   * 
   * @param trackVisited
   *            The TrackVisited object to set.
   */
  public void setTrackVisited(TrackVisited trackVisited) {
    this.visitedTracker = trackVisited;
  }

  /**
   * Gets the trackVisited
   * 
   * @return Returns a TrackVisited
   */
  public TrackVisited getTrackVisited() {
    return visitedTracker;
  }

  // ================================================================================
  /*
   * Registers a provider of specific Settings
   * 
   * @param provider the SettingsProvider to be registered
   */
  public abstract void registerSettingsProvider(
      SettingsProvider provider);

  /*
   * Unregisters a registered SettingsProvider
   * 
   * @param provider the SettingsProvider to be unregistered
   */
  public abstract void unregisterSettingsProvider(
      SettingsProvider provider);

  /*
   * Returns all registered settings providers
   * 
   * @return Returns an array of SettingsProviders
   */
  public abstract SettingsProvider[] getSettingsProviders();

  // ================================================================================

  /**
   * Registers a provider of the Settings in HTML format 
   * 
   * @param settingsHtml the settings HTML provider to be registered
   */
  public abstract void registerSettingsHTML(SettingsHTML settingsHtml);

  /**
   * Unregisters a provider of the Settings in HTML format
   * 
   * @param settingsHtml the settings HTML provider to be unregistered 
   */
  public abstract void unregisterSettingsHTML(
      SettingsHTML settingsHtml);

  /**
   * Returns all registered HTML settings providers
   * 
   * @return all registered HTML settings providers
   */
  public abstract SettingsHTML[] getSettingsHTML();

  /** Returns the setting by name
   * 
   * @param s the setting to be returned
   * @return the setting by name
   */
  public abstract SettingsHTML getSettingsHTML(String s);

  // ================================================================================
  /*
   * Creates a new BrowserView. The BrowserView's implementation depends on
   * the Browser implementation.
   * 
   * @return Returns a BrowserView for this implementation.
   */
  public abstract BrowserView createBrowserView();

  /**
   * Gets all created browser views.
   * 
   * @return Returns the BrowserView[]
   */
  public BrowserView[] getBrowserViews() {
    // Returns a copy, so later view creation or disposal does not change the returned array. The
    // view list is static and shared by everything in this classloader.
    BrowserView [] views = new BrowserView[ BrowserView.browserViews.size() ];
    BrowserView.browserViews.copyInto(views);
    return views;
  }

  /**
   * Gets the active browser view, i.e. the view that last reported itself
   * as activated. When the active BrowserView is disposed the reference is
   * cleared and this method returns null.
   * 
   * @return returns the active BrowserView, or null otherwise.
   */
  public BrowserView getActiveBrowserView() {
    return activeBrowserView;
  }

  /**
   * Find the BrowserView in the Browser hierarchy by name.
   * 
   * @param name Name of the BrowserView
   * @return Returns the BrowserView.
   */
  public BrowserView findBrowserView(String name) {
    // These target names, matched ignoring case, never resolve to an existing view. Other names
    // are matched case-sensitively and the first view in creation order wins; views with a null
    // name never match.
    if (name == null || name.equalsIgnoreCase("_blank") || name.equalsIgnoreCase("_new")) {
      return null;
    }
    int len = BrowserView.browserViews.size();
    for (int i = 0; i < len; ++i) {
      BrowserView view = (BrowserView) BrowserView.browserViews.elementAt(i);
      if (name.equals(view.getName())) {
        return view;
      }
    }
    return null;
  }

  
  // ================================================================================
  
  private Vector            pluginFactories;
  
  /** Registers a factory for creating plugins
   *
   * @param factory the plugin factory to register
   * @see #unregisterPluginFactory
   */
  public void registerPluginFactory(PluginFactory factory) {
    if (factory == null)
      return;
    if (pluginFactories == null)
      pluginFactories = new Vector();

    // remove from the vector at first if exist
    PGUIUtilities.removeFromVector(pluginFactories, factory);

    pluginFactories.addElement(factory);
    this.fireBrowserEvent(factory, BrowserEvent.PLUGIN_FACTORY_REGISTERED, null);
  }
  
  /** Removes the registered  plugin factory
   * @param factory the factory to be removed
   * @see #registerPluginFactory
   */
  public void unregisterPluginFactory(PluginFactory factory) {
    if (factory == null)
      return;
    if (pluginFactories == null)
      return;

    synchronized (pluginFactories) {
      for (int i = pluginFactories.size() - 1; i >= 0; --i) {
        // Matched by identity, not equals(). At most one entry is removed, and the event is fired
        // only if the factory was found.
        if (pluginFactories.elementAt(i) == factory) {
          pluginFactories.removeElementAt(i);
          this.fireBrowserEvent(factory,
              BrowserEvent.PLUGIN_FACTORY_UNREGISTERED, null);
          return;
        }
      }
    }
  }

  /** Returns the list of all registered plugin factories
   * @return the list of all registered plugin factories
   */
  public PluginFactory[] getPluginFactories() {
    // This is null, not an empty array, when no factory was ever registered or after exit().
    PluginFactory [] factorys = null;
    if (pluginFactories != null) {
      factorys = new PluginFactory[pluginFactories.size()];
      pluginFactories.copyInto(factorys);
    }
    return factorys;
  }


  // ================================================================================

  public abstract ActionListener getBrowserActionListener();

  /*
   * Exits the application and disposes all BrowserViews and plugin factories.
   */
  public void exit() {
    
    // Fired first, while listeners, the error handler and the views are all still in place.
    fireBrowserEvent(this, BrowserEvent.APPLICATION_CLOSING, null);
   
      
    if (pluginFactories != null) {
      pluginFactories.removeAllElements();
      pluginFactories = null;
    }
    // disable the error handler
    errorhandler = null;

    // dispose all BrowserViews; disposing removes views from the list,
    // so walk it backwards
    for (int i = BrowserView.browserViews.size() - 1; i >= 0; --i) {
      // Disposing a view can remove more than one entry from the list (its children), so the index
      // is rechecked against the current size. The error handler is already cleared, so exceptions
      // raised by view listeners during disposal are printed.
      if (i < BrowserView.browserViews.size()) {
        ((BrowserView) BrowserView.browserViews.elementAt(i)).dispose();
      }
    }
    activeBrowserView = null;
    
    // Fired before removeAllListeners runs on this Browser's listener list.
    fireBrowserEvent(this, BrowserEvent.APPLICATION_CLOSED, null);

    // remove all BROWSER listeners
    if (listenerList != null) {
      listenerList.removeAllListeners();
    }

    // reset the visited tracker
    visitedTracker = null;
    
    // Clearing the singleton lets a later getInstance() create a new Browser, provided
    // enableNewInstance is still true.
    instance = null;
    visitedTracker = null;
  }
  
  /**
   * Converts the checked ClassNotFoundException into an Error so the lazy lookup can sit inside an
   * expression without a try block.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private MaskedListenerList listenerList = new MaskedListenerList();  
}
