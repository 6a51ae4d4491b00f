package com.zennotec.ipp.impl.editors.app.alarm;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.Type;
import com.zennotec.ipp.editors.core.EditorArea;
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
 * Tree of every alarm application data point that has a GA vector, each followed by its group
 * addresses as level 1 rows.
 */
public class ObjectTreeItemImpl extends ObjectTreeItem
{
	private AlarmEditor editor;

	private Listener deleteFilter;

    public ObjectTreeItemImpl(Composite main, Color color, IObject obj, boolean initialise)
    {
    	super(main, color, obj, initialise);
    }

    /**
     * Java assigns editor only after the delegated constructor returns. editor is first needed in
     * focusGained.
     */
    public ObjectTreeItemImpl(Composite main, Color color, IObject obj, AlarmEditor editor)
    {
    	// This constructor always passes false for initialise.
    	this(main, color, obj, false);
    	this.editor = editor;
    }

    public void delete(Control control)
    {
        // Stores the row above as the selection, which generateTree below restores when it runs
        // for this object.
        ObjectTreeItem.GAData current = items.get(selection);

        // Save the now current selection.
        int oldSel = selection;

        try
        {
            ///Remember the current selection for this object.
            EditorArea.getActiveEditorObject().setIppProperty("objectSelection", oldSel - 1);
            EditorArea.getActiveEditorObject().setIppProperty("objectSelectionObject", obj);

            String dpID = current.getDpd().getId();
            // Remove "CP-ALCU.DATA_POINTS.DP" only.
            String dpPrefix = "CP-ALCU.DATA_POINTS.DP";
            int prefixLength = dpPrefix.length();
            // "CP-ALCU.DATA_POINTS.DP12" gives key 12 into getObjectsGAs. A non-numeric suffix
            // throws and ends the delete.
            int dpNumber = new Integer(dpID.substring(prefixLength)).intValue();

            Vector<GroupAddress> groupAddresses = ((AlarmApplication)obj).getObjectsGAs().get(dpNumber);
            GroupAddress ga = groupAddresses.get(current.getIndex());
            groupAddresses.remove(ga);

            propertyChange(null);
            // Restore the selection by setting the selection to the old line.
            if (!content.isDisposed())
            {
                content.forceFocus();
                // Set the selection back one so that it moves up to the next object.
                selection = oldSel - 1;
                focusGained(null);
                content.setRedraw(false);
                content.setRedraw(true);
            }
        }
        catch (Throwable t)
        {
            // Failures only print the trace. Properties already set stay set.
            t.printStackTrace();
        }
    }

    public void drop(DropTargetEvent event)
    {
        try
        {
            // Same row arithmetic as in MessageCirclesTree: height 20 and y 65 give row 3 and
            // delta 5.
            Point point = content.toControl(event.x, event.y);

            // Calculate the row, purely to see if it is a DP or GA.
            int row = point.y / height;

            if (row >= items.size())
            {
                event.detail = DND.DROP_NONE;
                return;
            }
            else
            {
                int rowLevel;
                int index = row;
                rowLevel = items.get(index).level;

                while (rowLevel == 1)
                {
                    index--;
                    rowLevel = items.get(index).level;
                }
                // Now index has the selected Data Point for which we are adding a GA to.

                rowLevel = items.get(row).level;

                int oldIndex = row - index;

                String ga = ObjectsRegistry.getCurrentDragSource().toString();

                int delta = point.y % height;
                DataPointDescriptor dp;
                GroupAddress aGA;
                Vector<GroupAddress> groupAddresses;

                // Dropping on a DP row inserts after its last GA.
                if (rowLevel == 0)
                {
                    // Get the DP first.
                    dp = items.get(row).getDpd();
                    // Recalculate the GA index for DP.
                    int dpNumber;
                    String dpID = dp.getId();
                    // Remove "CP-ALCU.DATA_POINTS.DP" only.
                    String dpPrefix = "CP-ALCU.DATA_POINTS.DP";
                    int prefixLength = dpPrefix.length();

                    dpNumber = new Integer(dpID.substring(prefixLength)).intValue();

                    groupAddresses = ((AlarmApplication)obj).getObjectsGAs().get(dpNumber);

                    // oldIndex points to the last GA of the selected DP.
                    oldIndex = groupAddresses.size();
                    // A data point row with n GAs moves row to its last GA. The step below adds
                    // one more, so the new row lands after it.
                    row = row + oldIndex;
                }
                // If the drop is in the lower region of an GA, add 1 to the row.

                int adjust = 0;
                if (rowLevel != 0)
                    adjust = height / 2;
                // adjust is 0 on a data point row, so delta >= adjust always holds there.
                if (delta >= adjust)
                {
                    row++;
                    oldIndex++;
                }

                // Add the GA to the meaning of the DP.
                dp = items.get(row - 1).getDpd();

                ObjectTreeItem.GAData item = new ObjectTreeItem.GAData(image_ga_13, 1, event.data.toString(), items.get(row - 1).getDpd(),
                            (items.get(row - 1).level == 0) ? 0 : items.get(row - 1).getIndex() + 1);
                items.add(row, item);

                aGA = Project.getActiveProject().getGroupAddress(ga);
                String dpID = dp.getId();
                String dpPrefix = "CP-ALCU.DATA_POINTS.DP";
                int prefixLength = dpPrefix.length();
                int dpNumber = new Integer(dpID.substring(prefixLength)).intValue();

                groupAddresses = ((AlarmApplication)obj).getObjectsGAs().get(dpNumber);
                // The vector always receives the GA at its end, independent of the row position.
                groupAddresses.add(aGA);

                ((AlarmApplication)obj).addGaToRefresh(aGA);

                relayoutParent();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /*
     * An event handler executed when a DragSource enters the DropTarget.
     * 
     * @param event the event data
     */
    public void dropAccept(DropTargetEvent event)
    {
        // Check some basic restrictions are met and accept drop.
        if (ObjectsRegistry.getCurrentDragSource() == null)
        {
            event.detail = DND.DROP_NONE;
            return;
        }

        if (ObjectsRegistry.getCurrentDragSource() instanceof IObject)
        {
            event.detail = DND.DROP_NONE;
            return;
        }

        // Dropping from the GA tree.
        if (ObjectsRegistry.getCurrentDragSource() instanceof Tree)
        {
            event.detail = DND.DROP_NONE;
            return;
        }

        // Make sure we have some data first.
        if (items.size() == 0)
        {
            event.detail = DND.DROP_NONE;
            return;
        }

        // Check is this a template object.
        if (obj.isTemplate())
        {
            event.detail = DND.DROP_NONE;
            return;
        }

        try
        {
            // After the adjustment, row - 1 names the data point the GA would join. Both the
            // duplicate check and the type check use it.
            Point point = content.toControl(event.x, event.y);

            // Calculate the row, purely to see if it is a DP or GA.
            int row = point.y / height;

            // Stop drop where row >= items.
            if (row >= items.size())
            {
                event.detail = DND.DROP_NONE;
                return;
            }
            else
            {
                int index;
                int rowLevel;
                index = row;
                rowLevel = items.get(index).level;

                // Index could be -1 so need to check!
                while ((index >= 0) && (rowLevel == 1))
                {
                    index--;
                }

                // Recalculate the GA index for DP.
                index = row - index;

                // Cannot add the same GA again to the list,
                // "first check if the GA already exists in the list..."

                String ga = ObjectsRegistry.getCurrentDragSource().toString();
                GroupAddress dGA = Project.getActiveProject().getGroupAddress(ga);

                int delta = point.y % height;
                DataPointDescriptor dp;
                Vector<GroupAddress> groupAddresses;

                // Adjust level for new drop position.
                int adjust = 0;
                if (rowLevel != 0)
                    adjust = height / 2;
                if (delta >= adjust)
                {
                    row++;
                    index++;
                }

                if (row > 0)
                {
                    dp = items.get(row - 1).getDpd();

                    String dpID = dp.getId();
                    // Remove "CP-ALCU.DATA_POINTS.DP" only.
                    String dpPrefix = "CP-ALCU.DATA_POINTS.DP";
                    int prefixLength = dpPrefix.length();
                    int dpNumber = new Integer(dpID.substring(prefixLength)).intValue();

                    groupAddresses = ((AlarmApplication) obj).getObjectsGAs().get(dpNumber);

                    // Both checks run. Either may set DROP_NONE, and nothing resets it afterwards.
                    if (groupAddresses.indexOf(dGA) >= 0)
                        event.detail = DND.DROP_NONE;

                    // ...now check that the GA type is right:
                    if (! (dp.isAutoDataType() || dp.getDataType(obj).getEibType().canBeAssigned(Type.EIBType
                            .valueOf(dGA.getType()))))
                    {
                        event.detail = DND.DROP_NONE;
                    }
                }
                else
                {
                    event.detail = DND.DROP_NONE;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void resetObject(Control control)
    {
        // A first reset empties the GA vector. A reset with nothing to remove restores the default
        // KNX flags.
        ObjectTreeItem.GAData current = items.get(selection);

        EditorArea.getActiveEditorObject().setIppProperty("objectSelection", selection);
        EditorArea.getActiveEditorObject().setIppProperty("objectSelectionObject", obj);

        boolean removed = false;

        // Get the DP ID.
        String dpID = current.getDpd().getId();
        // Remove "CP-ALCU.DATA_POINTS.DP" only.
        String dpPrefix = "CP-ALCU.DATA_POINTS.DP";
        int prefixLength = dpPrefix.length();
        int dpNumber = new Integer(dpID.substring(prefixLength)).intValue();

        // Use this number in Vector so that the objectsGAs in AlarmApplication are correctly referenced.
        Vector<GroupAddress> groupAddresses = ((AlarmApplication)obj).getObjectsGAs().get(dpNumber);

        while (groupAddresses.size() > 0)
        {
            GroupAddress ga = groupAddresses.get(0);
            groupAddresses.remove(ga);
            // If there are any GAs removed, then it must have been reset!
            removed = true;
        }
        if (!removed)
        {
            // No GAs to remove, so reset the KNX flags to their defaults.
            current.getDpd().setObjectKnxFlags(obj, current.getDpd().getKnxFlags());
        }
        propertyChange(null);
    }

    public void focusGained(FocusEvent event)
    {
        super.focusGained(event);

        // The Delete key deletes only a GA row that lies within range.
        if (deleteFilter == null)
        {
            deleteFilter = new Listener()
            {
                public void handleEvent(Event event)
                {
                    if ((event.type == SWT.KeyDown) && (event.keyCode == SWT.DEL) && (selection > -1)
                            && (items.size() > selection) && (items.get(selection).getIndex() != -1)
                            && !content.isDisposed() && content.isFocusControl())
                    {
                        delete(ActionRegistry.getFocusedControl());
                    }
                }
            };
            editor.getDisplay().addFilter(SWT.KeyDown, deleteFilter);
        }
    }

	@Override
	protected void generateTree(IObject obj, List<DataPointDescriptor> dps, String parentKey)
	{
		GAData item = null;

		if (parentKey.length() != 0)
		{
			parentKey = getLocalized(parentKey) + "\\";
		}

		Hashtable<Integer, Vector<GroupAddress>> dpdGAs = ((AlarmApplication)obj).getObjectsGAs();
		Vector<String> filteredObjects = (Vector<String>)obj.getProperty("FILTERED_DPS");

		// i indexes both dps and dpdGAs, so GA vectors are keyed by list position.
		for (int i = 0; i < dps.size(); i++)
		{
			if (dpdGAs.get(i) == null) // DPs without a GA list don't belong to the application, so skip them.
				continue;

			DataPointDescriptor dp = dps.get(i);
			Image image = null;

			// Filtered IDs are skipped only while treeHide and the filter list are both set.
			if ((treeHide != null) && (filteredObjects != null) && (filteredObjects.contains(dp.getId())))
				;
			else
			{
				// Hidden or non-editable data points keep their GAs; only their rows are left out.
				if (dp.isEditable(obj) && dp.isVisible(obj))
				{
					int dpFlags = dp.getObjectKnxFlags(obj);
					// Only W_EN set gives the input icon, and only T_EN set the output icon; both
					// or neither give the in/out icon.
					int mask = DataPointDescriptor.KnxFlags.T_EN.mask | DataPointDescriptor.KnxFlags.W_EN.mask;

					if ((dpFlags & mask) == DataPointDescriptor.KnxFlags.W_EN.mask)
						image = image_data_in_def;
					else if ((dpFlags & mask) == DataPointDescriptor.KnxFlags.T_EN.mask)
						image = image_out_def;
					else
						image = image_in_out_def;

					// Data point row: level 0 and index -1, which the Delete key filter ignores.
					item = new GAData(image, 0, parentKey + getLocalized(dp.getDataPointNameKey(obj)), dp, -1);
					items.add(item);

					List<GroupAddress> groupAddresses = dpdGAs.get(i);
					for (int gaNumber = 0; gaNumber < groupAddresses.size(); gaNumber++)
					{
						item = new GAData(image_ga_13, 1, GroupAddress.getAsLabel(groupAddresses.get(gaNumber)), dp, gaNumber);
						items.add(item);
					}
				}
			}
		}

		// Restores the selection stored by delete or resetObject, but only when it was recorded
		// for this object. The stored value must then be an Integer.
		if (EditorArea.getActiveEditorObject().getIppProperty("objectSelectionObject") == obj)
			selection = (Integer)EditorArea.getActiveEditorObject().getIppProperty("objectSelection");
	}

}
