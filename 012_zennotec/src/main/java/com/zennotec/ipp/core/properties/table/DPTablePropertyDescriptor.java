/*
 * Table property descriptor that runs its row edits through DoManager, wrapped in
 * FireEventOperation, so a metadata event is published whenever the row count changes. Removing a
 * row also runs a CleanDataPointsOperation for the bulb that row stands for. The bridge number for
 * it comes from the suffix of the descriptor's base node name. The disabled-column name may be a
 * localization key.
 */
package com.zennotec.ipp.core.properties.table;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class DPTablePropertyDescriptor extends TablePropertyDescriptor {
  private String disabledColumn;

  public void setDisabledColumn(String disabledColumn) {
    this.disabledColumn = disabledColumn;
  }

  /**
   * A value starting with '%' is looked up as a localization key. If no translation is found, the
   * raw key is returned, and null stays null.
   */
  public String getDisabledColumn() {
    String res = disabledColumn;
    if (res != null && res.indexOf('%') == 0) {
      String localized = MetaDataManager.getLocalizedString(res);
      if (localized != null) {
        res = localized;
      }
    }
    return res;

  }

  /**
   * The bridge number is the text of baseNodeName after the numbered parent's id: for example, id
   * BRIDGE with base name BRIDGE3 gives 3, and a non-numeric tail throws NumberFormatException.
   * Rows are zero-based and bulbs one-based, hence row+1.
   */
  private void cleanDataPoints(IObject obj, int row) {
    String parentName = this.getNumberedParent().getId();
    int bridge = new Integer(baseNodeName.substring(parentName.length()));
    cleanDataPoints(obj, bridge, row+1);
  }
  
  public void cleanDataPoints(IObject obj, int bridge, int bulb) {
    CleanDataPointsOperation op = new CleanDataPointsOperation(
        Messages.getString("clean.data.points.operation"), obj, bridge, bulb);
    DoManager.getInstance().execute(op);
  }

  @Override
  public void setCell(IObject obj, Object value, int row, int col) {
    // Cell edits go through the wrapper too, but produce an event only if the row count moves.
    SetCellOperation op = new SetCellOperation(this, obj, value, row, col);
    DoManager.getInstance().execute(new FireEventOperation(op, this, obj));
  }

  @Override
  public void removeRow(IObject obj, int row) {
    RemoveRowOperation op = new RemoveRowOperation(this, obj, row);
    DoManager.getInstance().execute(new FireEventOperation(op, this, obj));
    // Runs only after the row removal has executed, as a separate operation handed to DoManager.
    cleanDataPoints(obj, row);
  }

  // wraps a table operation and fires a metadata event when the row count changes
  class FireEventOperation extends AbstractOperation implements
  IDoManagerOperation {
    private IDoManagerOperation op;
    private DPTablePropertyDescriptor pd;
    private IObject obj;
    /**
     * These are the row counts from before and after the wrapped execute; redo and undo reuse them
     * instead of counting again.
     */
    private int oldValue;
    private int newValue;

    public FireEventOperation(IDoManagerOperation op,
        DPTablePropertyDescriptor pd, IObject obj) {
      super(op.getLabel());
      this.op = op;
      this.pd = pd;
      this.obj = obj;
    }

    public IStatus execute(IProgressMonitor monitor, IAdaptable info)
    throws ExecutionException {
      // Counting around the wrapped call lets the wrapper tell a row addition or removal apart
      // from an edit that leaves the row count unchanged.
      oldValue = getRowCount(obj);
      IStatus status = op.execute(monitor, info);
      newValue = getRowCount(obj);
      if (oldValue != newValue) {
        MetaDataEvent evt = new MetaDataEvent(pd, obj, oldValue, newValue);
        // The event is published by starting a property update and ending it at once.
        MetaDataManager.startPropertyUpdate(evt);
        MetaDataManager.endPropertyUpdate();
      }
      return status;
    }

    public IStatus redo(IProgressMonitor monitor, IAdaptable info)
    throws ExecutionException {
      // Redo assumes the wrapped operation changes the row count exactly as it did during execute.
      IStatus status = op.redo(monitor, info);
      if (oldValue != newValue) {
        MetaDataEvent evt = new MetaDataEvent(pd, obj, oldValue, newValue);
        MetaDataManager.startPropertyUpdate(evt);
        MetaDataManager.endPropertyUpdate();
      }
      return status;
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info)
    throws ExecutionException {
      IStatus status = op.undo(monitor, info);
      if (oldValue != newValue) {
        // Old and new are swapped because undo takes the row count from newValue back to oldValue.
        MetaDataEvent evt = new MetaDataEvent(pd, obj, newValue, oldValue);
        MetaDataManager.startPropertyUpdate(evt);
        MetaDataManager.endPropertyUpdate();
      }
      return status;
    }

    public IObject getChangedIObject() {
      return obj;
    }

    public List<IObject> getRemovedIObjects() {
      return null;
    }

    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append('[').append(obj.getNode().getName()).append(']').append('[')
      .append(ObjectUtil.getPath(obj, '/')).append(']').append('[');
      sb.append("Fires events when new row is added or removed from table");
      sb.append(']');
      return sb.toString();
    }
  }

}
