/*
 * Copies the settings of one IObject onto another as an undoable Eclipse operation, keeping the
 * destination's group addresses where the new settings still accept them. execute snapshots the
 * destination's ConfigNode tree into oldDstNode and its group addresses into oldGAs, runs the
 * resource copy, clears the addresses the copy brought along and re-adds the saved ones. undo
 * snapshots the current tree into newDstNode before restoring oldDstNode, so redo, which copies
 * newDstNode back, depends on an undo having run first. Each of the three paths clears the
 * property descriptor cache first, brackets group-address changes with DoManager's stop/start
 * history calls, fires update events through aoView and ends with a copy-settings validation pass.
 */
package com.zennotec.ipp.core.undo.impl;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.Type;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;

public class CopyFromOperation extends AbstractOperation implements IDoManagerOperation {

    /**
     * src is only read; dst receives the settings and is the object reported by getChangedIObject.
     */
    private IObject src, dst;

    /**
     * Event source for dst: dst itself when it is an AbstractObject, the wrapped real object when
     * dst is an IWrapper around one, otherwise null, in which case no IObjectEvents are fired at
     * all.
     */
    private AbstractObject aoView;

    /**
     * oldDstNode holds dst's tree from before execute and is what undo restores; newDstNode holds
     * the tree after the copy, is filled by undo and is what redo restores, so it stays null until
     * the first undo.
     */
    private ConfigNode oldDstNode, newDstNode;

    /**
     * Group addresses of dst keyed by data point, captured only by the first clearGAs call in
     * execute; undo and redo re-add addresses from this map and never refill it.
     */
    private Map<DataPointDescriptor, List<GroupAddress>> oldGAs =
        new HashMap<DataPointDescriptor, List<GroupAddress>>();

    /**
     * Parent for the error dialogs that canCopySizeMutatorProp opens.
     */
    private Shell shell;

    public CopyFromOperation(IObject src, IObject dst, Shell shell) {
        super(Messages.getString("CopyFromOperation.CopyFromOpName") + ' ' + src.getName()); //$NON-NLS-1$
        this.src = src;
        this.dst = dst;
        this.shell = shell;

        // In the wrapper case events are fired on the real object, but the event arguments still
        // name dst itself.
        if (dst instanceof AbstractObject) {
            aoView = (AbstractObject)dst;
        } else if (dst instanceof IWrapper && ((IWrapper)dst).getRealObject() instanceof AbstractObject) {
            aoView = (AbstractObject)((IWrapper)dst).getRealObject();
        }
    }

    @Override
    public boolean canExecute() {
        // Grid-element operations need a size check, either directly or through a wrapper; any
        // other non-wrapper dst is checked for panel compatibility with src instead. A wrapper
        // whose real object is not a grid-element operation gets neither check.
        if (dst instanceof IOperation && dst instanceof IGridElement) {
            if (!canCopySizeMutatorProp()) {
                return false;
            }
        } else if (dst instanceof IWrapper) {
            IObject ro = ((IWrapper)dst).getRealObject();
            if (ro instanceof IOperation && ro instanceof IGridElement) {
                if (!canCopySizeMutatorProp()) {
                    return false;
                }
            }
        } else {
            // The panel that dst sits in decides whether src's settings are allowed there.
            IPanel panel = ObjectUtil.getParentPanel(dst);
            if (!src.isPanelCompatible(panel)) {
                return false;
            }
        }

        // Once every check has passed, the answer falls back to AbstractOperation's default.
        return super.canExecute();
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // Clears each descriptor's cached values for dst, walking dialog and editor subgroups,
        // before anything is read or changed.
        clearPDCache(dst, dst.getPropertyDescriptors());

        // snapshot for undo
        oldDstNode = new ConfigNode();
        // Taken before anything changes, so undo can put this exact tree back.
        copyConfigNode(dst.getNode(), oldDstNode);

        if (aoView != null) {
            // Tells listeners an update of dst begins; the matching configuration-updated event is
            // fired at the end of execute.
            aoView.fireIObjectEvent(new IObjectEvent(dst.getParent(),
                                                     dst,
                                                     IObjectEvent.Type.IOBJECT_UPDATE_STARTED,
                                                     -1));
        }

        // remove GAs without factoring in this change in the operation history
        DoManager.getInstance().stopAddToHistoryState();
        // Passing oldGAs records every data point's addresses while removing them, so they can be
        // re-added after the copy and again on undo or redo.
        clearGAs(dst, dst.getPropertyDescriptors(), oldGAs);
        DoManager.getInstance().startAddToHistoryState();

        MetaDataManager.disableEvents();

        // execute the copy
        CPResourceManager.setCopyOperationContext(CPResourceManager.CopyOperationContext.COPY_FROM);
        // The COPY_FROM context is in force only for this copy call and is reset to NORMAL
        // straight after it.
        CPResourceManager.copy(src, dst);
        CPResourceManager.setCopyOperationContext(CPResourceManager.CopyOperationContext.NORMAL);

        // Copies src's raw tree over dst's; copyConfigNode empties dst's node first, so nothing of
        // the previous tree remains.
        copyConfigNode(src.getNode(), dst.getNode());

        // remove GAs without factoring in this change in the operation history
        DoManager.getInstance().stopAddToHistoryState();
        // Drops any addresses that came with src's settings; passing null means they are not
        // recorded, so oldGAs keeps dst's original addresses.
        clearGAs(dst, dst.getPropertyDescriptors(), null);
        MetaDataManager.enableEvents();
        // Re-adds each saved address only where its data point is still visible and editable for
        // dst and the data point's type accepts the address's EIB type; a data point with no data
        // type accepts any address. Example: a saved address is skipped when the copied settings
        // hide its data point.
        for (DataPointDescriptor dpd : oldGAs.keySet()) {
            List<GroupAddress> addresses = oldGAs.get(dpd);
            for (GroupAddress addr : addresses) {
                // check they are compatible - if not, ignore the GA
                if (dpd.isVisible(dst) && dpd.isEditable(dst) && (dpd.getDataType(dst) == null || dpd.getDataType(dst)
                    .getEibType().canBeAssigned(getEIBType(addr)))) {
                    dpd.add(dst, addr);
                }
            }
        }
        // History recording resumes only after all addresses are back in place.
        DoManager.getInstance().startAddToHistoryState();

        if (aoView != null) {
            // Operations get a repaint request; every other object gets a name-change event
            // carrying dst's current name.
            aoView.fireIObjectEvent((dst instanceof IOperation ? new IObjectEvent(dst,
                                                                                  IObjectEvent.Type.CF_REPAINT_REQUEST,
                                                                                  null,
                                                                                  null) : new IObjectEvent(dst,
                                                                                                           IObjectEvent.Type.IOBJECT_NAME_CHANGE,
                                                                                                           null,
                                                                                                           dst.getName())));
            aoView.fireIObjectEvent(new IObjectEvent(dst.getParent(),
                                                     dst,
                                                     IObjectEvent.Type.IOBJECT_CONFIGURATION_UPDATED,
                                                     -1));
        }

        // validate
        MetaDataEvent evt = new MetaDataEvent(MetaDataEvent.Type.COPY_SETTINGS_EVENT, dst, 0);
        // An empty start/end pair is enough to push a COPY_SETTINGS_EVENT for dst through
        // MetaDataManager.
        MetaDataManager.startPropertyUpdate(evt);
        MetaDataManager.endPropertyUpdate();

        return Status.OK_STATUS;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // Follows the same steps as execute, but takes dst's tree from newDstNode, which undo
        // filled, instead of copying from src again.
        clearPDCache(dst, dst.getPropertyDescriptors());

        if (aoView != null) {
            aoView.fireIObjectEvent(new IObjectEvent(dst.getParent(),
                                                     dst,
                                                     IObjectEvent.Type.IOBJECT_UPDATE_STARTED,
                                                     -1));
        }

        DoManager.getInstance().stopAddToHistoryState();
        // null keeps oldGAs from execute as the only source of addresses to re-add.
        clearGAs(dst, dst.getPropertyDescriptors(), null);
        DoManager.getInstance().startAddToHistoryState();

        MetaDataManager.disableEvents();
        try {
            // Events stay disabled only for the tree copy and the clearing; the finally re-enables
            // them even if either step throws.
            copyConfigNode(newDstNode, dst.getNode());
            // History recording stays stopped from here until the addresses have been re-added
            // below.
            DoManager.getInstance().stopAddToHistoryState();
            clearGAs(dst, dst.getPropertyDescriptors(), null);
        } finally {
            MetaDataManager.enableEvents();
        }

        // Same compatibility filter as in execute, tested against the redone settings.
        for (DataPointDescriptor dpd : oldGAs.keySet()) {
            List<GroupAddress> addresses = oldGAs.get(dpd);
            for (GroupAddress addr : addresses) {
                // check they are compatible - if not, ignore the GA
                if (dpd.isVisible(dst) && dpd.isEditable(dst) && (dpd.getDataType(dst) == null || dpd.getDataType(dst)
                    .getEibType().canBeAssigned(getEIBType(addr)))) {
                    dpd.add(dst, addr);
                }
            }
        }
        DoManager.getInstance().startAddToHistoryState();

        if (aoView != null) {
            aoView.fireIObjectEvent((dst instanceof IOperation ? new IObjectEvent(dst,
                                                                                  IObjectEvent.Type.CF_REPAINT_REQUEST,
                                                                                  null,
                                                                                  null) : new IObjectEvent(dst,
                                                                                                           IObjectEvent.Type.IOBJECT_NAME_CHANGE,
                                                                                                           null,
                                                                                                           dst.getName())));
            aoView.fireIObjectEvent(new IObjectEvent(dst.getParent(),
                                                     dst,
                                                     IObjectEvent.Type.IOBJECT_CONFIGURATION_UPDATED,
                                                     -1));
        }

        // validate
        MetaDataEvent evt = new MetaDataEvent(MetaDataEvent.Type.COPY_SETTINGS_EVENT, dst, 0);
        MetaDataManager.startPropertyUpdate(evt);
        MetaDataManager.endPropertyUpdate();

        return Status.OK_STATUS;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        clearPDCache(dst, dst.getPropertyDescriptors());

        // snapshot for redo
        newDstNode = new ConfigNode();
        // Refilled on every undo, so redo always restores the state reached just before the most
        // recent undo.
        copyConfigNode(dst.getNode(), newDstNode);

        if (aoView != null) {
            aoView.fireIObjectEvent(new IObjectEvent(dst.getParent(),
                                                     dst,
                                                     IObjectEvent.Type.IOBJECT_UPDATE_STARTED,
                                                     -1));
        }

        DoManager.getInstance().stopAddToHistoryState();
        clearGAs(dst, dst.getPropertyDescriptors(), null);
        DoManager.getInstance().startAddToHistoryState();

        MetaDataManager.disableEvents();
        try {
            // Restores the tree captured at the start of execute, after copyConfigNode has emptied
            // dst's current tree.
            copyConfigNode(oldDstNode, dst.getNode());

            // remove GAs
            DoManager.getInstance().stopAddToHistoryState();
            clearGAs(dst, dst.getPropertyDescriptors(), null);
        } finally {
            MetaDataManager.enableEvents();
        }
        // Only visibility and editability are tested here; there is no EIB type test as in execute
        // and redo.
        for (DataPointDescriptor dpd : oldGAs.keySet()) {
            List<GroupAddress> addresses = oldGAs.get(dpd);
            for (GroupAddress addr : addresses) {
                if (dpd.isVisible(dst) && dpd.isEditable(dst)) {
                    dpd.add(dst, addr);
                }
            }
        }
        DoManager.getInstance().startAddToHistoryState();

        if (aoView != null) {
            aoView.fireIObjectEvent((dst instanceof IOperation ? new IObjectEvent(dst,
                                                                                  IObjectEvent.Type.CF_REPAINT_REQUEST,
                                                                                  null,
                                                                                  null) : new IObjectEvent(dst,
                                                                                                           IObjectEvent.Type.IOBJECT_NAME_CHANGE,
                                                                                                           null,
                                                                                                           dst.getName())));
            aoView.fireIObjectEvent(new IObjectEvent(dst.getParent(),
                                                     dst,
                                                     IObjectEvent.Type.IOBJECT_CONFIGURATION_UPDATED,
                                                     -1));
        }

        // validate
        MetaDataEvent evt = new MetaDataEvent(MetaDataEvent.Type.COPY_SETTINGS_EVENT, dst, 0);
        MetaDataManager.startPropertyUpdate(evt);
        MetaDataManager.endPropertyUpdate();

        return Status.OK_STATUS;
    }

    /* (non-Javadoc)
     * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
     */
    public IObject getChangedIObject() {
        // The destination is reported as the changed object; nothing is removed, so the removed
        // list below is null.
        return dst;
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
    private void copyConfigNode(ConfigNode src, ConfigNode dst) {
        // dst is emptied first so that keys and children it already had do not survive the copy.
        dst.clearAll();

        // copy the parent information
        if (src.getName() != null) {
            dst.setName(src.getName());
        }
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
        // Each child is built fully by recursion before it is attached, so dst receives new
        // ConfigNode objects throughout and none of src's nodes.
        if (children > 0) {
            for (int i = 0; i < children; i++) {
                ConfigNode srcChild = src.getChildAt(i);
                ConfigNode dstChild = new ConfigNode();
                copyConfigNode(srcChild, dstChild);
                dst.addChild(dstChild);
            }
        }
    }

    /**
     * Removes ALL group addresses associated with the supplied IObject and property descriptor group.
     *
     * @param obj   IObject
     * @param g     PropertyDescriptorGroup
     * @param gas   Map<DataPointDescriptor, List<GroupAddress>> receiving the removed addresses, may be null
     */
    private void clearGAs(IObject obj, PropertyDescriptorGroup g,
                          Map<DataPointDescriptor, List<GroupAddress>> gas) {
        // A missing group ends that branch of the recursion.
        if (g == null) {
            return;
        }

        List<DataPointDescriptor> dps = g.getDps();
        if (dps != null) {
            for (DataPointDescriptor dpd : dps) {
                // The list returned here is what gets stored in gas, before any removal happens.
                List<GroupAddress> addresses = dpd.getAddresses(obj);
                if (gas != null) {
                    gas.put(dpd, addresses);
                }
                // Indices run from last to first, so each index passed to remove is still in range
                // even as removals shorten the list. Example: with three addresses, indices 2, 1
                // and 0 are removed in that order.
                for (int i = addresses.size() - 1; i >= 0; i--) {
                    dpd.remove(obj, i);
                }
            }
        }

        // Editor and then dialog subgroups are walked with the same map, so one call covers the
        // whole descriptor tree; a data point reached twice overwrites its earlier map entry.
        List<PropertyDescriptorGroup> tmp = g.getEditorSubGroups();
        if (tmp != null) {
            for (PropertyDescriptorGroup tmpGroup : tmp) {
                clearGAs(obj, tmpGroup, gas);
            }
        }

        tmp = g.getDialogSubGroups();
        if (tmp != null) {
            for (PropertyDescriptorGroup tmpGroup : tmp) {
                clearGAs(obj, tmpGroup, gas);
            }
        }
    }

    /**
     * Checks to see if we can copy the dimensions of the passed-in objects.
     *
     * @return  boolean     true if the two objects have the same dimensions or the destination can be resized;
     *                      otherwise an error dialog is shown and false is returned.
     */
    private boolean canCopySizeMutatorProp() {
        // Compares src's size with dst's; only a difference needs the parent screen's approval.
        int newWidth = ((IGridElement)src).getWidth();
        int oldWidth = ((IGridElement)dst).getWidth();
        int newHeight = ((IGridElement)src).getHeight();
        int oldHeight = ((IGridElement)dst).getHeight();

        // Width and height are approved separately against the parent screen, and a
        // cross-reference dst is refused whenever its size would change. Example: src 4x2 onto dst
        // 4x3 differs, so canResize is asked for width 4, then for height 2.
        if (newWidth != oldWidth || newHeight != oldHeight) {
            // can not modify an xref symbol dimension
            if (!dst.isCrossReference()
                && ((IScreen)dst.getParent()).canResize(dst,
                                                        PropertyDescriptor.SizeMutator.X_MUTATOR,
                                                        newWidth)) {
            } else {
                // error
                MessageDialog
                    .openErrorDialog(shell,
                                     Messages.getString("CopyFromOperation.CopySize"), Messages.getString("CopyFromOperation.UnableToResizeControlFrame")); //$NON-NLS-1$ //$NON-NLS-2$
                return false;
            }

            if (!dst.isCrossReference()
                && ((IScreen)dst.getParent()).canResize(dst,
                                                        PropertyDescriptor.SizeMutator.Y_MUTATOR,
                                                        newHeight)) {
            } else {
                // error
                MessageDialog
                    .openErrorDialog(shell,
                                     Messages.getString("CopyFromOperation.CopySize"), Messages.getString("CopyFromOperation.UnableToResizeControlFrame")); //$NON-NLS-1$ //$NON-NLS-2$
                return false;
            }
        }

        return true;
    }

    /**
     * Clears the PropertyDescriptor cache for the given IObject and the given PDG.
     *
     * @param obj   IObject
     * @param pdg   PropertyDescriptorGroup
     */
    public static void clearPDCache(IObject obj, PropertyDescriptorGroup pdg) {
        // Visits the group's own descriptors, then its dialog subgroups, then its editor
        // subgroups, recursively; unlike clearGAs, there is no null check on pdg.
        List<PropertyDescriptor> pds = pdg.getProperties();
        if (pds != null) {
            for (PropertyDescriptor pd : pds) {
                pd.clearCache(obj);
            }
        }

        List<PropertyDescriptorGroup> tmp = pdg.getDialogSubGroups();
        if (tmp != null) {
            for (PropertyDescriptorGroup tmpGroup : tmp) {
                clearPDCache(obj, tmpGroup);
            }
        }

        tmp = pdg.getEditorSubGroups();
        if (tmp != null) {
            for (PropertyDescriptorGroup tmpGroup : tmp) {
                clearPDCache(obj, tmpGroup);
            }
        }
    }

    /**
     * Looks up the EIBType for the address's type through EIBType.valueOf, for the canBeAssigned
     * test in execute and redo.
     */
    private Type.EIBType getEIBType(GroupAddress ga) {
        return Type.EIBType.valueOf(ga.getType());
    }

    @Override
    public String toString() {
        // Format is [newDstNode][dst path][Copy settings from][src path], with paths joined by
        // '/'; before the first undo the first field prints as null.
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        sb.append(newDstNode);
        sb.append("]["); //$NON-NLS-1$
        sb.append(ObjectUtil.getPath(dst, '/'));
        sb.append("]["); //$NON-NLS-1$
        sb.append("Copy settings from"); //$NON-NLS-1$
        sb.append("]["); //$NON-NLS-1$
        sb.append(ObjectUtil.getPath(src, '/'));
        sb.append(']');

        return sb.toString();
    }

}
