/*
 * Copies the settings of one object onto another as an undoable operation, keeping the target's
 * existing group addresses where they still fit. The first execute walks the target's datapoint
 * descriptors through clearGAs, storing each datapoint's address list in oldGAs and removing the
 * addresses. It then resets the target and copies the properties reachable from the given
 * descriptor group's subgroups. After the copy it clears any addresses that came along and re-adds
 * the stored ones that the target's datapoints still accept. Redo repeats this with the map filled
 * by execute, and undo resets the target without copying before re-adding the same stored
 * addresses, so execute must run before either.
 */
package com.zennotec.ipp.parameters.common;

import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.CPResourceDescriptor;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.Type;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.LogUtils;
import com.zennotec.ipp.parameters.Messages;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class CopyFromPanelOperation extends AbstractOperation implements IDoManagerOperation {
	private IObject src;
	private IObject dst;
	/**
	 * Datapoint to address list as found on the target when execute ran; redo and undo only read
	 * it, because they call clearGAs with a null map.
	 */
	private Map<DataPointDescriptor, List<GroupAddress>> oldGAs = new HashMap<DataPointDescriptor, List<GroupAddress>>();
	/**
	 * Group whose editor subgroups define which properties copyProperties transfers from src to
	 * dst.
	 */
	private PropertyDescriptorGroup panelProps;

	public CopyFromPanelOperation(IObject src, IObject dst, PropertyDescriptorGroup propertyDescriptorGroup) {
		// The label is the localized operation name, a space, then the source object's name.
		super(Messages.getString("PropertiesControlsManager.CopyFromOpName") + ' ' + src.getName()); //$NON-NLS-1$
		this.src = src;
		this.dst = dst;
		panelProps = propertyDescriptorGroup;
	}

	/**
	 * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(IProgressMonitor,
	 *      IAdaptable)
	 */
	@Override
	public IStatus execute(@SuppressWarnings("unused") IProgressMonitor monitor, @SuppressWarnings("unused") IAdaptable info)
			throws ExecutionException {

		// Opens an update bracket on the target that the IOBJECT_CONFIGURATION_UPDATED event at
		// the end closes.
		IObjectEventDispatcher.fireEvent(new IObjectEvent(dst.getParent(), dst,
				IObjectEvent.Type.IOBJECT_UPDATE_STARTED, -1), dst.getListeners());

		// The address removal runs between stopAddToHistoryState and startAddToHistoryState, while
		// the reset and the copy run after recording has been started again.
		DoManager.getInstance().stopAddToHistoryState();
		clearGAs(dst, dst.getPropertyDescriptors(), oldGAs);
		DoManager.getInstance().startAddToHistoryState();
		// MetaDataManager events stay disabled through the reset, the copy and the second clear,
		// and are enabled again before the saved addresses are re-added.
		MetaDataManager.disableEvents();
		dst.resetConfiguration();
		copyProperties();
		DoManager.getInstance().stopAddToHistoryState();
		// A null map removes whatever addresses the copy placed on the target without overwriting
		// the lists saved in oldGAs.
		clearGAs(dst, dst.getPropertyDescriptors(), null);
		MetaDataManager.enableEvents();

		for (DataPointDescriptor dpd : oldGAs.keySet()) {
			List<GroupAddress> addresses = oldGAs.get(dpd);
			for (GroupAddress addr : addresses) {

				// A saved address is dropped when the target's datapoint is hidden or read-only,
				// or when its data type cannot take the address's type.
				if (dpd.isVisible(dst) && dpd.isEditable(dst) && (dpd.getDataType(dst).getEibType().canBeAssigned(getEIBType(addr)))) {
					dpd.add(dst, addr);
				}
			}
		}
		DoManager.getInstance().startAddToHistoryState();

		// Operations get a repaint request; any other target gets a name-change event carrying its
		// current name.
		IObjectEventDispatcher.fireEvent(
				dst instanceof IOperation ?
						new IObjectEvent(dst, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null) :
						new IObjectEvent(dst, IObjectEvent.Type.IOBJECT_NAME_CHANGE, null, dst.getName()),
				dst.getListeners());
		IObjectEventDispatcher.fireEvent(new IObjectEvent(dst.getParent(), dst,
				IObjectEvent.Type.IOBJECT_CONFIGURATION_UPDATED, -1), dst.getListeners());

		return Status.OK_STATUS;
	}

	/**
	 * @see IUndoableOperation#redo(IProgressMonitor,
	 *      IAdaptable)
	 */
	@Override
	public IStatus redo(@SuppressWarnings("unused") IProgressMonitor monitor, @SuppressWarnings("unused") IAdaptable info)
			throws ExecutionException {

		IObjectEventDispatcher.fireEvent(new IObjectEvent(dst.getParent(), dst,
				IObjectEvent.Type.IOBJECT_UPDATE_STARTED, -1), dst.getListeners());

		//clear all EIBAddresses
		DoManager.getInstance().stopAddToHistoryState();
		// Unlike execute, passes null so the addresses saved by execute are kept unchanged for
		// this and later redos.
		clearGAs(dst, dst.getPropertyDescriptors(), null);
		DoManager.getInstance().startAddToHistoryState();
		MetaDataManager.disableEvents();
		dst.resetConfiguration();
		copyProperties();
		DoManager.getInstance().stopAddToHistoryState();
		clearGAs(dst, dst.getPropertyDescriptors(), null);
		MetaDataManager.enableEvents();

		//restore EIBAddresses
		for (DataPointDescriptor dpd : oldGAs.keySet()) {
			List<GroupAddress> addresses = oldGAs.get(dpd);
			for (GroupAddress addr : addresses) {

				// Re-adds the kept addresses where the datapoint is visible, editable and of a fitting type.
				if (dpd.isVisible(dst) && dpd.isEditable(dst) && (dpd.getDataType(dst).getEibType().canBeAssigned(getEIBType(addr)))) {
					dpd.add(dst, addr);
				}
			}
		}

		DoManager.getInstance().startAddToHistoryState();
		IObjectEventDispatcher.fireEvent(
				dst instanceof IOperation ?
						new IObjectEvent(dst, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null) :
						new IObjectEvent(dst, IObjectEvent.Type.IOBJECT_NAME_CHANGE, null, dst.getName()),
				dst.getListeners());
		IObjectEventDispatcher.fireEvent(new IObjectEvent(dst.getParent(), dst,
				IObjectEvent.Type.IOBJECT_CONFIGURATION_UPDATED, -1), dst.getListeners());

		return Status.OK_STATUS;
	}

	/**
	 * @see IUndoableOperation#undo(IProgressMonitor,
	 *      IAdaptable)
	 */
	@Override
	public IStatus undo(@SuppressWarnings("unused") IProgressMonitor monitor, @SuppressWarnings("unused") IAdaptable info)
			throws ExecutionException {

		IObjectEventDispatcher.fireEvent(new IObjectEvent(dst.getParent(), dst,
				IObjectEvent.Type.IOBJECT_UPDATE_STARTED, -1), dst.getListeners());

		DoManager.getInstance().stopAddToHistoryState();
		clearGAs(dst, dst.getPropertyDescriptors(), null);
		DoManager.getInstance().startAddToHistoryState();
		MetaDataManager.disableEvents();
		// Undo resets the target and copies nothing, then clears whatever addresses the reset left
		// before the saved ones are put back.
		dst.resetConfiguration();
		clearGAs(dst, dst.getPropertyDescriptors(), null);
		MetaDataManager.enableEvents();

		for (DataPointDescriptor dpd : oldGAs.keySet()) {
			List<GroupAddress> addresses = oldGAs.get(dpd);
			for (GroupAddress addr : addresses) {

				if (dpd.isVisible(dst) && dpd.isEditable(dst) && (dpd.getDataType(dst).getEibType().canBeAssigned(getEIBType(addr)))) {
					dpd.add(dst, addr);
				}
			}
		}

		IObjectEventDispatcher.fireEvent(
				dst instanceof IOperation ?
						new IObjectEvent(dst, IObjectEvent.Type.CF_REPAINT_REQUEST, null, null) :
						new IObjectEvent(dst, IObjectEvent.Type.IOBJECT_NAME_CHANGE, null, dst.getName()),
				dst.getListeners());
		IObjectEventDispatcher.fireEvent(new IObjectEvent(dst.getParent(), dst,
				IObjectEvent.Type.IOBJECT_CONFIGURATION_UPDATED, -1), dst.getListeners());

		return Status.OK_STATUS;
	}

	/**
	 * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
	 */
	@Override
	public IObject getChangedIObject() {
		return dst;
	}

	/**
	 * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getRemovedIObjects()
	 */
	@Override
	public List<IObject> getRemovedIObjects() {
		// Copying removes no objects, so null is returned instead of a list.
		return null;
	}

	private void copyProperties() {
		// Only the panel group's editor subgroups are walked here; the group's own properties and
		// its dialog subgroups are not read at this level.
		List<PropertyDescriptorGroup> dialogGroups = panelProps.getEditorSubGroups();
		if (dialogGroups != null) {
			for (PropertyDescriptorGroup gr : dialogGroups) {
				copyGroupProps(gr, src, dst);
			}
		}
	}

	private void copyGroupProps(PropertyDescriptorGroup group, IObject source, IObject dist) {

		List<PropertyDescriptor> props = group.getProperties();

		if (props != null) {
			for (PropertyDescriptor prop : props) {
				// Entries whose editor is a separator are not copied.
				if (prop.getEditorType(source) != PropertyDescriptor.PropertyEditor.SEPARATOR) {
					try {
						if (prop instanceof CPResourceDescriptor
								&& prop.getEditorType(source) == PropertyDescriptor.PropertyEditor.CP_RESOURCE_CHOOSER) {

							CPResourceManager.ResourceType type = ((CPResourceDescriptor) prop).getResourceType();
							// The resource directory is looked up for the source by resource type,
							// so this branch needs the source to be an IPanel.
							File resDir = CPResourceManager.getInstance((IPanel) source).getResourceDirectory(type, source);
							((CPResourceDescriptor) prop).setValue(dist, prop.getCurrentValue(source), false, resDir);

						} else {
							prop.setValue(dist, prop.getCurrentValue(source));
						}
					} catch (NullPointerException e) {
						prop.setValue(dist, prop.getCurrentValue(source));
						LogUtils.log(IStatus.ERROR, "Error in copyGroupProps()", e); //$NON-NLS-1$
					}
				}
			}
		}

		// Recursion is depth-first, editor subgroups before dialog subgroups, so nested groups are
		// copied after their parent's own properties.
		List<PropertyDescriptorGroup> edGroups = group.getEditorSubGroups();
		if (edGroups != null) {
			for (PropertyDescriptorGroup gr : edGroups) {
				copyGroupProps(gr, source, dist);
			}
		}
		List<PropertyDescriptorGroup> dialogGroups = group.getDialogSubGroups();
		if (dialogGroups != null) {
			for (PropertyDescriptorGroup gr : dialogGroups) {

				copyGroupProps(gr, source, dist);
			}
		}

	}

	/**
	 * Recursively removes every address from each datapoint in the group tree, optionally
	 * recording the lists first.
	 */
	private void clearGAs(IObject obj, PropertyDescriptorGroup group, Map<DataPointDescriptor, List<GroupAddress>> gas) {

		if (group == null) {
			return;
		}

		List<DataPointDescriptor> dps = group.getDps();

		if (dps != null) {
			for (DataPointDescriptor dpd : dps) {
				List<GroupAddress> addresses = dpd.getAddresses(obj);
				if (gas != null) {
					// A datapoint reached through more than one group keeps only the list from its
					// last visit, as HashMap.put replaces the entry.
					gas.put(dpd, addresses);
				}

				// Removing from the highest index down keeps the lower indices valid; with three
				// addresses the calls remove index 2, then 1, then 0.
				for (int i = (addresses.size() - 1); i >= 0; i--) {
					dpd.remove(obj, i);
				}
			}
		}
		List<PropertyDescriptorGroup> tmp = group.getEditorSubGroups();

		if (tmp != null) {
			for (PropertyDescriptorGroup g : tmp) {

				clearGAs(obj, g, gas);
			}
		}

		tmp = group.getDialogSubGroups();

		if (tmp != null) {
			for (PropertyDescriptorGroup g : tmp) {
				clearGAs(obj, g, gas);
			}
		}

	}

	private Type.EIBType getEIBType(GroupAddress ga) {

		// Enum.valueOf throws IllegalArgumentException when the type string names no constant and
		// NullPointerException when it is null.
		return Type.EIBType.valueOf(ga.getType());
	}

	@Override
	public String toString() {
		// Produces "[node][dst path][Copy settings from][src path]", with both paths joined by
		// '/'.
		StringBuffer sb = new StringBuffer();
		sb.append('[');
		sb.append(src.getNode());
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
