/*
 * Holds a button's state flags (armed, selected, pressed, enabled, shadowed, blocked) along with
 * its mnemonic, command string, action ID, group and owner. Each setter that changes a flag sends
 * a change event to the change listeners. A press cycle produces an action event: the model is
 * armed, then pressed, and setPressed(false) while it is still armed fires ACTION_PERFORMED.
 * Change and action listeners share one EventListenerList and are told apart by listener class,
 * cached in static fields.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.EventListenerList;

/**
 * Implements the <code>ButtonModel</code> interface used by all
 * <code>AbstractButton</code> objects.
 *
 */
public class ButtonModelImpl implements ButtonModel {
    protected boolean isArmed      = false;
    protected boolean isSelected   = false;
    protected boolean isPressed    = false;
    /**
     * Starts false so that the constructor's setEnabled(true) gets past its no-change check.
     */
    protected boolean isEnabled    = false;
    protected boolean isShadowed   = false;
    protected int     mnemonic     = 0;
    protected String  actionCommand= null;
    protected ButtonGroup group    = null;
    
    protected EventListenerList listenerList = new EventListenerList();
    /**
     * One event object is created on first use and reused for every later state change.
     */
    protected transient ChangeEvent changeEvent = null;
    
    protected AbstractButton owner = null;
    
    protected boolean isBlocked = false;
    
    protected int actionID = Integer.MIN_VALUE;
    
    public ButtonModelImpl() {
        // No listener can be registered yet, so the change event fired here reaches no one.
        setEnabled(true);
    }
    
    public void setActionCommand(String actionCommand) {
        this.actionCommand = actionCommand;
    }
    
    public void setArmed(boolean b) {
        // Arming is ignored while the model is blocked or disabled, or when the flag would not
        // change; only a real change fires.
        if (isBlocked() || !isEnabled() || (isArmed() == b)) {
            return;
        }
        
        isArmed = b;
        fireStateChanged();
    }
    
    public void setEnabled(boolean b) {
        if (isEnabled() == b) {
            return;
        }
        
        isEnabled = b;
        fireStateChanged();
    }
    
    public void setSelected(boolean b) {
        if (isSelected() == b) {
            return;
        }
        
        isSelected = b;
        fireStateChanged();
    }
    
    public void setPressed(boolean b) {
        if (isBlocked() || !isEnabled() || (isPressed() == b)) {
            return;
        }
        
        isPressed = b;
        fireStateChanged();
        
        // Release while armed is a click. Example: setArmed(true), setPressed(true),
        // setPressed(false) fires two change events and then one action event. If setArmed(false)
        // comes before the release, no action event is fired. The event carries the action command
        // and action ID, with 0 as its last argument.
        if (!isPressed() && isArmed()) {
            fireActionPerformed(
                new ActionEvent(
                    this, ActionEvent.ACTION_PERFORMED, getActionCommand(),
                    getActionID(), 0
                )
            );
        }
    }
    
    public void setShadowed(boolean shadow) {
        if (isShadowed() == shadow) {
            return;
        }
        
        isShadowed = shadow;
        fireStateChanged();
    }    
    
    public void setGroup(ButtonGroup group) {
        this.group = group;
    }
    
    public void setOwner(AbstractButton owner) {
        this.owner = owner;
    }    
    
    public void setMnemonic(int key) {
        // Fires even when the key is unchanged.
        mnemonic = key;
        fireStateChanged();
    }
    
    public String getActionCommand() {
        return actionCommand;
    }    
    
    public int getMnemonic() {
        return mnemonic;
    }
    
    public AbstractButton getOwner() {
        return owner;
    }     
    
    public boolean isArmed() {
        return isArmed;
    }
    
    public boolean isSelected() {
        return isSelected;
    }
    
    public boolean isEnabled() {
        return isEnabled;
    }
    
    public boolean isPressed() {
        return isPressed;
    }
    
    public boolean isShadowed() {
        return isShadowed;
    }    
    
    public void addActionListener(ActionListener l) {
        listenerList.add(actionListenerClass == null ? 
                (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener")) : 
                    actionListenerClass, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(actionListenerClass == null ? 
                (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener")) : 
                    actionListenerClass, l);
    }
    
    protected void fireActionPerformed(ActionEvent e) {
        Object[] listeners = listenerList.getListenerList();

        // Pairs of class and listener are walked from the end, so the newest listener is called
        // first; only entries whose class matches ActionListener are called.
        for (int i = listeners.length - 2 ; i >= 0 ; i -= 2) {
            if (listeners[i] != null && listeners[i] == 
                (actionListenerClass == null ? 
                    (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener")) : 
                        actionListenerClass)) {
                // A failing listener is caught so that the others still run; it is logged only
                // when Env.DEBUG is set.
                try {
                    ((ActionListener)listeners[i+1]).actionPerformed(e);
                } catch (Throwable ex) {
                    if (Env.DEBUG) {
                        PGUIUtilities.log(1, 
                                 "", ex);
                    }
                }
            }
        }
    }    
    
    public void addChangeListener(ChangeListener l) {
        listenerList.add(changeListenerClass == null ? 
                (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : 
                    changeListenerClass, l);
    }
    
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(changeListenerClass == null ? 
                (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : 
                    changeListenerClass, l);
    }
    
    protected void fireStateChanged() {
        // Every change listener gets this same shared event instance.
        changeEvent = changeEvent == null ? new ChangeEvent(this) : changeEvent;
        
        Object[] listeners = this.listenerList.getListenerList();

        for (int i = listeners.length - 2 ; i >= 0 ; i -= 2) {
            if (listeners[i] != null && listeners[i] == 
                (changeListenerClass == null ? 
                    (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : 
                        changeListenerClass)) {
                try {
                    ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
                } catch (Throwable ex) {
                    if (Env.DEBUG) {
                        PGUIUtilities.log(1, 
                                 "", ex);
                    }
                }
            }
        }
    }
    
    static Class actionListenerClass;
    static Class changeListenerClass;

    public void setBlocked(boolean mode) {
        // Sets the flag without firing, and it only gates setArmed and setPressed; enabling and
        // selection still work while blocked.
        isBlocked = mode;
    }

    public boolean isBlocked() {
        return isBlocked;
    }
    
    public int getActionID() {
        return actionID;
    }

    public void setActionID(int id) {
        actionID = id;
    }
    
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
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }    
    
}
