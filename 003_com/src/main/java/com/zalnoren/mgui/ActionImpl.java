/*
 * Keeps an action's text, icons, ID, key stroke, visibility and enabled flag as entries in one
 * key/value table and notifies two kinds of listeners. Every setter goes through putValue, which
 * writes or removes the entry and then fires a property-change event to the property-change
 * listeners. perform and actionPerformed both fire a new action event to the action listeners.
 * Both kinds of listener share one EventListenerList, told apart by their listener class. Two
 * counters let each fire method return at once when no listener of its kind is registered.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.EventListenerList;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.Hashtable;

public class ActionImpl implements Action {
    
    /**
     * Holds every property under its "Action." key; a key that is missing reads back as null, and
     * the typed getters turn that into false or Integer.MIN_VALUE.
     */
    protected Hashtable values = new Hashtable(12);
    
    /**
     * Raised or lowered only when the shared list reports that an add or remove succeeded, so
     * firePropertyChange can skip building an event while it is zero.
     */
    protected int changeListeners = 0;
    
    /**
     * Action-listener counterpart of changeListeners, checked by fireActionPerformed before it
     * builds an event.
     */
    protected int actionListeners = 0;
    
    protected EventListenerList listeners = new EventListenerList();
    
    /**
     * Integer.MIN_VALUE stands for "no ID"; getActionID returns the same value when the ID entry
     * is absent, so the two cases cannot be told apart.
     */
    public ActionImpl() {
        this(null, null, Integer.MIN_VALUE);
    }

    public ActionImpl(String text) {
        this(text, null, Integer.MIN_VALUE);
    }
    
    public ActionImpl(String text, Image icon) {
        this(text, icon, Integer.MIN_VALUE);
    }    
    
    public ActionImpl(String text, Image icon, int actionID) {
        this(text, icon, null, null, null, actionID);
    }
    
    /**
     * Null arguments are simply not stored, so their getters return null. The ID, visible and
     * enabled entries are always written, so a new action starts visible and enabled. Writing
     * straight into the table fires no events, since no listener can be registered yet.
     */
    public ActionImpl(String text, Image icon, Image disabledIcon, 
                      Image smallIcon, Image disabledSmallIcon,
                      int actionID) {
        if (text != null) {
            values.put("Action.text", text);
        }
        
        if (icon != null) {
            values.put("Action.icon", icon);
        }
        
        if (disabledIcon != null) {
            values.put("Action.disabledIcon", 
                    disabledIcon);
        }
        
        if (smallIcon != null) {
            values.put("Action.smallIcon", 
                    smallIcon);
        }
        
        if (disabledSmallIcon != null) {
            values.put("Action.disabledSmallIcon", 
                    disabledSmallIcon);
        }        
        
        values.put("Action.id", new Integer(actionID));
        
        values.put("Action.visible", Boolean.TRUE);

        values.put("Action.enabled", Boolean.TRUE);
    }
    
    /**
     * The argument is null because fireActionPerformed ignores it and builds its own event from
     * the current text and ID.
     */
    public void perform() {
        fireActionPerformed(null);
    }


    /**
     * Lets this action listen to another source and re-fire to its own listeners; the incoming
     * event is discarded.
     */
    public void actionPerformed(ActionEvent e) {
        fireActionPerformed(null);
    }

    public KeyStroke getKeyStroke() {
        return (KeyStroke) getValue("Action.keyStroke");
    }

    public void setKeyStroke(KeyStroke keyStroke) {
        putValue("Action.keyStroke", keyStroke);
    }
    
    public boolean isVisible() {
        Boolean visible = (Boolean) getValue("Action.visible");
        
        // A missing entry, for example after dispose, reads as not visible.
        return visible == null ? false : visible.booleanValue();
    }
    
    public void setVisible(boolean visible) {
        putValue("Action.visible", 
                 visible ? Boolean.TRUE : Boolean.FALSE);
    }

    public String getText() {
        return (String) getValue("Action.text");
    }

    public void setText(String text) {
        putValue("Action.text", text);
    }

    public Image getIcon() {
        return (Image) getValue("Action.icon");
    }

    public void setIcon(Image icon) {
        putValue("Action.icon", icon);
    }
    
    public Object getValue(String key) {
        return key == null ? null : values.get(key);
    }

    /**
     * A null value removes the key instead of storing null, and the returned old value comes from
     * that put or remove. The change event is fired even when old and new are equal, so listeners
     * may get repeated notices. Example: setVisible(true) on a new action fires with old TRUE and
     * new TRUE.
     */
    public Object putValue(String key, Object value) {
        Object ret = value != null ? values.put(key, value) : values.remove(key);
        
        firePropertyChange(key, ret, value);
        
        return ret;
    }
    
    public boolean isEnabled() {
        Boolean enabled = (Boolean) getValue("Action.enabled");
        
        return enabled == null ? false : enabled.booleanValue();
    }

    /**
     * The user data is ignored; the answer is the plain enabled flag.
     */
    public boolean isEnabled(Object userActionData) {
        return isEnabled();
    }

    public void setEnabled(boolean enabled) {
        putValue("Action.enabled", 
                enabled ? Boolean.TRUE : Boolean.FALSE);
    }
    
    public int getActionID() {
        Integer id = (Integer) getValue("Action.id");
        // For an Integer, hashCode is its int value, so this unwraps the stored ID. An ID of 7
        // returns 7, and an absent entry returns Integer.MIN_VALUE.
        return id == null ? Integer.MIN_VALUE : id.hashCode();
    }
    
    public void setActionID(int actionID) {
        putValue("Action.id", 
                new Integer(actionID));
    }
    
    protected void firePropertyChange(String propertyName, Object oldValue, 
                                      Object newValue) {
        if (changeListeners > 0) {
            Object[] listenerList = listeners.getListenerList();
            PropertyChangeEvent event = PropertyChangeEvent.getInstance(this, propertyName,
                    oldValue, newValue);
            
            // The list holds pairs of class then listener, so stepping back by two from length
            // minus two visits each pair from the most recently added. Identity comparison with
            // the cached class picks out only property-change listeners.
            for (int i = listenerList.length - 2 ; i >= 0 ; i -= 2) {
                if (listenerList[i] != null 
                        && listenerList[i] == 
                            (propertyChangeListenerClass == null ? 
                             (propertyChangeListenerClass = classForName("com.zalnoren.mgui.event.PropertyChangeListener")) : 
                             propertyChangeListenerClass)) {
                    // A throwing listener is caught so that the rest still get the event; it is
                    // logged only when Env.DEBUG is set.
                    try {
                        ((PropertyChangeListener)listenerList[i+1]).propertyChange(event);
                    } catch (Throwable ex) {
                        if (Env.DEBUG) {
                            PGUIUtilities.log(1, 
                                    "", ex);
                        }                        
                    }
                }
            }
            
            // The event from getInstance goes to recycle only after every listener has run.
            PropertyChangeEvent.recycle(event);
        }
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // The listener class is resolved and cached on first use; changeListeners is counted only
        // if the list reports that the add took effect.
        if (listeners.add(propertyChangeListenerClass == null ? 
                          (propertyChangeListenerClass = 
                           classForName("com.zalnoren.mgui.event.PropertyChangeListener")) : 
                           propertyChangeListenerClass, listener)) {
            ++changeListeners;
        }
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listeners.remove(propertyChangeListenerClass == null ? 
                          (propertyChangeListenerClass = 
                           classForName("com.zalnoren.mgui.event.PropertyChangeListener")) : 
                           propertyChangeListenerClass, listener)) {
            --changeListeners;
        }
    }    
    
    protected void fireActionPerformed(ActionEvent event) {
        if (actionListeners > 0) {
            Object[] listenerList = listeners.getListenerList();
            // The caller's event is not used: a fresh ACTION_PERFORMED event carries the current
            // text as its command and the current action ID, with 0 as the last argument.
            // Listeners are then visited newest first, as in firePropertyChange.
            ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                    (String) getValue("Action.text"),
                    getActionID(), 0);
            
            for (int i = listenerList.length - 2 ; i >= 0 ; i -= 2) {
                if (listenerList[i] != null 
                        && listenerList[i] == 
                            (actionListenerClass == null ? 
                             (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener")) : 
                             actionListenerClass)) {
                    try {
                        ((ActionListener)listenerList[i+1]).actionPerformed(e);
                    } catch (Throwable ex) {
                        if (Env.DEBUG) {
                            PGUIUtilities.log(1, 
                                    "", ex);
                        }                        
                    }
                }
            }
        }
    }
    
    public void addActionListener(ActionListener listener) {
        if (listeners.add(actionListenerClass == null ? 
                (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener")) : 
                 actionListenerClass, listener)) {
            ++actionListeners;
        }
    }
    
    public void removeActionListener(ActionListener listener) {
        if (listeners.remove(actionListenerClass == null ? 
                (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener")) : 
                 actionListenerClass, listener)) {
            --actionListeners;
        }
    }    
    
    public String toString() {
        // Gives, for example, "com.zalnoren.mgui.ActionImpl[Text: Open, icon: null, action ID:
        // -2147483648]" for an action with only text set.
        return new StringBuffer(getClass().getName()).append("[Text: ")
        .append(getText())
        .append(", icon: ")
        .append(getIcon())
        .append(", action ID: ")
        .append(String.valueOf(getActionID())).append(']').toString();
    }   
    
    /**
     * Clears the table directly, so no change events are sent. Afterwards isVisible and isEnabled
     * return false and getActionID returns Integer.MIN_VALUE. Both counters are zeroed to match
     * the emptied listener list.
     */
    public void dispose() {
        values.clear();
        listeners.removeAllListeners();
        changeListeners = 0;
        actionListeners = 0;
    }
    
    /**
     * Shared by all instances and filled by classForName the first time any listener method needs
     * it; the fire loops compare list entries to it by identity.
     */
    static Class propertyChangeListenerClass;
    
    static Class actionListenerClass;
    
    /*
     * Retrieves a <code>Class</code> for a specified name of a class.
     * 
     * @param className the name of the class.
     * 
     * @return a <code>Class</code> object that represents the class with
     *      the specified name.
     * 
     * @exception NoClassDefFoundError if the class cannot be located.
     * 
     */
    static Class classForName(String className) {
        try {
            // Turning the checked ClassNotFoundException into an Error lets this be called inside
            // the conditional expressions without a throws clause.
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
