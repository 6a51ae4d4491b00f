/*
 * Remembers the print dialog's choices across openings by storing every checkbox state and the
 * chosen panels in static fields. Passing same as false to the constructor clears that stored
 * state. postOpen restores it into the widgets, okPressed reads the widgets back into it, and
 * getInfoToPrint and getPanels expose the stored result afterwards. Because the fields are static,
 * all instances share one set of choices.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.objects.IPanel;

import java.util.Vector;

import org.eclipse.swt.widgets.Shell;

public class IppPrintDetailsDialogImpl extends IppPrintDetailsDialog {

    private static boolean defaultSettingsCheck;
    private static boolean navigationCheck;
    private static boolean screensCheck;
    private static boolean controlFramesCheck;
    private static boolean applicationsCheck;
    private static boolean projectInfoCheck;
    private static boolean groupAddressesCheck;
    private static boolean myNotesCheck;
    /**
     * Panels chosen at the last OK. The vector is shared by every instance.
     */
    private static Vector<IPanel> panels = new Vector<IPanel>();

    public IppPrintDetailsDialogImpl(Shell parent, String title,
            boolean same) {
        super(parent, title);
        // same set to true keeps the previous dialog's choices, and false starts from a blank
        // state.
        if (!same) {
            defaultSettingsCheck = false;
            screensCheck = false;
            controlFramesCheck = false;
            applicationsCheck = false;

            projectInfoCheck = false;
            navigationCheck = false;
            groupAddressesCheck = false;
            myNotesCheck = false;

            panels = new Vector<IPanel>();
        }
    }

    /**
     * Drops stored panels whose getParent() is now null, then shows the remaining panels and
     * restores each checkbox.
     */
    protected void postOpen() {
        Vector<IPanel> currentPanels = new Vector<IPanel>();
        if (panels != null) {
            for (int i = 0; i < panels.size(); i++) {
                IPanel next = panels.elementAt(i);
                if (next.getParent() != null) {
                    currentPanels.addElement(next);
                }
            }
        }
        panels = currentPanels;
        listViewer.addPanels(panels);
        projectInfoButton.setSelection(projectInfoCheck);
        navigationButton.setSelection(navigationCheck);
        groupAddressesButton.setSelection(groupAddressesCheck);
        myNotesButton.setSelection(myNotesCheck);

        defaultSettingsButton.setSelection(defaultSettingsCheck);
        screensButton.setSelection(screensCheck);
        controlFramesButton.setSelection(controlFramesCheck);
        applicationsButton.setSelection(applicationsCheck);

        // "All" is checked only when all four data flags are set, matching the rule enforced in
        // widgetSelected.
        if (defaultSettingsCheck && screensCheck && controlFramesCheck
                && applicationsCheck) {
            allButtons.setSelection(true);
        }
    }

    protected void okPressed() {
        setSelectedPanels();
        setSelectedProjectChecks();
        setSelectedPanelChecks();
        // Widget state must be saved before super.okPressed disposes the shell, because the
        // widgets cannot be read after that.
        super.okPressed();
    }

    private void setSelectedPanels() {
        panels = listViewer.getData();
    }

    private void setSelectedProjectChecks() {
        projectInfoCheck = projectInfoButton.getSelection();
        navigationCheck = navigationButton.getSelection();
        groupAddressesCheck = groupAddressesButton.getSelection();
        myNotesCheck = myNotesButton.getSelection();
    }

    private void setSelectedPanelChecks() {
        defaultSettingsCheck = defaultSettingsButton.getSelection();
        screensCheck = screensButton.getSelection();
        controlFramesCheck = controlFramesButton.getSelection();
        applicationsCheck = applicationsButton.getSelection();
    }

    /**
     * ORs together the flag of each checked item. For example, navigation and my notes checked
     * gives 2 | 8 = 10. With nothing checked, the result is 0.
     */
    public int getInfoToPrint() {
        return ((navigationCheck ? PROJECT_NAVIGATION : 0)|
                (projectInfoCheck ? PROJECT_INFO : 0)|
                (defaultSettingsCheck ? DEFAULT_SETTINGS : 0)|
                (screensCheck ? SCREEN : 0)|
                (controlFramesCheck ? CONTROL_FRAMES : 0)|
                (applicationsCheck ? APPLICATIONS : 0)|
                (groupAddressesCheck ? GROUP_ADDRESSES : 0)|
                (myNotesCheck ? MY_NOTES : 0));
    }

    public Vector<IPanel> getPanels() {
        return panels;
    }
}
