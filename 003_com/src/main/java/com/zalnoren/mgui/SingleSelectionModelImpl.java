package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.EventListenerList;

/**
 * This class provides the single selection capabilities using a
 * specified model. It supports single selection, that is, only one
 * item can be selected at a time. The selected item is represented
 * using an 'index'; -1 means that no item is selected.
 */

public class SingleSelectionModelImpl implements SingleSelectionModel {
    
    /**
     * This property is initialized by fireStateChanged and reused
     * for all following notifications.
     */
    protected transient ChangeEvent changeEvent = null;
    protected EventListenerList listenerList = new EventListenerList();
    
    /**
     * Starts with no selection.
     */
    private int index = -1;
    
    /**
     * Returns the selected index.
     * 
     * @return an integer specifying the currently selected index - -1 for no selection.
     */
    
    public int getSelectedIndex() {
        return index;
    }
    
    /**
     * Sets the selected index.
     * 
     * @param index an integer specifying the index to be selected - -1 for no selection.
     */
    
    public void setSelectedIndex(int index) {
        // Selecting the current index again fires no event.
        if (this.index != index) {
            this.index = index;
            fireStateChanged();
        }
    }
    
    /**
     * Sets the selected index to -1, thus indicating that no element is selected.
     */
    
    public void clearSelection() {
        setSelectedIndex(-1);
    }
    
    /**
     * Returns true if the selection model currently has a selected element;
     * if no element is selected, <B>selectedIndex</B> is -1.
     * 
     * @return whether an index has been selected.	
     */
    
    public boolean isSelected() {
        boolean isSelected = false;
        if (getSelectedIndex() != -1)
            isSelected = true;
        return isSelected;
    }
    
    /**
     * Adds a ChangeListener to the model.
     * 
     * @param listener the ChangeListener to be added.
     */
    
    public void addChangeListener(ChangeListener listener) {
        // The listener class is resolved by name once and cached in a static field shared with
        // fireStateChanged. If it is missing, NoClassDefFoundError is thrown.
        listenerList.add(changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass, listener);
    }
    
    /**
     * Removes a ChangeListener from the model.
     * 
     * @param listener the ChangeListener to be removed.
     */
    
    public void removeChangeListener(ChangeListener listener) {
        listenerList.remove(changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass, listener);
    }
    
    /**
     * Called whenever the value of the selection changes.
     * It notifies all registered listeners of the change.
     */
    
    protected void fireStateChanged() {
        
        // One ChangeEvent is created on first use and passed to every later notification, so
        // listeners receive the same instance each time.
        changeEvent = (changeEvent == null) ? new ChangeEvent(this) : changeEvent;
        
        //Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        
        // Process the listeners last to first, notifying
        // those that are interested in this event.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // The list holds (class, listener) pairs, so i steps by 2 and the listener sits at i +
            // 1.
            if (listeners[i] == null)
                continue;
            if (listeners[i] == (changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass))
                try {
                ((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
            }
            catch (Throwable th) {
                // A listener's exception is swallowed, and logged only when Env.DEBUG is set, so
                // the remaining listeners are still notified.
                if (Env.DEBUG)
                    PGUIUtilities.log(1, "", th);
            }
        }
    }

    static Class changeListenerClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // Turns the checked exception into an error, so callers need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

} // End of class SingleSelectionModelImpl.
