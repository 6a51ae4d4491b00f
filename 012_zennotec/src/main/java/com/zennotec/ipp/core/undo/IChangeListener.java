package com.zennotec.ipp.core.undo;

/**
 * This interface allows the "viewing" parts of the UI to be updated as changes occur.
 *
 */
public interface IChangeListener {
    
    /**
     * Called when a change occurs.
     * @param type one of {@link IChangeObject#ADD}, {@link IChangeObject#UNDO} or {@link IChangeObject#REDO}
     * @param obj the change concerned
     */
    void changeOccured(int type, IChangeObject obj);
    
}
