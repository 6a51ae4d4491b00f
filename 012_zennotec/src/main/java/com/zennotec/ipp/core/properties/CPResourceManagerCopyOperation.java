/*
 * Copies the resource property sets that CPResourceManager keeps per object, from a source to a
 * destination, as an undoable operation on the default undo context. When both objects are panels,
 * it replaces the destination panel's resource directory and its map of panel configurations.
 * Otherwise it replaces the destination's entry in the shared CPResourceManager.map. Each
 * constructor snapshots the destination's state, and undo restores that snapshot. Execute and redo
 * run the same copy, by object when a source object was given and by instance ID otherwise. In the
 * copy-from context, undo also rewrites the stored properties the copy overwrote and restores the
 * destination's used resources.
 */
package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.project.ConverterUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * This class implements an undo/redo operation for copying CP resource properties
 */
public class CPResourceManagerCopyOperation extends AbstractOperation implements IDoManagerOperation {
    private IObject source;
    private Integer sourceId;
    private IObject dest;
    private Integer destId;
    private boolean isPanelCopy = false;
    private UTF8Properties srcProps;
    private UTF8Properties targetProps;
    /**
     * A new map over the same UTF8Properties values as the live one, so later puts and removes on
     * the live map don't change it. Undo clones each value back, so the snapshot is never handed
     * to the live map itself.
     */
    private Map<String, UTF8Properties> initialDestPanelConfigurations;
    private boolean isCopyFrom = false;
    /**
     * Stored properties that the copy replaced on the destination, kept only in the copy-from
     * context; copyFromUndo writes them back.
     */
    private List<UTF8Properties> overwritten;
    /**
     * Used resources of the destination as they were when the operation was built; undo puts them
     * back only in the copy-from context.
     */
    private List<ResourceEntry> usedResources;
    /**
     * Last exception from execute or redo, shown by toString.
     */
    private Exception exception = null;
    /**
     * Constructor
     * 
     * @param label A string used to present the operation to the user.
     * @param source the object to copy from when the copy should be based on objects and not IDs
     * @param dest the object to copy to when the copy should be based on objects and not IDs
     */
    public CPResourceManagerCopyOperation(String label, IObject source, IObject dest) {
        super(label);
        addContext(DoManager.getDefaultContext());
        this.source = source;
        this.dest = dest;
        // The copy context is read once, here, so it decides both what copyProperties keeps and
        // whether undo calls copyFromUndo, even if the context changes later.
        this.isCopyFrom = CPResourceManager.getCopyOperationContext() == CPResourceManager.CopyOperationContext.COPY_FROM;
        // Panel handling applies only when both objects are panels; a panel copied onto a
        // non-panel takes the map path.
        this.isPanelCopy = source.getType() == IObject.Type.PANEL && dest.getType() == IObject.Type.PANEL;

        if (this.isPanelCopy) {
            // We need to save the initial panel resource configurations
            CPResourceManager destManager = CPResourceManager.getInstance((IPanel) dest);
            // Only the panel snapshot is taken; srcProps and targetProps stay null on this path,
            // and copyPanel does not use them.
            initialDestPanelConfigurations = new HashMap<String, UTF8Properties>(destManager.panelConfigurations);
        }
        else {
            source.getName();
            // The source properties are captured at construction, so execute and every redo copy
            // this same instance, not whatever the map holds at that later time.
            srcProps = CPResourceManager.map.get(source.getIppInstanceId());
            // A null here means the destination had no entry, so undo removes its key instead of
            // putting a value back.
            targetProps = CPResourceManager.map.get(dest.getIppInstanceId());
        }
        // initial used resource for the destination.
        usedResources = CPResourceManager.getUsedResources(dest.getIppInstanceId());
    }

    /**
     * Constructor
     * 
     * @param label A string used to present the operation to the user.
     * @param sourceId The ID of the source object to copy
     * @param dest the object to copy to when the copy should be based on objects and not IDs
     */
    public CPResourceManagerCopyOperation(String label, Integer sourceId, IObject dest) {
        // Leaves source null, which sends execute, redo and undo down the by-ID branches; dest is
        // still kept for the DAO lookup and for undo.
        super(label);
        addContext(DoManager.getDefaultContext());
        this.sourceId = sourceId;
        this.destId = dest.getIppInstanceId();
        this.isCopyFrom = CPResourceManager.getCopyOperationContext() == CPResourceManager.CopyOperationContext.COPY_FROM;

        this.dest = dest;
        srcProps = CPResourceManager.map.get(sourceId);
        targetProps = CPResourceManager.map.get(destId);

        usedResources = CPResourceManager.getUsedResources(this.destId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
     * org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // Any exception turns into CANCEL_STATUS after it is logged and recorded, so it never
        // reaches the caller as an ExecutionException.
        try {
            if (source != null) {
                internalCopy(source, dest);
            }
            else {
                internalCopyById();
            }
        }
        catch (Exception th) {
            exception = th;
            Activator.log(IStatus.ERROR, "Failed to copy properties for: " + source, th);
            return Status.CANCEL_STATUS;
        }

        return Status.OK_STATUS;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor,
     * org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // Redo repeats the full copy, using the srcProps captured at construction.
        try {
            if (source != null) {
                internalCopy(source, dest);
            }
            else {
                internalCopyById();
            }
        }
        catch (Exception th) {
            exception = th;
            Activator.log(IStatus.ERROR, "Failed to redo copy properties for: " + source, th);
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor,
     * org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

        if (source != null) {
            if (isPanelCopy) {
                // The live configuration map is emptied first, so keys added by the copy do not
                // survive undo.
                CPResourceManager destManager = CPResourceManager.getInstance((IPanel) dest);
                // removing the current.
                destManager.panelConfigurations.clear();
                for (String key : initialDestPanelConfigurations.keySet()) {
                    destManager.panelConfigurations.put(key, (UTF8Properties) initialDestPanelConfigurations.get(key)
                            .clone());
                }
            }
            else {
                // Restores the map entry captured in the constructor, by removing the key or
                // putting back the old instance.
                if (targetProps == null) {
                    CPResourceManager.map.remove(dest.getIppInstanceId());
                }
                else {
                    CPResourceManager.map.put(dest.getIppInstanceId(), targetProps);
                }
            }
        }
        else {
            if (targetProps == null) {
                CPResourceManager.map.remove(dest.getIppInstanceId());
            }
            else {
                CPResourceManager.map.put(dest.getIppInstanceId(), targetProps);
            }
        }
        // In the copy-from context, the DAO store for the destination is reset and its used
        // resources are rolled back too.
        if (isCopyFrom) {
            copyFromUndo(this.dest);
            CPResourceManager.setUsedResources(this.dest.getIppInstanceId(), usedResources);
        }

        return Status.OK_STATUS;

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
     */
    public IObject getChangedIObject() {
        return null;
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
     * Does the actual copy action
     * 
     * @param source the object to copy
     * @param dest the object to copy to
     */
    private void internalCopy(IObject source, IObject dest) {
        // Unwrap objects
        source = source instanceof IWrapper ? ((IWrapper) source).getRealObject() : source;
        // Unwrapping before the identity check means a wrapper and the object it wraps count as
        // the same object and are rejected.
        dest = dest instanceof IWrapper ? ((IWrapper) dest).getRealObject() : dest;

        if (source == dest) throw new IllegalArgumentException(Messages.getString("CPResourceManagerCopyOp.sameDestination")); //$NON-NLS-1$

        if (source.getType() == IObject.Type.PANEL && dest.getType() == IObject.Type.PANEL) {
            copyPanel((IPanel) source, (IPanel) dest);
        }
        else {
            // Don't allow nameless objects
            String srcCfg = source.getNode().getName();
            // Objects are matched by node name: if source is named "X" and dest "Y", or dest has
            // no name, the equals check fails and an exception is thrown.
            String dstCfg = dest.getNode().getName();

            if (srcCfg == null)
                throw new IllegalArgumentException(Messages.format("CPResourceManagerCopyOp.nullName", //$NON-NLS-1$
                        new String[] { "" + source })); //$NON-NLS-1$
            if (!srcCfg.equals(dstCfg))
                throw new IllegalArgumentException(Messages.format("CPResourceManagerCopyOp.configMatchs", //$NON-NLS-1$
                        new String[] { srcCfg, dstCfg }));

            copyProperties(source, dest);

            // If the source had no properties, the destination's entry is dropped, except during
            // wrapper creation, where any existing destination entry is kept.
            if (srcProps == null) {
                if (CPResourceManager.getCopyOperationContext() != CPResourceManager.CopyOperationContext.WRAPPER_CREATE) {
                    // Remove old properties
                    CPResourceManager.map.remove(dest.getIppInstanceId());
                }
            }
            else {
                // If the DAO has stored properties for the destination's node in the project's
                // default CP language, that instance is cleared and refilled from the source, so
                // it keeps its own identity. Otherwise the source is cloned and its objectId and
                // objectUid are pointed at the destination.
                UTF8Properties newDest = CPResourceManager.dao == null ? null : CPResourceManager.dao.loadProps(dest,
                        dest.getNode().getName(), Project.getActiveProject().getDefaultCPLanguage().toString());

                // Copy the properties
                if (newDest == null) {
                    newDest = (UTF8Properties) srcProps.clone();
                    newDest.objectId = dest.getInstanceID(null);
                    newDest.objectUid = dest.getIppInstanceId();
                }
                else {
                    newDest.clear();
                    CPResourceManager.merge(srcProps, newDest);
                }
                CPResourceManager.map.put(dest.getIppInstanceId(), newDest);
            }
        }
    }

    /**
     * Does the actual copy action based on the source and destination IDs
     */
    private void internalCopyById() {
        // Same scheme as internalCopy, keyed by destId; the source must have been captured into
        // srcProps at construction.
        copyProperties(sourceId, destId);
        if (srcProps == null) {
            if (CPResourceManager.getCopyOperationContext() != CPResourceManager.CopyOperationContext.WRAPPER_CREATE) {
                // Remove old properties
                CPResourceManager.map.remove(destId);
            }
        }
        else {
            UTF8Properties copy = CPResourceManager.dao == null ? null : CPResourceManager.dao.loadProps(dest,
                    dest.getNode().getName(), Project.getActiveProject().getDefaultCPLanguage().toString());

            if (copy == null) {
                // Copy the properties
                copy = (UTF8Properties) srcProps.clone();
                copy.objectUid = destId;
                copy.objectId = dest.getInstanceID(null);
            }
            else {
                copy.clear();
                CPResourceManager.merge(srcProps, copy);
            }
            CPResourceManager.map.put(destId, copy);
        }
    }

    /**
     * Copies the panel resources
     * 
     * @param source
     * @param dest
     */
    private void copyPanel(IPanel source, IPanel dest) {
        // Handle the resource files
        CPResourceManager sourceManager = CPResourceManager.getInstance(source);
        CPResourceManager destManager = CPResourceManager.getInstance(dest);

        // Both paths resolve to the resources/ subdirectory of each panel's directory.
        File destResourcesDir = new File(destManager.panelDir, CPResourceDescriptor.RESOURCES_PREFIX);
        File srcResourceDir = new File(sourceManager.panelDir, CPResourceDescriptor.RESOURCES_PREFIX);

        // If the source has no resources directory, the destination's directory is left as it is
        // and only a warning is logged.
        if (srcResourceDir.isDirectory()) {
            // Delete the destination resource directory
            if (destResourcesDir.isDirectory()) {
                // The old destination resources are deleted before the copy, so files only the
                // destination had do not remain.
                ConverterUtil.deleteDirectory(destResourcesDir);
            }

            try {
                // Now copy the source to the destination
                CPResourceManager.copy(srcResourceDir, destResourcesDir.getAbsolutePath(), true);
            }
            catch (IOException ioe) {
                // A failed file copy is only logged; the property and configuration copy below
                // still runs.
                Activator.log(IStatus.ERROR, "Failed to copy panel resources from " //$NON-NLS-1$
                        + source.getName() + " to " + dest.getName(), ioe); //$NON-NLS-1$
            }
        }
        else {
            // Hmm...there are no resources for this panel...
            Activator.log(IStatus.WARNING, "Detected panel without resource directory: " + source.getName() + ":" //$NON-NLS-1$ //$NON-NLS-2$
                    + source.getInstanceID(null), null);
        }

        // Copy the resource properties
        copyProperties(source, dest);

        // Empty the destination configurations
        destManager.panelConfigurations.clear();
        // The destination configurations are rebuilt from the source's keys, so keys missing in
        // the source disappear; entries whose value is null are skipped.
        for (String key : sourceManager.panelConfigurations.keySet()) {
            UTF8Properties src = sourceManager.panelConfigurations.get(key);
            if (src != null) {

                // Each configuration is looked up in the DAO by its own cfgName; a stored instance
                // is reused after being cleared and merged, otherwise the source is cloned.
                UTF8Properties copy = CPResourceManager.dao == null ? null : CPResourceManager.dao.loadProps(dest,
                        src.cfgName, Project.getActiveProject().getDefaultCPLanguage().toString());

                if (copy == null) {
                    copy = (UTF8Properties) src.clone();
                }
                else {
                    copy.clear();
                    CPResourceManager.merge(src, copy);
                }
                destManager.panelConfigurations.put(key, copy);
            }
        }
    }

    /**
     * Copies the properties
     * 
     * @param src
     * @param dst
     */
    private void copyProperties(IObject src, IObject dst) {
        List<UTF8Properties> overwritten = null;
        if (CPResourceManager.dao != null) {
            // When there is no DAO, overwritten stays null, so a later copy-from undo has nothing
            // to restore.
            overwritten = CPResourceManager.dao.copy(src, dst);
        }
        // The overwritten list is not replaced while the DoManager is performing an undo, so that
        // a copy run then cannot swap out the list captured earlier.
        if (isCopyFrom && !DoManager.getInstance().isPerformingUndo()) {
            this.overwritten = overwritten;
        }

        // Resource usage is copied by instance ID whether or not a DAO is present.
        CPResourceManager.copyResourceUsage(src.getIppInstanceId(), dst.getIppInstanceId());
    }

    /**
     * Copies the properties
     * 
     * @param srcUid
     * @param dstUid
     */
    private void copyProperties(int srcUid, int dstUid) {
        List<UTF8Properties> overwritten = null;
        if (CPResourceManager.dao != null) {
            // The DAO copy takes the source ID and the destination object, not dstUid.
            overwritten = CPResourceManager.dao.copy(srcUid, dest);
        }
        if (isCopyFrom && !DoManager.getInstance().isPerformingUndo()) {
            this.overwritten = overwritten;
        }

        CPResourceManager.copyResourceUsage(srcUid, dstUid);
    }

    /**
     * Called only in the copy-from context; it assumes CPResourceManager.dao is set. It deletes
     * every stored entry for the destination, then stores each overwritten set again.
     */
    private void copyFromUndo(IObject dst) {
        CPResourceManager.dao.deleteAll(dst.getIppInstanceId());

        if (overwritten != null) {
            for (UTF8Properties prop : overwritten) {
                CPResourceManager.dao.store(prop);
            }
        }
    }

    @Override
    public String toString() {
        // Builds a bracketed summary, for example "[name][destPath][CPResourceManager copy
        // from][sourcePath]". When the operation was built from IDs, "DEST_ID=" and "SOURCE_ID="
        // entries replace the paths.
        StringBuffer sb = new StringBuffer();

        sb.append('[');
        if (dest != null) {
            sb.append(dest.getNode().getName());
            sb.append(']').append('[');
            sb.append(ObjectUtil.getPath(dest, '/'));
            sb.append(']').append('[');
        }
        else if (destId != null) {
            sb.append("DEST_ID=" + destId); //$NON-NLS-1$
            sb.append(']').append('[');
        }
        sb.append("CPResourceManager copy from"); //$NON-NLS-1$
        if (source != null) {
            sb.append(']').append('[');
            sb.append(ObjectUtil.getPath(source, '/'));
        }
        else if (sourceId != null) {
            sb.append(']').append('[');
            sb.append("SOURCE_ID=" + sourceId); //$NON-NLS-1$
        }
        sb.append(']');

        // A recorded failure is appended as one more bracketed entry.
        if (exception != null) sb.append("[" + exception + "]"); //$NON-NLS-1$ //$NON-NLS-2$

        return sb.toString();
    }
}
