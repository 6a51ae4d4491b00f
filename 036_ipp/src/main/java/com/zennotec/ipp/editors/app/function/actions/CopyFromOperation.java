package com.zennotec.ipp.editors.app.function.actions;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.Type;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.editors.app.function.model.Connection;
import com.zennotec.ipp.impl.editors.app.function.model.Element;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;

/**
 * An operation to perform a copy from in the function editor.
 */
public class CopyFromOperation extends AbstractOperation implements
		IDoManagerOperation {
	/** The source element */
	private Element src;
	/** The element to copy data to */
	private Element dst;
	/** The initial settings of the copy of the destination */
	private ConfigNode oldDstNode;
	/** The new settings to be applied to the copy of the destination */
	private ConfigNode newDstNode;
	/** Clones of the destination's connections, re-attached on undo */
	private Vector<Connection> connections = new Vector<Connection>();
	/** The UID to set against the copy */
	private Object uid = null;
	/** Store the orignal group addresses for the undo and redo */
	private Map<DataPointDescriptor, List<GroupAddress>> oldGAs = new HashMap<DataPointDescriptor, List<GroupAddress>>();
	/** The parent shell for this operation *if* it is to be run with a dialog. */
	private Shell shell;

	/**
	 * Constructor
	 * 
	 * @param src
	 *            Element to copy values from
	 * @param dst
	 *            Element to copy values to
	 * @param shell
	 *            The parent shell for this operation *if* it is to be run with
	 *            a dialog.
	 */
	public CopyFromOperation(Element src, Element dst, Shell shell) {
		// The label appends the source's toString(), so src must be non-null before any field is
		// set.
		super(Messages.getString("CopyFromOperation.CopyFromOpName") + ' ' + src.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		this.src = src;
		this.dst = dst;
		this.shell = shell;
		// Taken once from the destination. copyConfigNode writes it in place of every "UID" value
		// it copies, so the destination keeps its own identity.
		this.uid = dst.getProperty("UID"); //$NON-NLS-1$
	}

	/**
	 * Indicate that this operation can be executed.
	 * 
	 * @return true or false indicating if this operation can execute
	 */
	public boolean canExecute() {
		boolean result;
		// The size check applies only when the destination is both an IOperation and an
		// IGridElement. canCopySizeMutatorProp then casts the source to IGridElement and the
		// destination's parent to IScreen.
		if (dst instanceof IOperation && dst instanceof IGridElement) {
			result = canCopySizeMutatorProp();
		} else {
			result = true;
		}
		return result && super.canExecute();
	}

	/**
	 * Execute this operation
	 * 
	 * @param monitor
	 *            an IProgressMonitor
	 * @param info
	 *            IAdaptable
	 * @return returns an IStatus indicating the completion state of the
	 *         execution
	 * @throws ExecutionException
	 *             if a problem is encountered.
	 */
	@SuppressWarnings("nls")
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// Clear the property descriptor cache for the destination to ensure
		// that
		// we do not end up with bad cached reflection data.
		CopyFromOperation.clearPDCache(this.dst, this.dst
				.getPropertyDescriptors());

		// Store the initial state of the dst Node
		this.oldDstNode = new ConfigNode();
		// Snapshot taken before any change. undo() copies it back into the destination.
		copyConfigNode(this.dst.getNode(), this.oldDstNode);

		// Remove any existing group address assignments from the destination
		// element.
		// Note: adding/removing of group addresses should not be placed on the
		// *undo/redo* stack!!!
		DoManager.getInstance().stopAddToHistoryState();
		// This is the only call that fills oldGAs. redo() and undo() re-apply these saved lists,
		// so the saved assignments stay the ones from before the first execute.
		clearGAs(this.dst, this.dst.getPropertyDescriptors(), this.oldGAs);
		DoManager.getInstance().startAddToHistoryState();
		// We are not interested in the remove GA in PropertyUpdateEvents.
		MetaDataManager.disableEvents();

		// Store connections and clone them
		this.connections = this.dst.getConnections();
		// Each entry is replaced in place by its clone. undo() re-attaches these clones.
		for (int i = 0; i < this.connections.size(); i++) {
			Connection t;
			t = this.connections.elementAt(i);
			this.connections.setElementAt(t.clone(), i);
		}

		// Copy the config node data from the source to the destination
		copyConfigNode(this.src.getNode(), this.dst.getNode());

		// Stop 'add to history' transaction so we do not allow these property
		// setting calls to be undone.
		DoManager.getInstance().stopAddToHistoryState();

		// Clear the group address data set by the copyConfigNode().
		clearGAs(this.dst, this.dst.getPropertyDescriptors(), null);

		// Now raise events for property updates.
		MetaDataManager.enableEvents();

		// Re-attach the original group addresses to the destination element
		// with filtering to ensure only valid GA are attached.
		for (DataPointDescriptor dpd : this.oldGAs.keySet()) {
			// The destination now carries the source's settings, so each saved address is re-added
			// only where its datapoint is visible and editable there. Where the datapoint has a
			// data type, the address's EIB type must also be assignable to it.
			List<GroupAddress> addresses = this.oldGAs.get(dpd);
			for (GroupAddress addr : addresses) {
				if (dpd.isVisible(this.dst)
						&& dpd.isEditable(this.dst)
						&& (dpd.getDataType(this.dst) == null || dpd
								.getDataType(this.dst).getEibType()
								.canBeAssigned(getEIBType(addr)))) {
					// History is stopped and events are enabled here. The re-assignment is
					// therefore announced to listeners but never lands on the undo stack.
					dpd.add(this.dst, addr);
				}
			}
		}

		// Restart 'add to history' tracking so that subsequent operations may
		// be placed on the undo/redo stack
		DoManager.getInstance().startAddToHistoryState();

		return Status.OK_STATUS;
	}

	/**
	 * Repeat the operation on redo.
	 * 
	 * @param monitor
	 *            an IProgressMonitor
	 * @param info
	 *            IAdaptable
	 * @return returns an IStatus indicating the completion state of the redo
	 * @throws ExecutionException
	 *             if a problem is encountered.
	 */
	@SuppressWarnings("nls")
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// Clear the property descriptor cache for the destination to ensure
		// that
		// we do not end up with bad cached reflection data.
		CopyFromOperation.clearPDCache(this.dst, this.dst
				.getPropertyDescriptors());

		// Remove group addresses
		DoManager.getInstance().stopAddToHistoryState();
		// newDstNode is only written by undo(), so this relies on redo following an undo.
		clearGAs(this.dst, this.dst.getPropertyDescriptors(), null);
		DoManager.getInstance().startAddToHistoryState();
		// We are not interested in the remove GA in PropertyUpdateEvents.
		MetaDataManager.disableEvents();

		// Copy node
		copyConfigNode(this.newDstNode, this.dst.getNode());

		// Stop 'add to history' transaction (in case these calls get added to
		// the undo/redo
		// stack)
		DoManager.getInstance().stopAddToHistoryState();
		// Remove group addresses
		clearGAs(this.dst, this.dst.getPropertyDescriptors(), null);
		// Events stay off through the node copy and the clearGAs after it, so listeners never see
		// those removals. They come back on before the addresses are re-added.
		MetaDataManager.enableEvents();

		// Re-attach group address data. (With filtering)
		for (DataPointDescriptor dpd : this.oldGAs.keySet()) {
			List<GroupAddress> addresses = this.oldGAs.get(dpd);
			for (GroupAddress addr : addresses) {
				if (dpd.isVisible(this.dst)
						&& dpd.isEditable(this.dst)
						&& (dpd.getDataType(this.dst) == null || dpd
								.getDataType(this.dst).getEibType()
								.canBeAssigned(getEIBType(addr)))) {
					dpd.add(this.dst, addr);
				}
			}
		}

		// Start history tracking
		DoManager.getInstance().startAddToHistoryState();

		return Status.OK_STATUS;
	}

	/**
	 * Undo the operation.
	 * 
	 * @param monitor
	 *            an IProgressMonitor
	 * @param info
	 *            IAdaptable
	 * @return returns an IStatus indicating the completion state of the undo
	 * @throws ExecutionException
	 *             if a problem is encountered.
	 */
	@SuppressWarnings("nls")
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// Clear the property descriptor cache for the destination to ensure
		// that
		// we do not end up with bad cached reflection data.
		CopyFromOperation.clearPDCache(this.dst, this.dst
				.getPropertyDescriptors());

		// Store new node info
		this.newDstNode = new ConfigNode();
		// Captures the post-execute state so a later redo can copy it back.
		copyConfigNode(this.dst.getNode(), this.newDstNode);
		// Remove GAs - without undo tracking
		DoManager.getInstance().stopAddToHistoryState();
		clearGAs(this.dst, this.dst.getPropertyDescriptors(), null);
		DoManager.getInstance().startAddToHistoryState();
		// We are not interested in the remove GA in PropertyUpdateEvents.
		MetaDataManager.disableEvents();

		// Reattach connections
		for (Connection connection : this.connections) {
			// Connections are re-attached before the old node is restored.
			connection.attachSource();
			connection.attachTarget();
		}

		// Reinitialise node that was overwritten on execute().
		copyConfigNode(this.oldDstNode, this.dst.getNode());
		// Stop 'add to history' so the GA changes below are not undoable.
		DoManager.getInstance().stopAddToHistoryState();
		// Remove any GAs set while copying the node
		clearGAs(this.dst, this.dst.getPropertyDescriptors(), null);
		// (We are not interested in the GAs that need to be removed in
		// PropertyUpdateEvents in this transaction. Indeed if the group address
		// config panel is open (or updated later on) these changes to the GA
		// data
		// will overwrite and destroy the original addresses setup on the
		// element
		// by the block editor.)
		MetaDataManager.enableEvents();

		// As we have now removed any existing group address assignments assign
		// them to the destination element.
		for (DataPointDescriptor dpd : this.oldGAs.keySet()) {
			List<GroupAddress> addresses = this.oldGAs.get(dpd);
			for (GroupAddress addr : addresses) {
				// Unlike execute and redo, there is no type check. These addresses are returned to
				// the settings they were originally saved from.
				if (dpd.isVisible(this.dst) && dpd.isEditable(this.dst)) {
					dpd.add(this.dst, addr);
				}
			}
		}

		// Start history tracking
		DoManager.getInstance().startAddToHistoryState();
		return Status.OK_STATUS;
	}

	/**
	 * Get a reference to the StateObject that this operation changes.
	 * 
	 * @return a reference to the StateObject that this operation changes
	 */
	public IObject getChangedIObject() {
		return this.dst;
	}

	/**
	 * Get a list of IObjects deleted/removed in the operation.
	 * 
	 * @return a list of IObjects deleted/removed in the operation
	 */
	@SuppressWarnings("unchecked")
	public List<IObject> getRemovedIObjects() {
		// This operation removes no objects.
		return null;
	}

	/**
	 * Recursively copies the contents of a ConfigNode into another ConfigNode.
	 * (require special copy code so that the destination UID is replaced with
	 * the correct UID.)
	 * 
	 * @param src
	 *            The ConfigNode to copy from.
	 * @param dst
	 *            The ConfigNode to copy to.
	 */
	@SuppressWarnings("unchecked")
	protected void copyConfigNode(ConfigNode src, ConfigNode dst) {
		// Clear any existing properties
		dst.clearAll();

		// Copy the config node name
		if (src.getName() != null) {
			// A null source name leaves the destination name as it was.
			dst.setName(src.getName());
		}

		// Copy all properties
		Enumeration<String> sourceProps = src.propertyKeys();
		if (sourceProps != null) {
			while (sourceProps.hasMoreElements()) {
				String key = sourceProps.nextElement();
				// Intercept the UID of the destination.
				dst.setProperty(key, (key.equals("UID")) ? this.uid : src //$NON-NLS-1$
						.getProperty(key));
			}
		}

		// Copy all children and thier properties.
		int children = src.getChildrenCount();
		if (children > 0) {
			for (int i = 0; i < children; i++) {
				ConfigNode srcChild = src.getChildAt(i);
				ConfigNode dstChild = new ConfigNode();

				// Recursion depth equals the tree depth. Children are appended in source order, so
				// indexes match the source.
				copyConfigNode(srcChild, dstChild);
				dst.addChild(dstChild);
			}
		}
	}

	/**
	 * Clear the group address associations and optionally save the original
	 * associations in a Map.
	 * 
	 * @param obj
	 *            The object whose group addresses are cleared.
	 * @param group
	 *            The PropertyDescriptorGroup to process.
	 * @param gas
	 *            The Map to write the original GA associations to. (A null
	 *            value supresses this.)
	 */
	private void clearGAs(IObject obj, PropertyDescriptorGroup group,
			Map<DataPointDescriptor, List<GroupAddress>> gas) {
		// Handle null group
		if (group == null) {
			return;
		}

		// Remove all the GAs in this group
		List<DataPointDescriptor> dps = group.getDps();
		if (dps != null) {
			for (DataPointDescriptor dpd : dps) {
				List<GroupAddress> addresses = dpd.getAddresses(obj);
				// Save original addresses to Map if required.
				if (gas != null) {
					// The list is stored before the removals below. When gas is null, nothing is
					// kept.
					gas.put(dpd, addresses);
				}
				// Removal runs from the highest index down, so the indexes still to be removed
				// stay valid. Size is read once, before the first removal.
				for (int i = addresses.size() - 1; i >= 0; i--) {
					dpd.remove(obj, i);
				}
			}
		}

		// Process any subgroups
		List<PropertyDescriptorGroup> tmp = group.getEditorSubGroups();
		if (tmp != null) {
			for (PropertyDescriptorGroup g : tmp) {
				// Editor and dialog subgroups are both walked, so nested datapoints are cleared
				// too.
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

	/**
	 * Determine if the "copy size" property can be correctly applied. If the
	 * size cannot be set, the user will be notified - and this property can be
	 * used to abort the copy.
	 * 
	 * @return true or false indicating if the size of the destination can be
	 *         set correctly
	 */
	private boolean canCopySizeMutatorProp() {
		// Check width and height
		int newWidth = ((IGridElement) this.src).getWidth();
		// Width is checked first. If it fails, the user sees one error dialog and height is not
		// checked.
		if (!((IScreen) dst.getParent()).canResize(this.dst,
				PropertyDescriptor.SizeMutator.X_MUTATOR, newWidth)) {
			MessageDialog.openErrorDialog(this.shell,
					Messages.getString("CopyFromOperation.CopySize"), //$NON-NLS-1$
					Messages.getString("CopyFromOperation.UnableToResizeControlFrame")); //$NON-NLS-1$
			return false;
		}

		int newHeight = ((IGridElement) this.src).getHeight();
		if (!((IScreen) dst.getParent()).canResize(this.dst,
				PropertyDescriptor.SizeMutator.Y_MUTATOR, newHeight)) {
			MessageDialog.openErrorDialog(this.shell,
					Messages.getString("CopyFromOperation.CopySize"), //$NON-NLS-1$
					Messages.getString("CopyFromOperation.UnableToResizeControlFrame")); //$NON-NLS-1$
			return false;
		}

		return true;
	}

	/**
	 * Determine the EIB Type of the supplied GroupAddress
	 * 
	 * @param ga
	 *            The GroupAddress whose EIB Type is required.
	 * @return The EIB Type for the supplied Group Address
	 */
	private Type.EIBType getEIBType(GroupAddress ga) {
		// The enum constant is looked up by the group address's type value.
		return Type.EIBType.valueOf(ga.getType());
	}

	/**
	 * This utility method recursively clears the property descriptor cache for
	 * a specified property descriptor group. It is used to clear the cache when
	 * the object type is different to the target object (e.g. due to copy from
	 * operation.) We need to clear the cache because when the MutableInfo for
	 * the type is retrieved, the method can be processed incorrectly if the
	 * cache is returning a previously used PropertyDescriptor for the newly
	 * assigned object type. (It might be the same thing - but in this example,
	 * the destination object could be a control variable or function - two very
	 * differnet represenstations for the UID property descriptor.)
	 * 
	 * @param obj
	 *            The object whose cached data is cleared
	 * @param pdg
	 *            The property descriptor group to process
	 */
	public static void clearPDCache(IObject obj, PropertyDescriptorGroup pdg) {
		// Process any properties in this group.
		List<PropertyDescriptor> pds = pdg.getProperties();
		// Unlike clearGAs, this method has no null check on pdg, so callers must pass a non-null
		// group.
		if (pds != null) {
			for (PropertyDescriptor pd : pds) {
				pd.clearCache(obj);
			}
		}

		// Process all sub-groups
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

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append('[');
		// Prints "null" until the first undo has stored newDstNode.
		sb.append(this.newDstNode);
		sb.append("]["); //$NON-NLS-1$
		sb.append(ObjectUtil.getPath(this.dst, '/'));
		sb.append("]["); //$NON-NLS-1$
		sb.append("Copy settings from"); //$NON-NLS-1$
		sb.append("]["); //$NON-NLS-1$
		sb.append(ObjectUtil.getPath(this.src, '/'));
		sb.append(']');

		return sb.toString();
	}

}
