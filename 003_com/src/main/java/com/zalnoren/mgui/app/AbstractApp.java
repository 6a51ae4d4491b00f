package com.zalnoren.mgui.app;

import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.EventQueue;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.AppEvent;
import com.zalnoren.mgui.event.EventListenerList;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.Hashtable;

/**
 * The <code>AbstractApp</code> class represents an application managed by 
 * {@link AppManager}. <br>
 * It represents a basic class to be extended by concrete applications.
 * <p>
 * The application keeps a title, an icon, a set of named values and a list 
 * of {@link PropertyChangeListener}s that are notified when a value changes.
 * Its life cycle is driven by the manager through the 
 * {@linkplain #start(String[]) start}, {@linkplain #pause() pause}, 
 * {@linkplain #resume() resume} and {@linkplain #stop() stop} methods.
 * 
 * @see AppManager
 * @see AppContainer
 * @see AppEvent
 * @see EventQueue
 * 
 */
public class AbstractApp {

    /**
     * The name of a library's task bar service component.
     */
    public static final String TASKBAR_COMPONENT = "TaskBar Component"; 
    
    /**
     * The name of a library's tray service component.
     */
    public static final String TRAY_COMPONENT = "Tray Component";

    /**
     * The name of a library's public actions component.
     */
    public static final String PUBLIC_ACTIONS = "Public Actions";


    // The title of the application.
    protected String title;
    // The icon of the application.
    protected Image  icon; 
    // The reference to the container.
    AppContainer appContainer;
    // The change listeners count.
    protected int changeListeners = 0;
    // The event listeners list object.
    protected EventListenerList listeners;
    // The application event queue object.
    EventQueue eventQueue;
    // The application manager this application belongs to.
    AppManager appManager;
    // Represents a context object this application is created upon.
    protected Object context;
    // The named property values of the application.
    Hashtable values;
    // The application ID.
    int appID = -1;
    // The initial state for the application.
    int state = AppEvent.STOPPED;

     // The class for property change listening operations.
    static Class propertyChangeListenerClass;
    
    
    /**
     * Creates a new <code>AbstractApp</code> instance.
     * 
     * @param context Represents a context object this application is created
     * upon.
     * @param appManager The application manager this application belongs to.
     */
    public AbstractApp(AppManager appManager, Object context) {
        // Neither argument is checked here. The manager is needed later by exit(), and both
        // references are cleared by stop().
        this.appManager = appManager;
        this.context = context;
    }

    /**
     * Gets the application manager this application managed by.
     * 
     * @return The application manager object.
     */
    protected AppManager getAppManager() {
        return appManager;
    }

    /**
     * Gets the title of the application.
     * 
     * @return String presentation of the application title or <code>null</code>
     * if no specified title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Changes the title of the application and of its frame, if there is one.
     * 
     * @param title New title of the application.
     */
    public void setTitle(String title) {
        String oldTitle = this.title;
        this.title = title;

        // update title of its frame
        if(appContainer != null) {
            // The frame is updated only when a container and frame already exist. Otherwise only
            // the field changes, and the AppFrame constructor reads it when the frame is built.
            AbstractWindow appFrame = appContainer.getAppFrame();
            if(appFrame != null) {
                appFrame.setTitle(title);
            }
        }
    }

    /**
     * Sets the icon for the application and its frame, if there is one.
     * 
     * @param icon Icon image of the application.
     */
    public void setIcon(Image icon) {
        this.icon = icon;

        // set icon to its GUI
        if(appContainer != null) {
            // As with the title, a frame created later picks this icon up in its constructor. A
            // null icon is stored and passed to an existing frame unchanged.
            AbstractWindow appFrame = appContainer.getAppFrame();
            if(appFrame != null) {
                appFrame.setIconImage(icon);
            }
        }
    }

    /**
     * Gets the icon for the application
     * 
     * @return The icon image or <code>null</code> if no specified icon.
     */
    public Image getIcon() {
        return icon;
    }

    /**
     * This method will be called from manager when application is started to 
     * invoke functionality realized in subclasses.
     * 
     * @param args The string arguments of the application.
     */
    protected void start(String[] args)  {
    }

    /**
     * Request for explicit exit of the application is sent to the manager. 
     */
    public void exit() {
        // This depends on appManager, which stop() sets to null, so exit() cannot be used once the
        // application has been stopped.
        appManager.stopApp(this);
    }

    /**
     * Invoked when the application is stopped by the manager. The default 
     * implementation closes the child windows of the application frame and 
     * releases the context and the manager references.
     * 
     * @return <code>0</code>.
     */
    protected int stop() {
        // Child windows are closed while the container is still reachable, before the references
        // below are dropped. Both null checks are needed because the container and frame may not
        // exist yet or may already be destroyed.
        if(appContainer != null) {
			AbstractWindow appFrame = appContainer.getAppFrame();
			if (appFrame != null) {
				appFrame.closeChildWindows();
			}
        }
        // From here on, getContext() and getAppManager() return null.
        context = null;
        appManager = null;
        return 0;
    }
    
    
    /**
     * Invoked when the application is paused. Applications can override this
     * method; the default implementation does nothing.
     * 
     * @return <code>0</code>.
     */
    protected int pause() {
        return 0;
    }
    
    /**
     * Invoked when the application is resumed. Applications can override this
     * method; the default implementation does nothing.
     * 
     * @return <code>0</code>.
     */
    protected int resume() {
        return 0;
    }

    /**
     * Notifies that the application state was changed. This method is only for 
     * notifying purposes and does not affect the life cycle changes.
     * 
     * @param oldState The old state of the application.
     * @param newState The new state of the application.
     */
    protected void stateChanged(int oldState, int newState) {
        //Use this method to notify application about changes in its state.
    }


    //inherits java doc
    public final AppContainer getAppContainer() {
        return appContainer;
    }


    /** 
     * Returns the state of the application.
     * 
     * @return The current state of the application.  
     */
    public final int getState() {
        return state;
    }


    /**
     * Gets the identifier of an application.
     * 
     * @return The application identifier.
     */
    public final int getID() {
        return appID;
    }


    //inherits java doc
    public final Object getValue(String propertyName) {
        // Returns null for an unknown name, for a removed name, and before the first putValue,
        // since the table is created lazily.
        return (values != null) ? values.get(propertyName) : null;
    }


    /**
     * This method can be used to store various properties of the application. 
     * The values can be retrieved through {@link #getValue(String)} method.
     * 
     * <strong>
     * Notice</strong>: A <code>null</code> value removes the property. In all
     * cases the registered listeners are notified of the change with the 
     * property name, the old value and the new value.
     * 
     * @param propertyName The name of the property.
     * @param value The value of the property.
     * 
     * @see #getValue(String)
     */
    public synchronized final void putValue(String propertyName, Object value) {
        // The table is created on first use with an initial capacity of 5.
        if(values == null) {
            values = new Hashtable(5);
        }
        // The old value is read before the change so listeners receive both values. It is null
        // when the property was not set.
        Object oldValue = values.get(propertyName);
        // A null value removes the entry, so a later getValue gives null, the same as for a name
        // never stored.
        if(value == null) {
            values.remove(propertyName);
        } else {
            values.put(propertyName, value);
        }
        // This fires even when the old and new values are equal, including removing a property
        // that was never set (null to null).
        firePropertyChange(propertyName, oldValue, value);
    }


    /**
     * Notifies all registered <code>{@link PropertyChangeListener}s</code> 
     * about the property change.
     * 
     * @param propertyName The name of the property.
     * @param oldValue The old value for this property.
     * @param newValue The new value for this property.
     */
    protected void firePropertyChange(String propertyName, Object oldValue,
                                      Object newValue) {
        // The counter guards the access to listeners, which stays null until the first listener is
        // added.
        if(changeListeners > 0) {
            Boolean.getBoolean("mgui.app.debug");

            // The list holds pairs: the class at even indexes and the listener after it. For a
            // length of 6, the loop visits 4, 2 and 0, so the last added listener is called first.
            Object[] ls = listeners.getListenerList();
            PropertyChangeEvent propertyChangeEvent = PropertyChangeEvent
                .getInstance(this, propertyName, oldValue, newValue);

            // The listeners get notified in the reversed order.
            for(int i = ls.length - 2; i >= 0; i -=2 ) {
                // Only pairs registered under PropertyChangeListener are called. The class is
                // resolved once and cached in the static field.
                if(ls[i] != null && ls[i] == ((propertyChangeListenerClass == null) ?
                    (propertyChangeListenerClass = loadClass("com.zalnoren.mgui.event.PropertyChangeListener")) :
                        propertyChangeListenerClass)) {
                    // A failing listener must not stop the rest from being notified. Its error is
                    // logged only when Env.DEBUG is set.
                    try {
                        ((PropertyChangeListener)ls[i + 1]).propertyChange(propertyChangeEvent);
                    } catch(Throwable e) {
                        if(Env.DEBUG) PGUIUtilities.log(1, "", e);
                    }
                }
            }
            // The event from getInstance is handed back only after every listener has run.
            PropertyChangeEvent.recycle(propertyChangeEvent);
        }
    }


    //inherits java doc
    public synchronized void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        // The list is created on the first registration.
        listeners = (listeners == null) ? new EventListenerList() : listeners;
        if(listeners.add((propertyChangeListenerClass == null) ? 
            (propertyChangeListenerClass = loadClass("com.zalnoren.mgui.event.PropertyChangeListener")) : 
                propertyChangeListenerClass, propertyChangeListener)) {
            // The counter moves only when add reports success, so it matches the pairs
            // firePropertyChange can find.
            changeListeners ++;
        }
    }

  
    //inherits java doc
    public synchronized void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        if(listeners != null) {
            if(listeners.remove((propertyChangeListenerClass == null) ?
               (propertyChangeListenerClass = loadClass("com.zalnoren.mgui.event.PropertyChangeListener")) :
                   propertyChangeListenerClass, propertyChangeListener)) {
                // The counter is decremented only when an entry was actually removed, so removing
                // an unknown listener leaves it unchanged.
                changeListeners -- ;
            }
        }
    }


    /**
     * Gets the event queue the application uses for internal events dispatch 
     * system.
     * 
     * @return The application event queue object.
     */
    public final EventQueue getEventQueue() {
        return eventQueue;
    }


    /**
     * Gets the context object this application is created upon.
     * 
     * @return The application context object.
     */
    protected Object getContext() {
        return context;
    }


    /**
     * Gets the string representation of this application object. It contains 
     * the application ID, title, state and hash code.
     * 
     * @return A String representation of the value of this object.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        // Before an ID or title is assigned, this yields "[-1][null]" followed by the state name
        // and the hash code.
        buff.append("[").append(getID()).append("]");
        buff.append("[").append(getTitle()).append("]");
        buff.append("[").append(AppEvent.getStateName(getState())).append("]");
        buff.append("[").append(hashCode()).append("]");
        return buff.toString();
    }


    /**
     * Loads the specified class.
     * 
     * @param className The name of the class to load.
     * @return An instance of a Class object.
     * 
     * @throws NoClassDefFoundError
     *          If the specified class is not found.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException ex) {
            // This turns the checked exception into an Error, so the class lookups inside the
            // listener methods need no throws clause.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
