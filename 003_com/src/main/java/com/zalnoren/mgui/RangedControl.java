package com.zalnoren.mgui;

import com.zalnoren.mgui.event.PropertyChangeListener;

/**
 * This interface declares common property related methods that allow accessing and 
 * notifying of changes of a given (typically user interface) control element value, 
 * defined by an integer interval [ minimum, maximum ].
 */

public interface RangedControl extends PGUIConstants {
    
    public int getMinimum();
    public void setMinimum(int minimum);
    
    public int getMaximum();
    public void setMaximum(int maximum);

    public int getValue();
    public void setValue(int value);
    
    /**
     * Listeners added here are the ones told of changes to minimum, maximum and value.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);
    public void removePropertyChangeListener(PropertyChangeListener listener);
}
