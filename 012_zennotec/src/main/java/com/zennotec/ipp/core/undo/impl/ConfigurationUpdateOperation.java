package com.zennotec.ipp.core.undo.impl;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.impl.core.util.CoreUtils;

import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs an operation that changes the configuration of the passed-in IObject. On undo the
 * configuration and ipp properties captured before the first execution are restored and,
 * if requested, the GAs of the object are assigned again.
 *
 */
public class ConfigurationUpdateOperation extends AbstractOperation implements IDoManagerOperation {

    /**
     * Snapshot of the object's node, taken on the first execute only; every undo restores it.
     */
    private ConfigNode initialConfiguration; 
    private Properties ippProps;
    private Runnable operation;
    private IObject obj;
    private boolean assignGAsOnUndo;
    
    /**
     * Constructs a new ConfigurationUpdateOperation for the passed-in IObject. The IObject
     * passed in here cannot be of type {@link com.zennotec.ipp.core.objects.IObject.Type#PANEL IObject.Type.PANEL} as an
     * exception will be thrown.
     * 
     * @param obj       IObject
     * @param operation Runnable
     * @param assignGAsOnUndo boolean if GAs should be assigned on an undo operation.
     */
    public ConfigurationUpdateOperation(IObject obj, Runnable operation, boolean assignGAsOnUndo) {
        // obj.getName() runs before the panel check, so a null obj fails here with a
        // NullPointerException.
        super(Messages.getString("ConfigurationUpdateOperation.label")+" "+obj.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        if (obj.getType() == IObject.Type.PANEL) {
            throw new IllegalArgumentException(Messages.getString("ConfigurationUpdateOperation.panelsNotSupported"));
        }
        this.operation = operation;
        this.obj = obj;
        this.assignGAsOnUndo = assignGAsOnUndo;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // The snapshot is taken only once, so each undo returns to the state before the first run.
        // Redo reruns the operation without taking a new snapshot.
        if (initialConfiguration == null) {
            initialConfiguration = new ConfigNode();
            copy(obj.getNode(), initialConfiguration);
            // The Properties are cloned, so later changes to the object's own Properties do not
            // alter the snapshot. A null value stays null.
            ippProps =
                obj.getIppProperties() == null ? null : (Properties)obj.getIppProperties().clone();
        }
        operation.run();
        return Status.OK_STATUS;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        operation.run();
        return Status.OK_STATUS;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // delete the currently applied config node
        obj.getNode().clearAll();
        
        // replace it with the original snapshot
        copy(initialConfiguration, obj.getNode());

        // restore the ipp properties
        Properties currentIpp = obj.getIppProperties();
        // If the object has no Properties at undo time, nothing is restored. If the snapshot was
        // null, the current Properties are cleared and left empty.
        if (currentIpp != null) {
            currentIpp.clear();
            if (ippProps != null) {
                for (Object key : ippProps.keySet()) {
                    currentIpp.put(key, ippProps.get(key));
                }
            }
        }
        
        // re-assign the GAs of the restored configuration if requested
        if (assignGAsOnUndo) {
            // This runs after the node is restored, so the walk sees the restored configuration.
            CoreUtils.walkGAs(obj, CoreUtils.GAWalk.ASSIGN, obj.getNode());
        }

        return Status.OK_STATUS;
    }
    
    /* (non-Javadoc)
     * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
     */
    public IObject getChangedIObject() {
        return obj;
    }

    /* (non-Javadoc)
     * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getRemovedIObjects()
     */
    public List<IObject> getRemovedIObjects() {
        return null;
    }
    
    /**
     * Copy the supplied ConfigNode tree to a new tree.
     *  
     * @param src   ConfigNode
     * @param dst   ConfigNode
     */
    private void copy(ConfigNode src, ConfigNode dst) {
        // copy the parent information
        dst.setName(src.getName());
        // Nothing in dst is cleared here, so the target must already be empty. undo clears it
        // first.
        Enumeration<String> sourceProps = src.propertyKeys();
        if (sourceProps != null) {
            while (sourceProps.hasMoreElements()) {
                String key = sourceProps.nextElement();
                dst.setProperty(key, src.getProperty(key));
            }
        }
        
        // create the new child objects and copy their information as well as recursively
        // extending the children of the children (i.e. assign the dst values of the src children)
        int children = src.getChildrenCount();
        if (children > 0) {
            for (int i = 0; i < children; i++) {
                ConfigNode  srcChild = src.getChildAt(i);
                ConfigNode  dstChild = new ConfigNode();
                copy(srcChild, dstChild);
                dst.addChild(dstChild);
            }
        }
    }
    
}
