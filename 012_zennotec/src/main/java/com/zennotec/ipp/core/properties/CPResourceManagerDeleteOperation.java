package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * This class implements an undo/redo operation for deleting the properties associated with a py-plugger or panel.
 */
public class CPResourceManagerDeleteOperation extends AbstractOperation implements IDoManagerOperation {
    private IObject object;
    private Object removedObject;
    private boolean isTypePanel;
    /**
     * These are the live maps passed in by the caller. Delete and undo change them in place.
     */
    private Map<Integer, UTF8Properties> map;
    private Map<IPanel, CPResourceManager> managers;

    /**
     * Constructor
     * 
     * @param label the name of the object properties being deleted
     * @param object the object having its props deleted
     * @param map the map of current properties
     * @param managers the map of current managers
     */
    public CPResourceManagerDeleteOperation(String label, IObject object, Map<Integer, UTF8Properties> map,
            Map<IPanel, CPResourceManager> managers) {
        super(label);
        addContext(DoManager.getDefaultContext());
        this.object = object;
        this.isTypePanel = object.getType() == IObject.Type.PANEL;
        this.map = map;
        this.managers = managers;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
     * org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // The removed entry is kept for undo. Null means nothing was registered, and that is
        // reported as a cancel.
        this.removedObject = internalDelete(object);
        if (removedObject == null) return Status.CANCEL_STATUS;
        return Status.OK_STATUS;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor,
     * org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // The field is left as it is. After undo has put back removedObject, redo removes that
        // same object again.
        Object removedObject = internalDelete(object);
        if (removedObject == null) return Status.CANCEL_STATUS;
        return Status.OK_STATUS;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor,
     * org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

        // The type captured at construction decides which map is restored, matching the choice
        // made by internalDelete.
        if (isTypePanel == true) {
            managers.put((IPanel) object, (CPResourceManager) removedObject);
        }
        else {
            map.put(object.getIppInstanceId(), (UTF8Properties) removedObject);
        }
        // A repaint is requested so that views show the restored properties.
        IObjectEventDispatcher.fireEvent(new IObjectEvent(object.getParent(), object,
                IObjectEvent.Type.CF_REPAINT_REQUEST, -1), object.getListeners());
        return Status.OK_STATUS;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
     */
    public IObject getChangedIObject() {
        // The object is reported as changed so the undo manager can refresh it.
        return object;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getRemovedIObjects()
     */
    public List<IObject> getRemovedIObjects() {
        return null;
    }

    /**
     * Does the actual removal
     * 
     * @param object the IObject whose property set should be removed
     */
    private Object internalDelete(IObject object) {
        // Panel managers are keyed by the panel, properties by the instance ID
        return object.getType() == IObject.Type.PANEL ? managers.remove(object) : map.remove(object.getIppInstanceId());
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append('[');
        sb.append(object.getNode().getName());
        sb.append(']').append('[');
        sb.append(ObjectUtil.getPath(object, '/'));
        sb.append(']').append('[');
        sb.append("CPResourceManager delete"); //$NON-NLS-1$
        sb.append(']');

        return sb.toString();
    }
}
