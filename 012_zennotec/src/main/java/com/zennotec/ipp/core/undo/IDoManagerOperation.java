package com.zennotec.ipp.core.undo;

import com.zennotec.ipp.core.objects.IObject;

import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * A specific type of IUndoableOperation that the DoManager requires.
 * 
 */
public interface IDoManagerOperation extends IUndoableOperation {
    
    /**
     * Gets the IObject object created or updated by this operation, if
     * one has been created, or updated.
     *
     * @return The object, null otherwise
     */
    IObject getChangedIObject();
    
    /**
     * Gets a list of IObject instances that have been deleted by this operation
     * if there have been any as a result.
     * @return The list, null otherwise.
     */
    List<IObject> getRemovedIObjects();

}
