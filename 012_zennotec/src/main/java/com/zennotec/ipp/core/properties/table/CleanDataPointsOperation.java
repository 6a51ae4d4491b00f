/*
 * Undoable operation that empties the group-address lists of one block of data points, the block
 * that belongs to a single bridge and bulb pair on an object. Execute first copies every address
 * list of the block into allAddresses and then removes the addresses. Redo only removes them
 * again. Undo adds the stored lists back, so both redo and undo depend on execute having run
 * first. All three derive the same data-point names from bridge, bulb, bulbMax and the two
 * block-size fields.
 */
package com.zennotec.ipp.core.properties.table;

import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class CleanDataPointsOperation extends AbstractOperation implements
IDoManagerOperation {
  private List<DataPointDescriptor> dps = null;

  private IObject obj = null;

  private int bridge = -1;
  
  private int bulb = -1;
  
  private int bulbMax = 0;

  /**
   * Each bridge and bulb pair owns a block of this many consecutive data-point numbers, and only
   * the first usedDpds of them are processed.
   */
  private int totalReservedDpds = 20;
  
  private int usedDpds = 12;

  public CleanDataPointsOperation(String label, IObject obj, int bridge,
      int bulb) {
    super(label);
    this.obj = obj;
    this.bridge = bridge;
    this.bulb = bulb;
    this.dps = obj.getPropertyDescriptors().getDps();
    PropertyDescriptor bulbPD = (PropertyDescriptor) MetaDataManager
        .get("CP-PHILIPSH.BRIDGE.BULB");
    // bulbMax is the maximum of the bulb property for this object and spaces bridges apart in the
    // numbering; the cast requires that value to be an Integer.
    bulbMax = (Integer) bulbPD.getMaxValue(obj);
  }

  public IStatus execute(IProgressMonitor monitor, IAdaptable info)
      throws ExecutionException {
    storeGAs();
    removeGAs();
    return Status.OK_STATUS;
  }

  public IStatus redo(IProgressMonitor monitor, IAdaptable info)
      throws ExecutionException {
    removeGAs();
    return Status.OK_STATUS;
  }

  public IStatus undo(IProgressMonitor monitor, IAdaptable info)
      throws ExecutionException {
    restoreGAs();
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
    sb.append('[').append(obj.getNode().getName()).append(']').append('[')
        .append(ObjectUtil.getPath(obj, '/')).append(']').append('[');
    sb.append("Removes addresses from data points of bridge " + bridge + " bulb " + bulb);
    sb.append(']');
    return sb.toString();
  }

  /**
   * Holds one address list per processed data point, in block order, so entry j here matches
   * offset j in restoreGAs.
   */
  List<List<GroupAddress>> allAddresses = new LinkedList<List<GroupAddress>>();

  private void storeGAs() {
    for (int j = 0; j < usedDpds; j++) {
      // Bridge and bulb count from one. For example, bridge 2, bulb 3 and bulbMax 10 give
      // ((1*10)+2)*20 = 240, so j = 0..11 names DP240 to DP251.
      int dpNumber = ((bridge - 1) * bulbMax + (bulb - 1)) * totalReservedDpds
          + j;
      String dpName = obj.getNode().getName() + ".DATA_POINTS.DP" + dpNumber;

      DataPointDescriptor dpd = ObjectUtil.getDescriptor(dps, dpName);
      allAddresses.add(dpd.getAddresses(obj));
    }
  }

  private void restoreGAs() {
    for (int j = 0; j < usedDpds; j++) {
      int dpNumber = ((bridge - 1) * bulbMax + (bulb - 1)) * totalReservedDpds
          + j;
      String dpName = obj.getNode().getName() + ".DATA_POINTS.DP" + dpNumber;
      DataPointDescriptor dpd = ObjectUtil.getDescriptor(dps, dpName);
      // Relies on storeGAs having filled the list in the same j order.
      List<GroupAddress> addresses = allAddresses.get(j);
      // DoManager's history recording is stopped around the per-address add calls and started
      // again afterwards.
      DoManager.getInstance().stopAddToHistoryState();
      for (GroupAddress ga : addresses) {
        dpd.add(obj, ga);
      }
      DoManager.getInstance().startAddToHistoryState();
    }
  }

  private void removeGAs() {
    for (int j = 0; j < usedDpds; j++) {
      int dpNumber = ((bridge - 1) * bulbMax + (bulb - 1)) * totalReservedDpds
          + j;
      String dpName = obj.getNode().getName() + ".DATA_POINTS.DP" + dpNumber;
      DataPointDescriptor dpd = ObjectUtil.getDescriptor(dps, dpName);
      List<GroupAddress> addresses = dpd.getAddresses(obj);
      DoManager.getInstance().stopAddToHistoryState();
      for (GroupAddress ga : addresses) {
        // Always removes position 0, once for each entry of the fetched list, so the addresses are
        // taken from the front.
        dpd.remove(obj, 0);
      }
      DoManager.getInstance().startAddToHistoryState();
    }
  }
}
