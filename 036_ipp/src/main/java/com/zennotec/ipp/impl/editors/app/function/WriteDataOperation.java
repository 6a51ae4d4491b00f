/*
 * Provides an undoable operation that records a change to an application's config node together
 * with changes to its group-address assignments. The constructor takes a snapshot of the node as
 * it was before, while execute snapshots the current node and applies the address counts. Undo and
 * redo copy one of the two snapshots back into the live node and reverse or reapply the counts.
 * toString returns a report of the differences found at construction.
 */
package com.zennotec.ipp.impl.editors.app.function;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.EditorArea;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.app.EditorUtils;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.library.core.LibraryView;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class WriteDataOperation extends AbstractOperation implements IDoManagerOperation {

    /**
     * Deep copy of the node as it was before the change; undo restores it.
     */
    private ConfigNode initialNode;
    /**
     * Filled in execute with the node as it is after the change; redo restores it.
     */
    private ConfigNode afterExecutionNode;
    /**
     * The operation's own copy of the address counts, which it keeps for undo and redo after the
     * caller's table has been cleared.
     */
    private Hashtable<GroupAddress, Integer> groupAddresses;

    private LogicEditorApplication holder;
    /**
     * Change report; it stays empty when compareConfigs finds no differences.
     */
    private StringBuffer result;
    /**
     * The caller's table itself, which execute empties once the counts have been applied.
     */
    private Hashtable<GroupAddress, Integer> oldGroupAddresses;

    public WriteDataOperation(String label, ConfigNode initialNode, LogicEditorApplication application,
                              Hashtable<GroupAddress, Integer> groupAddresses) {
        super(label);
        this.result = new StringBuffer();
        this.initialNode = new ConfigNode();
        this.afterExecutionNode = new ConfigNode();
        this.holder = application;

        addContext(DoManager.getDefaultContext());
        Util.copyConfigNode(initialNode, this.initialNode);

        this.oldGroupAddresses = groupAddresses;
        // Hashtable.clone gives a separate table, so clearing the caller's table later leaves
        // these entries in place.
        this.groupAddresses = (Hashtable<GroupAddress, Integer>) this.oldGroupAddresses.clone();

        // Compares the given earlier node with the holder's current node to build the report text.
        Vector<String> changes = EditorUtils.compareConfigs(initialNode, holder.getNode());
        for (IGenericContainer container = holder.getParent(); 
        	container != null && !(container instanceof IPanel); container = container.getParent());

        if (changes.size() != 0) {
            // Report format: a "[cfgName][path]" header, one tab-indented line per change, then
            // "[END OF cfgName]".
            result.append('[').append(this.holder.getCfgName()).append(']').append('[').append(ObjectUtil.getPath(holder, '>')).append(']').append(Constants.LINE_SEPARATOR);
            for (String string : changes) {
                result.append('\t').append(string).append(Constants.LINE_SEPARATOR);
            }
            result.append("[END OF ").append(this.holder.getCfgName()).append(']');
        }
    }

    /**
     * Any Throwable is logged and reported as CANCEL_STATUS instead of being thrown.
     */
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        try {
            EditorArea.getTemplateEditor().refreshObjectTree();
            // The snapshot is taken after the object tree refresh and before the addresses are
            // applied.
            Util.copyConfigNode(holder.getNode(), afterExecutionNode);
            assignGAs();
            // Clearing the caller's table lets the caller start gathering new counts.
            oldGroupAddresses.clear();
        } catch (Throwable th) {
            LogUtil.logError(this.getClass(), "Error executing operation " + this, th);
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }

    /**
     * Applies the Group Address changes to the object: a positive count
     * assigns the address that many times, a negative count unassigns it.
     */
    private void assignGAs() {
        for (Enumeration<GroupAddress> en = groupAddresses.keys(); en.hasMoreElements(); ) {
            GroupAddress groupAddress = en.nextElement();
            Integer count = groupAddresses.get(groupAddress);
            // Counts are signed: +2 assigns the address twice, -1 unassigns it once, and 0 leaves
            // it unchanged because neither loop body runs.
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    groupAddress.assignTo(holder, ObjectUtil.getParentPanel(holder));
                }
            } else {
                for (int i = 0; i > count; i--) {
                    groupAddress.unassignFrom(holder);
                }
            }
        }
        LibraryView.refreshGAs();
    }

    /**
     * Exact inverse of assignGAs: positive counts are unassigned and negative ones assigned, so
     * undo cancels what execute or redo applied.
     */
    private void unassignGAs() {
        for (Enumeration<GroupAddress> en = groupAddresses.keys(); en.hasMoreElements(); ) {
            GroupAddress groupAddress = en.nextElement();
            Integer count = groupAddresses.get(groupAddress);
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    groupAddress.unassignFrom(holder);
                }
            } else {
                for (int i = 0; i > count; i--) {
                    groupAddress.assignTo(holder, ObjectUtil.getParentPanel(holder));
                }
            }
        }
    }

    /**
     * Clears the live node before copying the after snapshot, so no keys from the earlier state
     * remain.
     */
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        holder.getNode().clearAll();
        Util.copyConfigNode(afterExecutionNode, holder.getNode());

        assignGAs();

        EditorArea.getTemplateEditor().refreshObjectTree();
        LibraryView.refreshGAs();
        return Status.OK_STATUS;
    }

    /**
     * Restores the earlier snapshot into the cleared live node and reverses the address counts.
     */
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        holder.getNode().clearAll();
        Util.copyConfigNode(initialNode, holder.getNode());

        unassignGAs();

        EditorArea.getTemplateEditor().refreshObjectTree();
        LibraryView.refreshGAs();
        return Status.OK_STATUS;
    }

    public IObject getChangedIObject() {
        return holder;
    }

    public List<IObject> getRemovedIObjects() {
        return null;
    }

    /**
     * The label shown for this operation is the change report built in the constructor.
     */
    public String toString() {
        return result.toString();
    }
}
