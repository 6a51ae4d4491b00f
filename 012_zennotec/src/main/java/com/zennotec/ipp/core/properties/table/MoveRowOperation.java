/*
 * Undoable move of one table row from oldIndex to newIndex, both zero-based, in the config tree,
 * where rows are child nodes whose names end in a one-based number. Execute renames every row
 * between the two positions one slot toward oldIndex, then gives the moved node the name for
 * newIndex. Localized column values move along. The moved row's values are saved and deleted, the
 * shifted rows' localized properties are renamed, and the saved values are written under the new
 * row's prefix. Redo and undo replay this with the node, parent and sub-operations recorded by
 * execute, so execute must have found the row first.
 */
package com.zennotec.ipp.core.properties.table;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DeleteLocalizedPropertyOperation;
import com.zennotec.ipp.core.properties.PropertyDescriptorImpl;
import com.zennotec.ipp.core.properties.RenameLocalizedPropertyOperation;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

class MoveRowOperation extends AbstractOperation implements IDoManagerOperation {
  private IObject obj;

  private TablePropertyDescriptor pd;

  private int oldIndex, newIndex;

  /**
   * Saved localized values of the moved row, keyed by column property name; stays null when no
   * column is localized.
   */
  private Map<String, Map<String, String>> initLocalizeValies;

  /**
   * Renames of the shifted rows' localized properties, in execution order; undo walks them
   * backwards.
   */
  private List<RenameLocalizedPropertyOperation> renOps;

  private List<DeleteLocalizedPropertyOperation> delOps;

  private ConfigNode node, parent;

  MoveRowOperation(TablePropertyDescriptor pd, IObject obj, int fromIndex,
      int toIndex) {
    super(Messages.getString("RemoveRowOperation.label"));

    this.obj = obj;
    this.pd = pd;
    this.oldIndex = fromIndex;
    this.newIndex = toIndex;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.core.commands.operations.AbstractOperation#execute(org.eclipse
   * .core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
   */
  public IStatus execute(IProgressMonitor monitor, IAdaptable info)
      throws ExecutionException {
    // find the CP node
    String path = pd.getId() + (oldIndex + 1);
    // Lookups by path use pd.getId() plus the one-based row number, while renames use
    // pd.rowNodeName; both add one to the zero-based index.
    this.node = (PropertyDescriptorImpl.findConfigNode(obj, path));
    if (node == null) {
      // A missing source row changes and records nothing.
      return Status.CANCEL_STATUS;// nothing to do
    }
    parent = node.getParent();
    // remember localized properties
    for (int i = 0; i < pd.columnPds.size(); i++) {
      if (pd.columnPds.get(i).isLocalized()) {
        if (initLocalizeValies == null) {
          initLocalizeValies = new HashMap<String, Map<String, String>>();
        }
        String propName = path + "." + pd.propertyNames[i];
        initLocalizeValies.put(pd.propertyNames[i], CPResourceManager
            .getAllValues(obj, propName));
      }
    }
    // The moved row's localized properties are deleted before the shift, so the neighbouring row
    // renamed into that slot can take over those property names.
    if (initLocalizeValies != null) {
      deleteOwnLocalized();
    }
    
    // Moving down (oldIndex < newIndex) shifts the rows in between up by one, and moving up shifts
    // them down. For example, oldIndex 1 and newIndex 3 rename suffix 3 to 2 and 4 to 3, then
    // rename the moved node from 2 to 4.
    boolean incIndex = oldIndex < newIndex;
    int step = incIndex ? 1 : -1;
    int start = incIndex ? oldIndex + 1 : oldIndex - 1;
    // The loop starts next to oldIndex and works outward, so each lookup by name finds a row that
    // has not been renamed yet.
    for (int i = start; incIndex ? i <= newIndex : i >= newIndex; i += step) {
      // find the CP node
      ConfigNode child = parent.getChild(pd.rowNodeName + (i + 1));
      if (child == null) {// nothing to do
        continue;
      }
      child.setName(pd.rowNodeName + (i + 1 - step));

      // process localized properties, if any
      for (int j = 0; j < pd.columnPds.size(); j++) {
        if (pd.columnPds.get(j).isLocalized()) {
          if (renOps == null) {
            renOps = new ArrayList<RenameLocalizedPropertyOperation>();
          }
          String oldName = pd.getId() + (i + 1) + "." + pd.propertyNames[j];
          String newName = pd.getId() + (i + 1 - step) + "."
              + pd.propertyNames[j];
          RenameLocalizedPropertyOperation renOp = new RenameLocalizedPropertyOperation(
              obj, oldName, newName);
          renOp.execute(null, null);

          renOps.add(renOp);
        }
      }
    }
    // The saved values are written only after all renames, so no rename moves them again.
    if (initLocalizeValies != null) {
      String prefix = pd.getId() + (newIndex + 1) + ".";
      for (String name: initLocalizeValies.keySet()) {
        CPResourceManager.setAllValues(obj, prefix + name, initLocalizeValies.get(name));
      }
    }
    // The moved node is renamed last, once its target slot has been vacated by the shift.
    node.setName(pd.rowNodeName + (newIndex + 1));
    return Status.OK_STATUS;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.core.commands.operations.AbstractOperation#redo(org.eclipse
   * .core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
   */
  public IStatus redo(IProgressMonitor monitor, IAdaptable info)
      throws ExecutionException {
    // Repeats execute's node renames directly, then replays the recorded deletes and localized
    // renames in their original order, and rewrites the saved values under the new row.
    boolean incIndex = oldIndex < newIndex;
    int step = incIndex ? 1 : -1;
    int start = incIndex ? oldIndex + 1 : oldIndex - 1;
    for (int i = start; incIndex ? i <= newIndex : i >= newIndex; i += step) {
      // find the CP node
      ConfigNode child = parent.getChild(pd.rowNodeName + (i + 1));
      if (child == null) {// nothing to do
        continue;
      }
      child.setName(pd.rowNodeName + (i + 1 - step));

    }
    node.setName(pd.rowNodeName + (newIndex + 1));
    if (delOps != null) {
      for (DeleteLocalizedPropertyOperation delOp : delOps) {
        delOp.redo(null, null);
      }
    }
    if (renOps != null) {
      for (int i = 0; i < renOps.size(); i++) {
        renOps.get(i).redo(null, null);
      }
    }
    if (initLocalizeValies != null) {
      String prefix = pd.getId() + (newIndex + 1) + ".";
      for (String name: initLocalizeValies.keySet()) {
        CPResourceManager.setAllValues(obj, prefix + name, initLocalizeValies.get(name));
      }
    }
    return Status.OK_STATUS;
  }

  /**
   * Creates one delete per localized column of the source row, each kept in delOps so that redo
   * can replay it.
   */
  private void deleteOwnLocalized() throws ExecutionException {
    // delete the localized properties of the moved row
    for (int j = 0; j < pd.columnPds.size(); j++) {
      if (pd.columnPds.get(j).isLocalized()) {
        if (delOps == null) {
          delOps = new ArrayList<DeleteLocalizedPropertyOperation>();
        }
        String oldName = pd.getId() + (oldIndex + 1) + "."
            + pd.propertyNames[j];
        
        DeleteLocalizedPropertyOperation delOp = new DeleteLocalizedPropertyOperation(
              obj, oldName);
        delOp.execute(null, null);

        delOps.add(delOp);
      }
    }
  }
  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.core.commands.operations.AbstractOperation#undo(org.eclipse
   * .core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
   */
  public IStatus undo(IProgressMonitor monitor, IAdaptable info)
      throws ExecutionException {
    // Walks from the slot next to newIndex back to oldIndex, moving each row one slot away from
    // oldIndex, the reverse of execute. For oldIndex 1 and newIndex 3, it renames suffix 3 to 4,
    // then 2 to 3, and finally the moved node back to 2.
    boolean incIndex = oldIndex < newIndex;
    int start = incIndex ? newIndex - 1 : newIndex + 1;
    int step = incIndex ? -1 : 1;

    for (int i = start; incIndex ? i >= oldIndex : i <= oldIndex; i += step) {
      // find the CP node
      ConfigNode child = parent.getChild(pd.rowNodeName + (i + 1));
      if (child == null) {// nothing to do
        continue;
      }
      child.setName(pd.rowNodeName + (i + 1 - step));

    }
    node.setName(pd.rowNodeName + (oldIndex + 1));

    // Localized renames are undone last-first. The deleted values are not restored through delOps;
    // they are rewritten from the saved map under the old row's prefix.
    if (renOps != null) {
      for (int i = renOps.size() - 1; i >= 0; i--) {
        renOps.get(i).undo(null, null);
      }
    }

    if (initLocalizeValies != null) {
      String prefix = pd.getId() + (oldIndex + 1) + ".";
      for (String name: initLocalizeValies.keySet()) {
        CPResourceManager.setAllValues(obj, prefix + name, initLocalizeValies.get(name));
      }
    }
    return Status.OK_STATUS;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
   */
  public IObject getChangedIObject() {
    return obj;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getRemovedIObjects()
   */
  public List<IObject> getRemovedIObjects() {
    return null;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    // The indices in the text are the zero-based ones.
    sb.append('[').append(pd.getId()).append(':').append(
        obj.getInstanceID(null)).append(']').append('[').append(
        ObjectUtil.getPath(obj, '/')).append(']').append("Move row").append(
        ' ').append(oldIndex).append(' ').append("to").append(' ').append(
        newIndex);
    return sb.toString();
  }
}
