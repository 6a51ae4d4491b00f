package com.zennotec.ipp.core.undo;

/**
 * Entry point for registering changes and change listeners. Both operations currently do nothing.
 *
 */
public class UndoManager {

    /**
     * Registers a change with the manager. Currently a no-op.
     *
     * @param change
     */
    public void registerChange(IChangeObject change) {
    }

    /**
     * Registers a change listener with the manager. Currently a no-op.
     *
     * @param l IChangeListener
     */
    public void registerChangeListener(IChangeListener l) {
    }
}
