/*
 * Undoable removal of one table row. Execute detaches the row's config node, deletes its localized
 * column values and closes the gap by running a one-step MoveRowOperation for each later row. Undo
 * reverses the moves last-first, restores the localized values and reattaches the node. Redo
 * replays the recorded steps in forward order. The row count is read in the constructor, so it
 * reflects the table before execute runs.
 */
package com.zennotec.ipp.core.properties.table;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.DeleteLocalizedPropertyOperation;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorImpl;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

class RemoveRowOperation extends AbstractOperation implements IDoManagerOperation {
  private IObject obj;

  private TablePropertyDescriptor pd;

  /**
   * Delete operations keyed by column index, one per localized column; stays null if no column is
   * localized.
   */
  private Map<Integer, DeleteLocalizedPropertyOperation> delOps;

  /**
   * Stays null when the removed row was the last one, because nothing needs to shift.
   */
  private List<MoveRowOperation> moveOps;

  private ConfigNode removedNodeParent;

  private ConfigNode removedNode;

  private int index;

  private int initialRowCount;

  RemoveRowOperation(TablePropertyDescriptor pd, IObject obj, int index) {
    super(Messages.getString("RemoveRowOperation.label"));
    this.obj = obj;
    this.pd = pd;
    this.index = index;
    this.initialRowCount = pd.getRowCount(obj);
  }

  public IStatus execute(IProgressMonitor monitor, IAdaptable info)
  throws ExecutionException {
    // find the CP node
    String path = pd.getId() + (index + 1);
    ConfigNode node = PropertyDescriptorImpl.findConfigNode(obj, path);
    if (node == null) {// nothing to do
      return Status.CANCEL_STATUS;
    }
    removedNode = node;
    removedNodeParent = node.getParent();
    // The node is detached before the moves, so its slot is empty when the next row shifts into
    // it.
    removedNodeParent.remove(removedNode);
    // process localized properties, if any

    for (int i = 0; i < pd.columnPds.size(); i++) {
      PropertyDescriptor propPd = pd.columnPds.get(i);
      if (propPd.isLocalized()) {
        if (delOps == null) {
          delOps = new HashMap<Integer, DeleteLocalizedPropertyOperation>();
        }
        DeleteLocalizedPropertyOperation op = new DeleteLocalizedPropertyOperation(
            obj, path + "." + pd.propertyNames[i]);
        op.execute(null, null);
        delOps.put(i, op);
      }
    }

    // Example: with 5 rows and index 1, the moves are 2 to 1, 3 to 2 and 4 to 3, renaming suffixes
    // 3, 4 and 5 to 2, 3 and 4. Each move has adjacent indices, so its in-between loop looks only
    // at the slot being filled, finds no child there and just renames the moved node.
    if (index < initialRowCount - 1) {
      moveOps = new LinkedList<MoveRowOperation>();
      for (int i = index; i < initialRowCount - 1; i++) {
        MoveRowOperation op = new MoveRowOperation(pd, obj, i + 1, i);
        op.execute(null, null);
        moveOps.add(op);
      }
    }
    return Status.OK_STATUS;
  }

  public IStatus redo(IProgressMonitor monitor, IAdaptable info)
  throws ExecutionException {
    // Uses the node's current parent, which undo has set back to removedNodeParent.
    removedNode.getParent().remove(removedNode);
    if (delOps != null) {
      for (DeleteLocalizedPropertyOperation op : delOps.values()) {
        op.redo(null, null);
      }
    }

    if (moveOps != null) {
      for (MoveRowOperation moveOp : moveOps) {
        moveOp.redo(null, null);
      }
    }
    return Status.OK_STATUS;
  }

  public IStatus undo(IProgressMonitor monitor, IAdaptable info)
  throws ExecutionException {
    if (moveOps != null) {
      // Moves are undone last-first, so each higher slot is free again before the row below it
      // moves back into it.
      for (int i = moveOps.size() - 1; i >= 0; i--) {
        moveOps.get(i).undo(null, null);
      }
    }

    if (delOps != null) {
      for (DeleteLocalizedPropertyOperation op : delOps.values()) {
        op.undo(null, null);
      }
    }
    
    // The node is reattached only after the moves are undone, when no shifted row uses its name
    // any more.
    removedNodeParent.addChild(removedNode);
    return Status.OK_STATUS;
  }

  public IObject getChangedIObject() {
    return obj;
  }

  public List<IObject> getRemovedIObjects() {
    return null;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append('[').append(pd.getId()).append(':').append(
        obj.getInstanceID(null)).append(']').append('[').append(
        ObjectUtil.getPath(obj, '/')).append(']').append("Remove row at:")
        .append(index);
    return sb.toString();
  }
}
