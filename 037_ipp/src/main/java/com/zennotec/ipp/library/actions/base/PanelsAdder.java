package com.zennotec.ipp.library.actions.base;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.ScrollableMessageDialog;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.Messages;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Shell;

/**
 * This class is used to add a list of panels
 */
public class PanelsAdder {

    /**
     * Constant String which consist on the physical address of the panel
     */
    private static final String CP_PHYS_ADDR = "CP-EIB.PHYSICAL_ADDR";
    /**
     * Constant String which represent the update message of conflicting panels
     */
    private static final String UPDATE_PANELS_MESSAGE = Messages.getString("PanelsAdder.UpdatePanels");
    /**
     * Constant String which represent the question of the update of conflicting panels
     */
    private static final String UPDATE_QUESTION_MESSAGE = Messages.getString("PanelsAdder.UpdateQuestion");
    /**
     * Existing project panels whose physical address equals that of a new element, each mapped to
     * the element holding the new values. showDialogMessage fills this map and addPanels reads it,
     * so showDialogMessage must run first. When several elements share an address, the last one
     * wins.
     */
    private static Hashtable<IPanel, PanelElement> conflictPanels;

    /**
     * This method is used to add a list of panels to the panel tree view
     * 
     * @param panels
     *            The Panels which we want to add.
     * @return The list of the panels that we have really added.
     */
    public static Vector<IPanel> addPanels(final Vector<PanelElement> panels) {
        Vector<IPanel> createdPanels = new Vector<IPanel>();

        // Without conflicts, the name suffix counts only the panels actually created. For example,
        // with three elements where the second fails, the suffixes are " 1" and " 2".
        if (conflictPanels.size() == 0) {
            int i = 0;
            for (PanelElement panel : panels) {
                IPanel newPanel = panel.createrPanel();
                if (newPanel == null) {
                    continue;
                }
                i++;
                // create the panel and add it to the tree view
                // the renaming is kept out of the undo history
                DoManager.getInstance().stopAddToHistoryState();
                try {
                    newPanel.setName(newPanel.getName() + " " + i);
                } finally {
                    DoManager.getInstance().startAddToHistoryState();
                }
                
                createdPanels.add(newPanel);

                Project.getActiveProject().addPanel(newPanel, "");
            }
        } else {
            // Conflicting panels are updated in place first, with type defaults found from their
            // order info. The remaining elements are then added without a number suffix.
            updateConflictPanels(conflictPanels);

            for (PanelElement panel : panels) {
                IPanel newPanel = panel.createrPanel();
                if (newPanel == null) {
                    continue;
                }
                createdPanels.add(newPanel);

                Project.getActiveProject().addPanel(newPanel, "");
            }
        }

        return createdPanels;
    }

    private static void updateConflictPanels(Hashtable<IPanel, PanelElement> conflictPanels) {
        Set<IPanel> keys = conflictPanels.keySet();
        Iterator<IPanel> iter = keys.iterator();
        while (iter.hasNext()) {
            IPanel panel = iter.next();
            conflictPanels.get(panel).updatePanel(panel, null);
        }
    }

    /**
     * This method is used to show an error message if there is already a panel with the same physical address
     * 
     * @param panels
     *            List of panels added
     * @return The list of panels that doesnt have the same physical address than other there is already at the project
     * @throws Throwable
     */
    public static Vector<PanelElement> showDialogMessage(Vector<PanelElement> panels) throws Throwable {
        // The given vector is changed in place: elements with a conflicting physical address are
        // removed, and the same vector is returned. A cancelled dialog is signalled by throwing
        // Throwable, after the shell cursor has been restored.
        Shell anyShell = LibraryArea.getAnyShell();
        Cursor shellCursor = anyShell.getCursor();
        Cursor cursor = new Cursor(anyShell.getDisplay(), SWT.CURSOR_WAIT);
        anyShell.setCursor(cursor);
        Object confirmationDialog;
        conflictPanels = new Hashtable<IPanel, PanelElement>();

        // We need to check against all panels in the project, which means
        // we HAVE to run through ALL of the panels, regardless of level.

        Vector<String> levels = Project.getActiveProject().getLevels();
        Vector<IPanel> currentPanels = new Vector<IPanel>();
        for (String level : levels) {
            Vector<IPanel> panelsPerLevel = Project.getActiveProject().getPanels(level);
            if (panelsPerLevel != null) {
                currentPanels.addAll(panelsPerLevel);
            }
        }
        String updatedPanels = "";
        Vector<PanelElement> panelsToRemove = new Vector<PanelElement>();
        for (IPanel currentPanel : currentPanels) {
            for (PanelElement panel : panels) {
                PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(CP_PHYS_ADDR);
                Object value = null;
                if (pd != null) {
                    value = pd.getCurrentValue(currentPanel);
                }
                // The current value must equal the element's address String for a conflict to
                // count.
                if (value != null && value.equals(panel.getPhysAddr())) {
                    // Each existing panel is named only once in the list, and names are joined
                    // with ",\n".
                    if (!conflictPanels.containsKey(currentPanel)) {
                        if (!updatedPanels.equals("")) {
                            updatedPanels += ",\n";
                        }
                        updatedPanels += currentPanel.getName();
                    }
                    conflictPanels.put(currentPanel, panel);
                    panelsToRemove.add(panel);
                }
            }
        }
        // remove the panels later in order to avoid a loop failure.
        for (PanelElement panel : panelsToRemove) {
            panels.remove(panel);
        }

        // The wait cursor is disposed before the arrow cursor replaces it while the dialog is
        // open. Each Cursor created here is disposed exactly once.
        if (conflictPanels.size() != 0) {
            cursor.dispose();
            cursor = new Cursor(anyShell.getDisplay(), SWT.CURSOR_ARROW);
            anyShell.setCursor(cursor);
            confirmationDialog = ScrollableMessageDialog.openMessageDialog(LibraryArea.getAnyShell(),
                    LibraryArea.CONFIRM_MSG, UPDATE_PANELS_MESSAGE, updatedPanels, UPDATE_QUESTION_MESSAGE);
            if (confirmationDialog != ScrollableMessageDialog.OK) {
                cursor.dispose();
                anyShell.setCursor(shellCursor);
                throw new Throwable();
            }
        }

        cursor.dispose();
        anyShell.setCursor(shellCursor);
        return panels;
    }

}
