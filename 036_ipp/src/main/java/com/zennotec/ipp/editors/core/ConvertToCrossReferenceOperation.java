package com.zennotec.ipp.editors.core;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * This operation will do a quick laid back conversion to cross reference operation. This is for pages
 * and scenes to be cross referenced.
 */
public class ConvertToCrossReferenceOperation extends AbstractOperation implements IDoManagerOperation
{

    /**
     * The object whose cross reference flag this operation sets and clears. It is fixed at
     * construction and shared by redo and undo.
     */
    private IObject obj;

    /**
     * Create an operation that converts an object to a cross reference
     * 
     * @param obj :
     *            the object to convert
     */
    public ConvertToCrossReferenceOperation(IObject obj)
    {
        super(Messages.getString("editors.common.convertToCrossReference"));
        // Adding the default context puts this operation in the same undo history as the other
        // DoManager operations.
        addContext(DoManager.getDefaultContext());
        this.obj = obj;
    }

    /**
     * List the IObjects removed
     */
    public List<IObject> getRemovedIObjects()
    {
        // Callers get null rather than an empty list.
        return null;
    }

    /**
     * The IObject changed
     */
    public IObject getChangedIObject()
    {
        return null;
    }

    /**
     * this method needs no implementation.
     */
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        // The conversion is done only in redo, so executing this operation leaves the object
        // unchanged.
        return Status.OK_STATUS;
    }

    /**
     * this op's redo method is to convert to cross ref
     */
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        try
        {
            // The flag is set before the repaint event fires, so listeners see the object already
            // converted.
            obj.setCrossReference(true);
            IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(), obj,
                    IObjectEvent.Type.CF_REPAINT_REQUEST, -1), obj.getListeners());
        }
        catch (Throwable th)
        {
            LogUtil.logError(this.getClass(), "redo() " + this, th);
            // Any failure is logged and reported as a cancel status rather than thrown. If the
            // event fails after the flag is set, the flag stays set.
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }

    /**
     * this op's undo method is to remove the cross ref flag
     */
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        try
        {
            obj.setCrossReference(false);
            IObjectEventDispatcher.fireEvent(new IObjectEvent(obj.getParent(), obj,
                    IObjectEvent.Type.CF_REPAINT_REQUEST, -1), obj.getListeners());
        }
        catch (Throwable th)
        {
            LogUtil.logError(this.getClass(), "undo() " + this, th);
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }

    @Override
    public String toString()
    {
        return "[convert to cross reference]";
    }

}
