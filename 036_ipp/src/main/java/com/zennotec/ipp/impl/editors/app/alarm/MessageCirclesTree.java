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
 * Tree of the alarm application's message circuit data points. Level 0 rows are data points with
 * index -1; level 1 rows are their group addresses, with the index giving the position in that
 * data point's GA vector.
 */
public class MessageCirclesTree extends ObjectTreeItem
{
    private AlarmEditor editor;

    // Display filter for the Delete key, added on the first focus.
    private Listener deleteKeyFilter;

    public MessageCirclesTree(Composite main, Color color, IObject obj, AlarmEditor editor)
    {
        // Java assigns editor only after this super call returns, so any initInnerComposite call
        // made during it sees a null editor and is skipped.
        super(main, color, obj);
        this.editor = editor;

        // The editor is not yet set while ObjectTreeItem is constructed, so initialise here.
        initInnerComposite();
    }

    /**
     * This is an overriding method for the ObjectTreeItem initInnerComposite method,
     * which is skipped until the editor has been set.
     */
    protected void initInnerComposite()
    {
        if (editor != null)
        {
            super.initInnerComposite();
        }
    }

    /* (non-Javadoc)
     * @see com.zennotec.ipp.editors.core.screen.ObjectTreeItem#generateTree(com.zennotec.ipp.core.objects.IObject, java.util.List, java.lang.String)
     */
    protected void generateTree(IObject obj, List<DataPointDescriptor> dps, String parentKey)
    {
        ObjectTreeItem.GAData item = null;
        
        // An empty key adds no prefix; otherwise each label reads as the localized parent key, a
        // backslash, then the data point name.
        if (parentKey.length() != 0)
        {
            parentKey = getLocalized(parentKey) + "\\";
        }

        // dps and dpdGAs share the index i, so dps needs at least 83 entries and dpdGAs a non-null
        // vector for each key from 75 to 82.
        Hashtable<Integer, Vector<GroupAddress>> dpdGAs = ((AlarmApplication) obj).getObjectsGAs();
        Vector<String> filteredObjects = (Vector<String>) obj.getProperty("FILTERED_DPS");

        // Message circuit DPs 75 to 82.
        for (int i = 75; i < 83; i++)
        {
            DataPointDescriptor dp = dps.get(i);
            Image image = null;

            // A data point is skipped only while treeHide and the filter list are both set and its
            // ID is listed; its GAs are then kept. Circuit numbers passed to getVisibleCircuits
            // run from 0 to 7, with DP 75 as circuit 0.
            if ((treeHide == null) || (filteredObjects == null)
                            || (!filteredObjects.contains(dp.getId())))
            {
                // Only add the Message Circuit DPs that are visible.
                if (editor.getVisibleCircuits(i - 75))
                {
                    int dpFlags = dp.getObjectKnxFlags(obj);
                    // Only W_EN set gives the input icon, and only T_EN set gives the output icon;
                    // both or neither give the in/out icon.
                    int mask = DataPointDescriptor.KnxFlags.T_EN.mask | DataPointDescriptor.KnxFlags.W_EN.mask;

                    if ((dpFlags & mask) == DataPointDescriptor.KnxFlags.W_EN.mask)
                    {
                        image = image_data_in_def;
                    }
                    else if ((dpFlags & mask) == DataPointDescriptor.KnxFlags.T_EN.mask)
                    {
                        image = image_out_def;
                    }
                    else
                    {
                        image = image_in_out_def;
                    }

                    // Data point row: level 0 and index -1. The Delete key filter uses the -1 to
                    // leave these rows alone.
                    item = new ObjectTreeItem.GAData(image, 0, parentKey + getLocalized(dp.getDataPointNameKey(obj)), dp, -1);

                    items.add(item);
                    List<GroupAddress> groupAddresses = dpdGAs.get(i);

                    // Each child row carries its vector position so that delete() can find the
                    // matching GA.
                    for (int groupAddressNumber = 0; groupAddressNumber < groupAddresses.size(); groupAddressNumber++)
                    {
                        item = new ObjectTreeItem.GAData(image_ga_13, 1, GroupAddress
                                        .getAsLabel(groupAddresses.get(groupAddressNumber)), dp, groupAddressNumber);
                        items.add(item);
                    }
                }
                else
                {
                    // Circuit not visible, so delete the associated GAs.
                    List<GroupAddress> groupAddresses = dpdGAs.get(i);

                    // A hidden circuit loses its GAs in the model itself, not just in the view,
                    // every time the tree is generated.
                    while (groupAddresses.size() > 0)
                    {
                        GroupAddress ga = groupAddresses.get(0);
                        groupAddresses.remove(ga);
                    }
                }
            }
        }
    }

    /**
     * Root call: an empty parent key, so labels carry no prefix.
     */
    public void generateTree()
    {
        List<DataPointDescriptor> dps = obj.getPropertyDescriptors().getDps();
        this.generateTree(obj, dps, "");
    }

    /* (non-Javadoc)
     * @see com.zennotec.ipp.editors.core.screen.ObjectTreeItem#delete(org.eclipse.swt.widgets.Control)
     */
    public void delete(Control control)
    {
        // Meant for GA rows. The Delete key filter only calls this when the selected row's index
        // is not -1.
        ObjectTreeItem.GAData current = items.get(selection);

        // Save the now current selection.
        int oldSel = selection;

        // The row above is stored as the selection before propertyChange(null), so a rebuild that
        // reads objectSelection for this object selects the row above the deleted one.
        try
        {
            //Remember the current selection for this object.
            EditorArea.getActiveEditorObject().setIppProperty("objectSelection", oldSel - 1);
            EditorArea.getActiveEditorObject().setIppProperty("objectSelectionObject", obj);

            String dpID = current.getDpd().getId();
            // Remove "CP-ALCU.DATA_POINTS.DP" only.
            String dpPrefix = "CP-ALCU.DATA_POINTS.DP";
            int prefixLength = dpPrefix.length();
            // The DP number is the ID's suffix after the prefix: "CP-ALCU.DATA_POINTS.DP77" gives
            // 77, the key into getObjectsGAs. A non-numeric suffix throws, and the catch below
            // ends the delete.
            int dpNumber = new Integer(dpID.substring(prefixLength)).intValue();

            Vector<GroupAddress> groupAddresses = ((AlarmApplication) obj).getObjectsGAs().get(dpNumber);
            GroupAddress ga = groupAddresses.get(current.getIndex());
            // remove(Object) drops the first equal GA; dropAccept refuses a GA already in the
            // vector.
            groupAddresses.remove(ga);

            propertyChange(null);

            // Restore the selection by setting the selection to the old line.
            if (!content.isDisposed())
            {
                content.forceFocus();
                // Set the selection back one so that it moves up to the next object.
                selection = oldSel - 1;
                focusGained(null);
                // Turning redraw off and on again forces the content to repaint with the restored
                // selection.
                content.setRedraw(false);
                content.setRedraw(true);
            }
        }
        catch (Throwable t)
        {
            // Any failure only prints the trace. Properties already set before the failure stay
            // set.
            t.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see com.zennotec.ipp.editors.core.screen.ObjectTreeItem#drop(org.eclipse.swt.dnd.DropTargetEvent)
     */
    public void drop(DropTargetEvent event)
    {
        try
        {
            // Row and offset come from the drop height: height 20 and y 65 give row 3, with delta
            // 5 pixels into it.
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

                // Walks up from a GA row to its data point row.
                while (rowLevel == 1)
                {
                    index--;
                    rowLevel = items.get(index).level;
                }

                // Now index has the selected Data Point for which we are adding a GA to.
                rowLevel = items.get(row).level;

                int oldIndex = row - index;
                // The GA is looked up from the drag source's text, while the new row's label comes
                // from event.data.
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

                    groupAddresses = ((AlarmApplication) obj).getObjectsGAs().get(dpNumber);

                    // oldIndex points to the last GA of the selected DP.
                    oldIndex = groupAddresses.size();
                    // A DP at row 4 holding 2 GAs moves row to 6, its last GA. The step below then
                    // makes it 7, so the new row lands after that GA.
                    row = row + oldIndex;
                }
                // If the drop is in the lower region of an GA, add 1 to the row.

                int adjust = 0;
                // On a data point row adjust stays 0, so row always advances. On a GA row, only a
                // drop in the lower half inserts after that GA; the upper half inserts before it.
                if (rowLevel != 0)
                {
                    adjust = height / 2;
                }
                if (delta >= adjust)
                {
                    row++;
                    oldIndex++;
                }

                // Add the GA to the meaning of the DP.
                dp = items.get(row - 1).getDpd();

                // The new row's index follows the row above: 0 under a data point, otherwise one
                // past that GA's index.
                ObjectTreeItem.GAData item = new GAData(image_ga_13, 1, event.data.toString(), items.get(row - 1).getDpd(),
                                (items.get(row - 1).level == 0) ? 0 : items.get(row - 1).getIndex() + 1);
                items.add(row, item);

                aGA = Project.getActiveProject().getGroupAddress(ga);
                String dpID = dp.getId();
                String dpPrefix = "CP-ALCU.DATA_POINTS.DP";
                int prefixLength = dpPrefix.length();
                int dpNumber = new Integer(dpID.substring(prefixLength)).intValue();

                groupAddresses = ((AlarmApplication) obj).getObjectsGAs().get(dpNumber);
                // The model inserts the GA at the new row's index, matching the position the row
                // was inserted at.
                groupAddresses.add(item.getIndex(), aGA);

                ((AlarmApplication) obj).addGaToRefresh(aGA);

                propertyChange(null);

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
            // This uses the same row arithmetic as drop(). A data point row always moves row on by
            // one, so row - 1 is that data point, the same one drop() attaches to.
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
                {
                    adjust = height / 2;
                }
                if (delta >= adjust)
                {
                    row++;
                    index++;
                }

                // row is 0 only for the upper half of a GA in the first row, which has no data
                // point above it.
                if (row > 0)
                {
                    dp = items.get(row - 1).getDpd();

                    String dpID = dp.getId();
                    // Remove "CP-ALCU.DATA_POINTS.DP" only.
                    String dpPrefix = "CP-ALCU.DATA_POINTS.DP";
                    int prefixLength = dpPrefix.length();
                    int dpNumber = new Integer(dpID.substring(prefixLength)).intValue();

                    groupAddresses = ((AlarmApplication) obj).getObjectsGAs().get(dpNumber);

                    // The duplicate check does not return, so the type check still runs. Whichever
                    // sets DROP_NONE leaves it set. An auto data type DP accepts any GA type.
                    if (groupAddresses.indexOf(dGA) >= 0)
                    {
                        event.detail = DND.DROP_NONE;
                    }

                    // ...now check that the GA type is right:
                    if (!(dp.isAutoDataType() || dp.getDataType(obj).getEibType().canBeAssigned(Type.EIBType.valueOf(dGA.getType()))))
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
            // On an exception, the drop is refused.
            event.detail = DND.DROP_NONE;
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see com.zennotec.ipp.editors.core.screen.ObjectTreeItem#resetObject(org.eclipse.swt.widgets.Control)
     */
    public void resetObject(Control control)
    {
        // This resets the data point of either a DP row or a GA row. A first call empties its GA
        // vector. Only a call on an already empty vector restores the descriptor's default KNX
        // flags, so two resets clear both.
        ObjectTreeItem.GAData current = items.get(selection);

        // Unlike delete(), the selection is stored unchanged, so the same row stays selected.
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
        Vector<GroupAddress> groupAddresses = ((AlarmApplication) obj).getObjectsGAs().get(dpNumber);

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

    /* (non-Javadoc)
     * @see com.zennotec.ipp.editors.core.screen.ObjectTreeItem#focusGained(org.eclipse.swt.events.FocusEvent)
     */
    public void focusGained(FocusEvent event)
    {
        super.focusGained(event);

        // The filter sees key presses anywhere on the display. Delete acts only while this tree has
        // the focus and the selection is in range and on a GA row, whose index is not -1.
        if (deleteKeyFilter == null)
        {
            deleteKeyFilter = new Listener()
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
            editor.getDisplay().addFilter(SWT.KeyDown, deleteKeyFilter);
        }
    }
}
