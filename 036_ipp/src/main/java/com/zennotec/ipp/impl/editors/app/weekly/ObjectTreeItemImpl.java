/*
 * Shows a weekly timer application's data points as header rows (level 0), each followed by one
 * row per group address assigned to it (level 1). generateTree builds these rows from the object's
 * map of group address vectors. drop and dropAccept check and insert dragged newline-separated
 * group address labels, and delete and resetObject remove addresses from the same map; each change
 * is followed by propertyChange(null). The selected row is saved in the active editor object's
 * "objectSelection" and "objectSelectionObject" properties, and generateTree restores it when the
 * saved object is this one.
 */
package com.zennotec.ipp.impl.editors.app.weekly;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.Type;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.editors.core.EditorArea;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.screen.ObjectTreeItem;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;

/**
 * The Class ObjectTreeItemImpl.
 */
public class ObjectTreeItemImpl extends ObjectTreeItem {
	
	/** The editor. */
	private WeeklyTimerEditor editor;
	
	/** The Delete key filter, registered once on the display. */
	private Listener deleteKeyFilter;
	
	/**
	 * Instantiates a new object tree item impl.
	 * 
	 * @param main
	 *            the main
	 * @param selectedBackround
	 *            the selected backround
	 * @param obj
	 *            the obj
	 * @param singleRow
	 *            the single row
	 */
	public ObjectTreeItemImpl(Composite main, Color selectedBackround, IObject obj, boolean singleRow) {
		super(main, selectedBackround, obj, singleRow);
	}
	
	/**
	 * Instantiates a new object tree item impl.
	 * 
	 * @param main
	 *            the main
	 * @param selectedBackround
	 *            the selected backround
	 * @param obj
	 *            the obj
	 * @param editor
	 *            the editor
	 */
	public ObjectTreeItemImpl(Composite main, Color selectedBackround, IObject obj, WeeklyTimerEditor editor) {
		this(main, selectedBackround, obj, false);
		// The editor is set only by this constructor; focusGained reads its display to install the
		// Delete key filter.
		this.editor = editor;
	}	
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.editors.core.screen.ObjectTreeItem#delete(org.eclipse.swt.widgets.Control)
	 */
	@Override
	public void delete(Control main) {
		final GAData current = items.get(selection);
		final int oldSel = selection;
		try {
			// Saves the row above the deleted one, so that row is selected when generateTree next
			// reads these properties for this object.
			EditorArea.getActiveEditorObject().setIppProperty("objectSelection", oldSel - 1);
			EditorArea.getActiveEditorObject().setIppProperty("objectSelectionObject", obj);

			// the data point number follows the prefix in the descriptor id
			String id = current.getDpd().getId();
			String prefix = "CP-TPRG.DATA_POINTS.DP";
			int prefixLength = prefix.length();
			// The data point number is whatever follows the prefix, e.g. "CP-TPRG.DATA_POINTS.DP3"
			// gives 3; a non-numeric suffix throws and is logged by the catch below.
			int dpNumber = new Integer(id.substring(prefixLength));

			final Vector<GroupAddress> dpdGAs = ((WeeklyTimersApplication) obj).getObjectsGAs().get(dpNumber);
			// A level 1 row's index is its position in its data point's vector, so it picks the
			// matching address.
			final GroupAddress ga = dpdGAs.get(current.getIndex());
			dpdGAs.remove(ga);
			propertyChange(null);
			if (!content.isDisposed()) {
				content.forceFocus();
				selection = oldSel - 1;
				focusGained(null);
				content.setRedraw(false);
				// Turning redraw off and back on makes the control repaint with the moved
				// selection.
				content.setRedraw(true);
			}

		} catch (Throwable t) {
			LogUtil.logError(getClass(), "delete() " + main, t);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.editors.core.screen.ObjectTreeItem#drop(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	@Override
	public void drop(DropTargetEvent event) {
		try {
			Point location = content.toControl(event.x, event.y);
			// Converts the drop point to a row: with a height of 20 and y of 45 this gives row 2,
			// with 5 pixels into that row.
			int i = location.y / height;
			if (i >= items.size()) {
				event.detail = DND.DROP_NONE;
				return;
			}
			int index = i;
			int level = items.get(index).level;
			// Walks up to the data point header that owns the target row.
			while (level == 1) {
				index--;
				level = items.get(index).level;
			}
			level = items.get(i).level;
			index = i - index;
			
			String data = ObjectsRegistry.getCurrentDragSource().toString();
			int relativeY = location.y % height;
			// A drop on a header moves i to the header's last address row, so the addresses are
			// appended; e.g. a header at row 2 with three addresses gives i = 5.
			if (level == 0) {
				DataPointDescriptor descriptor = items.get(i).getDpd();

				String id = descriptor.getId();
				String prefix = "CP-TPRG.DATA_POINTS.DP";
				int prefixLength = prefix.length();
				int dpNumber = new Integer(id.substring(prefixLength));

				final Vector<GroupAddress> gas = ((WeeklyTimersApplication) obj).getObjectsGAs().get(dpNumber);
				
				index = gas.size();
				i = i + index;
			}
			// Header drops always advance, while on an address row only the lower half inserts
			// after it and the upper half inserts before it; in the example i becomes 6.
			if (relativeY >= (level == 0 ? 0 : height / 2)) {
				i++;
				index++;
			}

			// The row above the insertion point is either the header or one of its addresses, so
			// it always gives the owning data point.
			DataPointDescriptor descriptor = items.get(i - 1).getDpd();
			final String[] gaStrings = data.split("\n");
			for (int k = 0; k < gaStrings.length; k++) {

				GAData parentDPD = items.get(i - 1);
				// The new address index is 0 directly under a header, otherwise one more than the
				// row above; in the example the new row gets index 3.
				GAData item = new GAData(image_ga_13, 1, gaStrings[k], (parentDPD.level == 0 ? parentDPD.getDpd() : parentDPD.getDpd()), (parentDPD.level == 0 ? 0 : parentDPD.getIndex() + 1));

				items.add(i, item);

				final GroupAddress ga = Project.getActiveProject().getGroupAddress(gaStrings[k]);

				String id = descriptor.getId();

				String prefix = "CP-TPRG.DATA_POINTS.DP";

				int prefixLength = prefix.length();

				int dpNumber = new Integer(id.substring(prefixLength));

				final Vector<GroupAddress> dpdGAs = ((WeeklyTimersApplication) obj).getObjectsGAs().get(dpNumber);
				// Inserts at the same position as the tree row, keeping row indexes and vector
				// positions aligned.
				dpdGAs.add(item.getIndex(), ga);

				// Each further dragged address goes below the one just inserted.
				i++;
			}
			propertyChange(null);

		} catch (Exception e) {
			LogUtil.logError(getClass(), "drop() " + event, e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.editors.core.screen.ObjectTreeItem#dropAccept(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	@Override
	public void dropAccept(DropTargetEvent event) {
		// Any of these checks rejects the drop: no drag source, an object or tree being dragged,
		// an empty tree, or a template object.
		if (ObjectsRegistry.getCurrentDragSource() == null) {
			event.detail = DND.DROP_NONE;
			return;
		}
		if (ObjectsRegistry.getCurrentDragSource() instanceof IObject) {
			event.detail = DND.DROP_NONE;
			return;
		}
		if (ObjectsRegistry.getCurrentDragSource() instanceof Tree) {
			event.detail = DND.DROP_NONE;
			return;
		}
		if (items.size() == 0) {
			event.detail = DND.DROP_NONE;
			return;
		}
		if (obj.isTemplate()) {
			event.detail = DND.DROP_NONE;
			return;
		}
		try {
			Point relative = content.toControl(event.x, event.y);
			int i = relative.y / height;
			if (i >= items.size()) {
				event.detail = DND.DROP_NONE;
				return;
			}
			int index = i;
			int level = items.get(index).level;

			while (index >= 0 && level == 1)
				index--;
			index = i - index;
			String data = ObjectsRegistry.getCurrentDragSource().toString();
			GroupAddress ga = Project.getActiveProject().getGroupAddress(data);
			int relativeY = relative.y % height;
			// Uses the same half-row rule as drop, so i - 1 is the row that will sit above the
			// inserted addresses.
			if (relativeY >= (level == 0 ? 0 : height / 2))
				i++;

			if (i > 0) {
				DataPointDescriptor descriptor = items.get(i - 1).getDpd();
				final Vector<GroupAddress> dpdGAs;

				String id = descriptor.getId();

				String prefix = "CP-TPRG.DATA_POINTS.DP";

				int prefixLength = prefix.length();

				int dpNumber = new Integer(id.substring(prefixLength));

				dpdGAs = ((WeeklyTimersApplication) obj).getObjectsGAs().get(dpNumber);

				String[] gaStrings = data.split("\n");

				// Every dragged address is checked: one already assigned to this data point, or
				// one whose type can't be assigned to a fixed data type, rejects the drop.
				for (int k = 0; k < gaStrings.length; k++) {
					ga = Project.getActiveProject().getGroupAddress(gaStrings[k]);
					if (dpdGAs.indexOf(ga) >= 0) {
						event.detail = DND.DROP_NONE;
					}
					if (!descriptor.isAutoDataType()) {
						if (!descriptor.getDataType(obj).getEibType().canBeAssigned(Type.EIBType.valueOf(ga.getType())))
							event.detail = DND.DROP_NONE;
					}
				}
			} else {
				// A drop above the first row has no owning data point and is refused.
				event.detail = DND.DROP_NONE;
			}
		} catch (Exception e) {
			LogUtil.logError(getClass(), "dropAccept() " + event, e);
		}
	}

	@Override
	public void resetObject(Control main) {
		final GAData current = items.get(selection);

		// Keeps the current row selected, unlike delete, which moves the selection up.
		EditorArea.getActiveEditorObject().setIppProperty("objectSelection", selection);
		EditorArea.getActiveEditorObject().setIppProperty("objectSelectionObject", obj);
		
		boolean removed = false;
		String id = current.getDpd().getId();
		String prefix = "CP-TPRG.DATA_POINTS.DP";
		int prefixLength = prefix.length();
		int dpNumber = new Integer(id.substring(prefixLength));

		final Vector<GroupAddress> dpdGAs = ((WeeklyTimersApplication) obj).getObjectsGAs().get(dpNumber);
		
		// Removes every address assigned to the selected row's data point.
		while (dpdGAs.size() > 0) {
			final GroupAddress ga = dpdGAs.get(0);
			dpdGAs.remove(ga);
			removed = true;
		}
		// Only when the data point had no addresses does a reset restore the descriptor's default
		// KNX flags and clear its store property, with both changes in one DoManager batch.
		if (!removed) {
			DoManager.getInstance().startBackwardBatch();
			current.getDpd().setStoreProperty(obj, false);
			current.getDpd().setObjectKnxFlags(obj, current.getDpd().getKnxFlags());
			DoManager.getInstance().stopBackwardBatch();
		}	
		propertyChange(null);
	}
		
	@Override
	public void focusGained(FocusEvent e) {
		super.focusGained(e);
		
		// The filter is added to the whole display only once per item and removed when the content
		// control is disposed.
		if (deleteKeyFilter != null)
			return;
		deleteKeyFilter = new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Because the filter sees every key press on the display, it deletes only when
				// this content has focus and the selection is a valid address row; header rows
				// have index -1.
				if (e.type == SWT.KeyDown && e.keyCode == SWT.DEL && !content.isDisposed() && content.isFocusControl() && selection > -1 && items.size() > selection && items.get(selection).getIndex() != -1) {
					delete(ActionRegistry.getFocusedControl());					
				}				
			}
		};
		editor.getDisplay().addFilter(SWT.KeyDown, deleteKeyFilter);
		content.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event e) {
				editor.getDisplay().removeFilter(SWT.KeyDown, deleteKeyFilter);
			}
		});
	}
	
	@Override
	protected void generateTree(IObject obj, List<DataPointDescriptor> descriptors, String parent) {
		// A non-empty parent becomes a localized path prefix ending in a backslash.
		if (parent.length() != 0)
			parent = getLocalized(parent) + "\\";
		Hashtable<Integer, Vector<GroupAddress>> dpdGAs = ((WeeklyTimersApplication) obj).getObjectsGAs();
		Image icon;
		for (int i = 0; i < descriptors.size(); i++) {
			// Data points with no vector in the map get no rows.
			if (dpdGAs.get(i) != null) {
				DataPointDescriptor current = descriptors.get(i);
				icon = null;
				if ((this.treeHide == null) && (current.isEditable(obj)) && (current.isVisible(obj))) {
					int flags = current.getObjectKnxFlags(obj);

					int rwFlags = DataPointDescriptor.KnxFlags.T_EN.mask | DataPointDescriptor.KnxFlags.W_EN.mask;
					// Only W_EN set gives the data-in icon and only T_EN gives the out icon; both
					// or neither give the in/out icon.
					if ((flags & rwFlags) == DataPointDescriptor.KnxFlags.W_EN.mask) {
						icon = image_data_in_def;
					} else {
						if ((flags & rwFlags) == DataPointDescriptor.KnxFlags.T_EN.mask) {
							icon = image_out_def;
						} else {
							icon = image_in_out_def;
						}
					}
					// Header rows use index -1, which the Delete filter uses to tell them apart
					// from address rows.
					items.add(new GAData(icon, 0, parent + getLocalized(current.getDataPointNameKey(obj)), current, -1));
					List<GroupAddress> addresses = ((List<GroupAddress>) dpdGAs.get(i));
					for (int k = 0; k < addresses.size(); k++)
						items.add(new GAData(image_ga_13, 1, GroupAddress.getAsLabel(addresses.get(k)), current, k));
				}
			}
		}
		// Restores the selection saved by delete or resetObject, but only for the same object.
		if (EditorArea.getActiveEditorObject().getIppProperty("objectSelectionObject") == obj) {
			selection = (Integer) EditorArea.getActiveEditorObject().getIppProperty("objectSelection");
		}
	}
}
