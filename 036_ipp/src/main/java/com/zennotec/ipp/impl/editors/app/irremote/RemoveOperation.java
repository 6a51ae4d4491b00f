/*
 * Undoable operation that compacts the application's data point list and can restore it
 * afterwards. The first execute or redo takes a deep copy of the application's configuration node
 * tree and a clone of its IPP properties. It then moves group addresses down into data points that
 * have none. Undo writes that first copy back, so it always returns to the state from before the
 * first run. The constructor registers the operation in the DoManager default context.
 */
package com.zennotec.ipp.impl.editors.app.irremote;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;

import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RemoveOperation extends AbstractOperation implements IDoManagerOperation {

	private IRRemoteEditorApplication application;

	/**
	 * Snapshot made once by storeData; while it is non-null, later runs keep the original copy.
	 */
	private ConfigNode initialConfiguration;
	private Properties ippProps;

	public RemoveOperation(String label, IRRemoteEditorApplication appl) {
		super(label);
		this.application = appl;
		// Joining the default context lets the shared undo history track this operation.
		addContext(DoManager.getDefaultContext());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse
	 * .core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		storeData();
		clearGAs();
		return Status.OK_STATUS;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse
	 * .core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		storeData();
		clearGAs();
		return Status.OK_STATUS;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse
	 * .core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		resetData();
		return Status.OK_STATUS;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
	 */
	public IObject getChangedIObject() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zennotec.ipp.core.undo.IDoManagerOperation#getRemovedIObjects()
	 */
	public List<IObject> getRemovedIObjects() {
		return null;
	}

	@SuppressWarnings("unchecked")
	private void copy(ConfigNode src, ConfigNode dst) {
		dst.setName(src.getName());

		Enumeration<String> sourceProps = src.propertyKeys();
		if (sourceProps != null) {
			while (sourceProps.hasMoreElements()) {
				String key = sourceProps.nextElement();
				dst.setProperty(key, src.getProperty(key));
			}
		}

		int children = src.getChildrenCount();
		if (children > 0) {
			for (int i = 0; i < children; i++) {
				ConfigNode srcChild = src.getChildAt(i);
				ConfigNode dstChild = new ConfigNode();
				copy(srcChild, dstChild);
				dst.addChild(dstChild);
			}
		}
	}

	private void storeData() {
		// The snapshot is taken only once, so a redo after undo does not overwrite the state that
		// undo must restore.
		if (initialConfiguration == null) {
			initialConfiguration = new ConfigNode();
			copy(application.getNode(), initialConfiguration);
			ippProps = application.getIppProperties() == null ? null : (Properties) application
					.getIppProperties().clone();
		}
	}

	private void resetData() {
		// The live node is cleared and refilled in place rather than replaced, so holders of that
		// node see the restored data.
		application.getNode().clearAll();
		copy(initialConfiguration, application.getNode());
		Properties currentIpp = application.getIppProperties();
		if (currentIpp != null) {
			// The live properties object is emptied and refilled rather than replaced. If no
			// snapshot existed, it stays empty.
			currentIpp.clear();
			if (ippProps != null) {
				for (Object key : ippProps.keySet()) {
					currentIpp.put(key, ippProps.get(key));
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	void clearGAs() {
		List<DataPointDescriptor> dps = application.getPropertyDescriptors().getDps();
		if (dps == null)
			return;

		clearExcessData(dps);
	}

	@SuppressWarnings( { "unchecked", "unused" })
	private void clearExcessData(List<DataPointDescriptor> dps) {

		// Walks from the last position down to the first, handling each descriptor found through
		// hasDPD at that position.
		for (int k = dps.size() - 1; k >= 0; k--) {
			int dpIndex = application.hasDPD(dps, k);
			DataPointDescriptor dpd = dps.get(dpIndex);
			String id = dpd.getId();
			String prefix = "CP-CONTROL.DATA_POINTS.DP";
			int prefixLength = prefix.length();
			// The id must end in a decimal number after the prefix: "CP-CONTROL.DATA_POINTS.DP3"
			// gives 3. Any other suffix makes the Integer constructor throw NumberFormatException.
			int dpNumber = new Integer(id.substring(prefixLength));

			if (dpd.getAddresses(application).size() == 0 && dpNumber < dps.size()) {
				// For an empty data point 3 in a list of 6, shiftDPs runs for source 4 and then 5,
				// moving each later data point's first address down one place.
				for (int i = dpNumber + 1; i < dps.size(); i++) {
					// History recording is paused so the individual moves are not added as
					// separate undo entries. The finally block restarts it even when a shift
					// throws.
					DoManager.getInstance().stopAddToHistoryState();
					try {
						shiftDPs(dps, i);
					} finally {
						DoManager.getInstance().startAddToHistoryState();
					}
				}
				// Nothing shifts into the last slot, so its value format is cleared here. Slot 0
				// is cleared as well when nothing was shifted into it.
				if (dpNumber == dps.size() - 1) {
					application.setValueFormatProperty(dpNumber, null);
				}
				if (dpNumber == 0 && dpd.getAddresses(application).size() == 0) {
					application.setValueFormatProperty(dpNumber, null);
				}
				// Stores the adjusted list back on the application's property descriptors.
				application.getPropertyDescriptors().setDps(dps);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void shiftDPs(List<DataPointDescriptor> dps, int sourceIndex) {
		// The source descriptor is the one hasDPD returns for sourceIndex, and the target is the
		// one it returns for sourceIndex - 1.
		int dpIndex = application.hasDPD(dps, sourceIndex);
		DataPointDescriptor dpd1 = dps.get(dpIndex);

		dpIndex = application.hasDPD(dps, sourceIndex - 1);
		DataPointDescriptor dpd2 = dps.get(dpIndex);

		List<GroupAddress> addresses = dpd1.getAddresses(application);
		// Only the first address moves, together with the source's value. The source's value
		// format is cleared, and the target's value format is set from the moved address.
		if (addresses.size() > 0) {
			GroupAddress ga = addresses.get(0);
			Object value = dpd1.getValue(application);

			application.setValueFormatProperty(sourceIndex, null);
			dpd1.remove(application, 0);
			dpd1.setValue(application, null);

			dpd2.add(application, ga);
			dpd2.setValue(application, value);

			application.setValueFormatProperty(sourceIndex - 1, ga);
		} else {
			// With no address to move, only the source's value format is cleared.
			application.setValueFormatProperty(sourceIndex, null);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.commands.operations.AbstractOperation#toString()
	 */
	@Override
	public String toString() {
		return super.toString();
	}
}
