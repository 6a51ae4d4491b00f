/*
 * Builds the context-menu and global edit actions for a group-address form page, registers them
 * with the action registry, and recomputes their enabled state and labels from the page's current
 * selection and clipboard. The constructor creates every action against the same page, registers
 * them for the page's tree and actions-view controls, then switches most of them off.
 * fillContextMenu lays out either a single release item or the full edit menu, depending on
 * whether the page is released, and then calls updateGlobalActionHandlers. That method reads the
 * selection, the clipboard from canPasteAddress and the active project's group address type, then
 * sets each action's enabled flag, the paste label and the release operation.
 */
package com.zennotec.ipp.library.actions.base.actions;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.ICopyAction;
import com.zennotec.ipp.core.actions.IDeleteAction;
import com.zennotec.ipp.core.actions.IEditSelectedAction;
import com.zennotec.ipp.core.actions.IInsertActionAction;
import com.zennotec.ipp.core.actions.IInsertLayerAction;
import com.zennotec.ipp.core.actions.IPasteAction;
import com.zennotec.ipp.core.actions.IRenameAction;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.AddressesElement;
import com.zennotec.ipp.library.actions.base.GroupAddressesFormPage;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;

public class ActionsFactory
{
    // Context Menu and Global Actions
    private ReleasedAction releasedAction;
    /**
     * The actions below are created once in the constructor and reused for every menu the page
     * shows; later calls change only their enabled state and text.
     */
    private EditAction editAction;
    private CopyAction copyAction;
    private PasteAction pasteAction;
    private PasteLayerAction pasteLayerAction;
    public InsertAction insertAction;
    public DeleteAction deleteAction;
    public RenameAction renameAction;
    private HelpAction helpAction;
    public InsertLayerAction insertLayerAction;
    /**
     * Stays null unless the page reported isWithActions at construction time, so any code reaching
     * this field must check for null.
     */
    public DeleteUnusedAction deleteUnusedAction;
    /**
     * The page every action delegates to; its viewer selection and isReleased flag drive both the
     * menu layout and the enablement rules.
     */
    GroupAddressesFormPage groupAddress;

    public ActionsFactory(GroupAddressesFormPage groupAddress)
    {
        super();
        this.groupAddress = groupAddress;

        releasedAction = new ReleasedAction(groupAddress);
        editAction = new EditAction(groupAddress);
        copyAction = new CopyAction(groupAddress);
        pasteAction = new PasteAction(groupAddress);
        pasteLayerAction = new PasteLayerAction(groupAddress);
        insertAction = new InsertAction(groupAddress);
        deleteAction = new DeleteAction(groupAddress);
        renameAction = new RenameAction(groupAddress);
        // Help is the only action built without the page; it opens a fixed help context.
        helpAction = new HelpAction();
        insertLayerAction = new InsertLayerAction(groupAddress);

        if (groupAddress.isWithActions())
        {
            deleteUnusedAction = new DeleteUnusedAction(groupAddress);
        }

        // The tree control is bound to seven action interfaces, so registry-driven commands on the
        // tree reach these same instances whose enabled state updateGlobalActionHandlers keeps
        // current.
        ActionRegistry.registerAction(groupAddress.getViewer().getTree(), copyAction,
            ICopyAction.class);
        ActionRegistry.registerAction(groupAddress.getViewer().getTree(), pasteAction,
            IPasteAction.class);
        ActionRegistry.registerAction(groupAddress.getViewer().getTree(), deleteAction,
            IDeleteAction.class);
        ActionRegistry.registerAction(groupAddress.getViewer().getTree(), renameAction,
            IRenameAction.class);
        ActionRegistry.registerAction(groupAddress.getViewer().getTree(), insertAction,
            IInsertActionAction.class);
        ActionRegistry.registerAction(groupAddress.getViewer().getTree(), editAction,
            IEditSelectedAction.class);
        ActionRegistry.registerAction(groupAddress.getViewer().getTree(), insertLayerAction,
            IInsertLayerAction.class);

        // The actions-view control gets only insert-layer and paste. Its paste instance is the one
        // shared with the tree, so its enabled state and label are whatever the last tree
        // selection update left.
        ActionRegistry.registerAction(groupAddress.actionsView.getControl(), insertLayerAction,
            IInsertLayerAction.class);
        ActionRegistry.registerAction(groupAddress.actionsView.getControl(), pasteAction,
            IPasteAction.class);

        // Uses the same condition as the creation above, so the core registration never receives a
        // null runnable.
        if (groupAddress.isWithActions())
        {
            IPPCore.getInstance().registerAction("com.zennotec.ipp.core.gadelete",
                deleteUnusedAction);
        }

        // Everything covered by setAllActionsEnabled starts off until the first selection update;
        // releasedAction and insertLayerAction keep their default enabled state here.
        setAllActionsEnabled(false);
    }

    public void prepareMenu(IMenuManager menu)
    {
        // Only delegates, so the menu is rebuilt and enablement recomputed each time it is
        // prepared.
        fillContextMenu(menu);
    }

    public void fillContextMenu(IMenuManager menu)
    {
        // On a released page the menu holds just the release toggle. An empty selection returns
        // before anything is added and before updateGlobalActionHandlers runs, so the menu stays
        // empty.
        if (groupAddress.isReleased())
        {

            IStructuredSelection selection = (IStructuredSelection) groupAddress.getViewer()
                .getSelection();
            if ((selection == null) || selection.isEmpty())
            {
                return;
            }
            menu.add(releasedAction);
        }
        else
        {

            // Items are added in a fixed order with separators between groups. Enablement is not
            // checked here, so disabled items still appear.
            menu.add(editAction);
            menu.add(new Separator());
            menu.add(copyAction);

            menu.add(pasteAction);

            menu.add(new Separator());
            menu.add(insertAction);
            menu.add(new Separator());
            menu.add(deleteAction);
            menu.add(renameAction);
            menu.add(new Separator());
            menu.add(helpAction);
        }

        // Runs after the items are added, so the menu that is shown reflects the current selection
        // and clipboard.
        updateGlobalActionHandlers();
    }

    /**
     * Covers edit, copy, paste, paste-layer, insert, delete, rename and help; the release,
     * insert-layer and delete-unused actions are not touched.
     */
    public void setAllActionsEnabled(boolean flag)
    {
        editAction.setEnabled(flag);
        copyAction.setEnabled(flag);
        pasteAction.setEnabled(flag);
        pasteLayerAction.setEnabled(flag);
        insertAction.setEnabled(flag);
        deleteAction.setEnabled(flag);
        renameAction.setEnabled(flag);
        helpAction.setEnabled(flag);
    }

    /**
     * Updates global action handlers based on the selected tree item in the group
     * address viewer.
     */
    public void updateGlobalActionHandlers()
    {
        // On an unreleased page the normal edit rules apply; the final else branch handles only
        // the release toggle.
        if (!groupAddress.isReleased())
        {
            IStructuredSelection selection = (IStructuredSelection) groupAddress.getViewer()
                .getSelection();
            // Read once per update. A null result disables every paste path below.
            AddressesElement[] address = groupAddress.canPasteAddress();
            if ((selection == null) || selection.isEmpty())
            {
                // An empty selection is treated as the root node, so only paste and help can
                // become enabled.
                boolean prjNameSelected = groupAddress.isProjectNameSelected();

                // do not allow anything but pasting for the root node
                setAllActionsEnabled(false);
                // Paste is blocked when any clipboard element is a group address or a middle
                // level. It also needs the project name to be selected.
                boolean canPaste = true;
                if (address != null)
                {
                    for (int i = 0; i < address.length; i++)
                    {
                        AddressesElement adrsEl = address[i];
                        int kind = adrsEl.getAddressesKind();
                        if ((kind == AddressesElement.GROUP_ADDRESS)
                            || (kind == AddressesElement.INTERNAL_GROUP_ADDRESS)
                            || (kind == AddressesElement.GROUP_MIDDLE_LEVEL)
                            || (kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL))
                        {
                            canPaste = false;
                            break;
                        }
                    }
                }
                pasteAction.setText(Messages.getString("Action.PasteLayer"));
                // Example: with the project name selected and a clipboard of two main levels,
                // canPaste stays true and paste is on. One group address or middle level among
                // them turns paste off, and so does a null clipboard.
                pasteAction.setEnabled(prjNameSelected && (address != null) && canPaste);

                helpAction.setEnabled(true);
            }
            else
            {
                // Handles a single selection only. When the element is not an AddressesElement, or
                // its kind matches neither branch, every action keeps the enabled state it had
                // before this call.
                if (selection.size() == 1)
                {
                    Object selectionObj = selection.getFirstElement();
                    if (selectionObj instanceof AddressesElement)
                    {
                        AddressesElement adrsEl = (AddressesElement) selectionObj;
                        String pasteText = Messages.getString("Action.Paste");
                        int kind = adrsEl.getAddressesKind();
                        // Main and middle levels share one rule set. Edit, copy and delete are
                        // always on; paste and insert depend on the clipboard and the project's
                        // group address type.
                        if ((kind == AddressesElement.GROUP_MAIN_LEVEL)
                            || (kind == AddressesElement.GROUP_MIDDLE_LEVEL)
                            || (kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL)
                            || (kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL))
                        {
                            editAction.setEnabled(true);
                            copyAction.setEnabled(true);

                            // Example on a main level with a type other than 3 and a clipboard of
                            // [middle level, group address]. The middle level sets canPasteLayer
                            // and the PasteLayer label. The group address then sets canPaste to
                            // true and resets the label to Paste, so paste is enabled with the
                            // plain label.
                            boolean canPasteLayer = false;
                            boolean canPaste = false;
                            if (address != null)
                            {
                                // Every clipboard element is checked. A middle level onto a main
                                // level enables pasting as a layer. The last group address decides
                                // canPaste and resets the label to plain paste.
                                for (int i = 0; i < address.length; i++)
                                {

                                    int copyKind = address[i].getAddressesKind();
                                    if (((copyKind == AddressesElement.GROUP_MIDDLE_LEVEL)
                                            || (copyKind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL))
                                        && ((kind == AddressesElement.GROUP_MAIN_LEVEL)
                                                || (kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL)))
                                    {
                                        canPasteLayer = true;
                                        pasteText = Messages.getString("Action.PasteLayer");
                                    }
                                    if ((copyKind == AddressesElement.GROUP_ADDRESS)
                                        || (copyKind == AddressesElement.INTERNAL_GROUP_ADDRESS))
                                    {
                                        // Type 3 accepts pasting into middle levels; any other
                                        // type into main levels.
                                        int addressType = Project.getActiveProject()
                                            .getGroupAddressType();
                                        if (addressType == 3)
                                        {
                                            canPaste = (kind == AddressesElement.GROUP_MIDDLE_LEVEL)
                                                || (kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL);
                                        }
                                        else
                                        {
                                            canPaste = (kind == AddressesElement.GROUP_MAIN_LEVEL)
                                                || (kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL);
                                        }
                                        pasteText = Messages.getString("Action.Paste");
                                    }
                                }
                            }
                            // Paste is enabled when either path allows it. The label reflects
                            // whichever matching clipboard element was processed last.
                            pasteAction.setText(pasteText);
                            pasteAction.setEnabled(canPaste || canPasteLayer);
                            int type = Project.getActiveProject().getGroupAddressType();

                            // ga addresses
                            boolean allowZeroGA = !"false".equals(System.getProperty("IPP.allowCreateZeroGA"));
                            
                            // Example: type 3 with a main level selected leaves insertFlag false,
                            // so insert stays off whatever the child count.
                            boolean insertFlag = false;
                            // Insert needs the target kind to match the project type: a middle
                            // level under type 3, a main level under type 2. Any other type
                            // disables it.
                            if ((type == 3) && ((kind == AddressesElement.GROUP_MIDDLE_LEVEL)
                                    || (kind == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL)))
                            {
                                insertFlag = true;
                            }
                            else if ((type == 2) && ((kind == AddressesElement.GROUP_MAIN_LEVEL)
                                    || (kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL)))
                            {
                                insertFlag = true;
                            }
                            // Capacity check on the direct children of the selected level. The
                            // limit drops by one when zeroParent holds.
                            boolean hasEnoughPlaces = true;
                            Vector<AddressesElement> children = adrsEl.getChildren();
                            int gaType = Project.getActiveProject().getGroupAddressType();

                            int addresses = adrsEl.getAddresses();
                            boolean zeroParent = (addresses == 0) && (!allowZeroGA);
                            if (gaType == 2)
                            {
                                // Example under type 2: with 2047 children and a non-zero level,
                                // 2047 < 2048 keeps insert on. With address 0 and zero addresses
                                // disallowed, 2047 < 2047 turns it off.
                                hasEnoughPlaces = children.size() < (2047 + (zeroParent ? 0 : 1));
                            }
                            else
                            {
                                // Outside type 2 the reduced limit applies only when the parent
                                // level's address is zero as well. getParent is reached only when
                                // the selected level's address is 0 and zero addresses are
                                // disallowed.
                                if (zeroParent)
                                    zeroParent = adrsEl.getParent().getAddresses() == 0;
                                // Example: 255 children gives 255 < 256, which is true normally,
                                // and 255 < 255, which is false when zeroParent still holds.
                                hasEnoughPlaces = children.size() < (255 + (zeroParent ? 0 : 1));
                            }
                            insertAction.setEnabled((insertFlag) && (hasEnoughPlaces));
                            deleteAction.setEnabled(true);
                            // Imported levels cannot be renamed; delete and help stay on
                            // regardless.
                            renameAction.setEnabled(!adrsEl.isImported());
                            helpAction.setEnabled(true);
                        }
                        else if ((kind == AddressesElement.GROUP_ADDRESS)
                            || (kind == AddressesElement.INTERNAL_GROUP_ADDRESS))
                        {
                            // Group addresses can be edited, copied and deleted, but they never
                            // take a paste or an insert.
                            editAction.setEnabled(true);
                            copyAction.setEnabled(true);
                            pasteAction.setEnabled(false);
                            insertAction.setEnabled(false);
                            deleteAction.setEnabled(true);
                            // Rename is blocked when the element has a non-empty EIB type with no
                            // default function. An empty type falls through to the imported check.
                            String defFunction = GroupAddress.getDefaultFunction(adrsEl.getEIBType());
                            if ((defFunction == null) && (!adrsEl.getEIBType().equals("")))
                                renameAction.setEnabled(false);
                            else
                                renameAction.setEnabled(!adrsEl.isImported());
                            helpAction.setEnabled(true);
                        }
                    }
                }
                else
                {
                    // For a multi-selection everything starts off, and then only copy, delete and
                    // help can be switched back on.
                    setAllActionsEnabled(false);
                    Iterator<?> iterator = selection.iterator();
                    Vector<Integer> allKinds = new Vector<Integer>();
                    while (iterator.hasNext())
                    {
                        Object selectionObj = iterator.next();
                        if (selectionObj instanceof AddressesElement)
                        {
                            AddressesElement adrsEl = (AddressesElement) selectionObj;
                            int kind = adrsEl.getAddressesKind();
                            Integer intKind = new Integer(kind);
                            // Adds each kind only once, so allKinds ends with one entry per
                            // distinct kind present in the selection.
                            int pos = allKinds.indexOf(intKind);
                            if (pos == -1) // does not exist
                            {
                                allKinds.addElement(intKind);
                            }
                        }
                    }
                    int size = allKinds.size();
                    boolean copyEnable = false;
                    // Copy needs a single kind, or exactly one kind with its internal counterpart,
                    // in whichever order they were selected.
                    if (size == 1)
                    {
                        copyEnable = true;
                    }
                    else if (size == 2)
                    {
                        // Ordering the two kinds by value lets each pair check match regardless of
                        // selection order. Example: a main level plus a group address is not a
                        // pair, so copy stays off.
                        int firstInt = Math.min(allKinds.elementAt(0).intValue(), allKinds.elementAt(1).intValue());
                        int secondInt = Math.max(allKinds.elementAt(0).intValue(), allKinds.elementAt(1).intValue());
                        if (((firstInt == AddressesElement.GROUP_ADDRESS)
                                && (secondInt == AddressesElement.INTERNAL_GROUP_ADDRESS))
                            || ((firstInt == AddressesElement.GROUP_MIDDLE_LEVEL)
                                && (secondInt == AddressesElement.INTERNAL_GROUP_MIDDLE_LEVEL))
                            || ((firstInt == AddressesElement.GROUP_MAIN_LEVEL)
                                && (secondInt == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL)))
                        {
                            copyEnable = true;
                        }
                    }
                    copyAction.setEnabled(copyEnable);
                    // Delete and help are enabled for any multi-selection, including mixed kinds
                    // that cannot be copied.
                    deleteAction.setEnabled(true);
                    helpAction.setEnabled(true);
                }
            }
        }
        else
        {
            // On a released page only the release toggle is evaluated; all other actions keep
            // their current state.
            IStructuredSelection selection = (IStructuredSelection) groupAddress.getViewer()
                .getSelection();
            // if the selection is not empty check whether it is possible to use release
            // actions

            // release first as false
            releasedAction.setEnabled(false);

            // A null or empty selection leaves the release action disabled with its previous
            // label.
            if ((selection != null) && !selection.isEmpty())
            {
                Object elements[] = selection.toArray();
                boolean toBeReleased = false;
                boolean toBeEnabled = true;
                // Group addresses are checked directly; other kinds are checked through their
                // child addresses. One unreleased element makes the operation release, otherwise
                // unrelease. One missing default function disables the action.
                for (int i = 0; i < elements.length; i++)
                {
                    Object element = elements[i];
                    if (element instanceof AddressesElement)
                    {
                        AddressesElement adrsEl = (AddressesElement) element;
                        int kind = adrsEl.getAddressesKind();
                        if ((kind == AddressesElement.GROUP_ADDRESS)
                            || (kind == AddressesElement.INTERNAL_GROUP_ADDRESS))
                        {
                            if (!adrsEl.isReleased())
                                toBeReleased = true;
                            String defaultFunction = GroupAddress.getDefaultFunction(adrsEl.getEIBType());
                            if (defaultFunction == null)
                                toBeEnabled = false;

                        }
                        else
                        {
                            // Levels are judged through their child addresses; a level whose
                            // vector is empty changes neither flag.
                            Vector<AddressesElement> children = adrsEl.getChildrenAddresses();
                            Iterator<AddressesElement> iterator = children.iterator();
                            while (iterator.hasNext())
                            {
                                AddressesElement addressesElement = iterator.next();
                                if (!addressesElement.isReleased())
                                    toBeReleased = true;
                                String defaultFunction = GroupAddress.getDefaultFunction(addressesElement.getEIBType());
                                if (defaultFunction == null)
                                    toBeEnabled = false;
                            }
                        }
                    }
                }
                // Example: two released group addresses, both with default functions, give the
                // Unrelease label, release op false and the action enabled. Adding one unreleased
                // address switches it to Release.
                String text = Messages.getString((toBeReleased) ? "Action.Release" : "Action.Unrelease");
                releasedAction.setText(text);
                releasedAction.setReleaseOp(toBeReleased);
                releasedAction.setEnabled(toBeEnabled);
            }
        }
        // Runs after both branches, including the empty-selection paths that set nothing.
        ActionRegistry.updateEditActions();
    }

    public void dispose()
    {
        // no resources allocated here

    }
}
