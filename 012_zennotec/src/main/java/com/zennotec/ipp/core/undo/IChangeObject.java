package com.zennotec.ipp.core.undo;

import java.util.Vector;

/**
 * Provides an abstract mechanism for handling undo and redo operations in the interface.
 * Whenever a change occurs the appropriate implementation of <code>IChangeObject</code> should
 * be created and added to the <code>UndoManager</code>. 
 * 
 */
public interface IChangeObject {
    
    /** The object has been added */
    static final int ADD = 1;
    
    /** The object has had an undo applied */
    static final int UNDO = 2;
    
    /** The object has had a redo applied */
    static final int REDO = 3;
    
    /**
     * Return a translated name of the type of object that the change has affected.
     * An example might be "delete".
     * @return the translated name
     */
    String getName();
    
    /**
     * Apply the change represented by this object.
     */
    void apply();
    
    /**
     * Undo the change represented by this object.
     */
    void undo();
    
    /**
     * Return a Vector of IObject resources that are affected by this change.
     * @return the affected resources
     */
    Vector<?> getAffectedResources();

}
