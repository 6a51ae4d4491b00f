/*
 * Builds a print-options dialog with checkboxes for project items, a panel list, and checkboxes
 * for which panel data to print. initContent stacks three groups in one column: project checks,
 * then a separator, then the panel list, then the data checks. The "all" checkbox and the four
 * data checkboxes are collected in dependencyButtons and handed to the list composite.
 * widgetSelected keeps "all" consistent with its four children. The flag constants let a subclass
 * report the checked items as one bit mask, and result records whether the user pressed OK.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.HelpUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class IppPrintDetailsDialog extends SettingDialog {

    // Project checks
    public static final int PROJECT_INFO        = 1 << 0;
    /**
     * Each flag is a distinct power of two, so flags combine with OR. For example, PROJECT_INFO |
     * SCREEN = 1 + 32 = 33.
     */
    public static final int PROJECT_NAVIGATION  = 1 << 1;
    public static final int GROUP_ADDRESSES     = 1 << 2;
    public static final int MY_NOTES            = 1 << 3;

    public static final int DEFAULT_SETTINGS    = 1 << 4;
    public static final int SCREEN              = 1 << 5;
    public static final int CONTROL_FRAMES      = 1 << 6;
    public static final int APPLICATIONS        = 1 << 7;

    /**
     * Master checkbox over the four panel-data checkboxes below it.
     */
    protected Button allButtons;

    protected Button defaultSettingsButton;
    protected Button screensButton;
    protected Button controlFramesButton;
    protected Button applicationsButton;

    protected Button projectInfoButton;
    protected Button groupAddressesButton;
    protected Button myNotesButton;

    protected Button navigationButton;

    protected ListViewerComposite listViewer;

    /**
     * Holds the master checkbox at index 0 and the four data checkboxes at indexes 1 to 4. The
     * array is filled in initPanelsDataGroup.
     */
    private Button[] dependencyButtons = new Button[5];

    public IppPrintDetailsDialog(Shell parent, String title) {
        super(parent, title);
    }

    protected void initContent(Composite parent) {

        Composite centerComposite = new Composite(parent, SWT.NONE);
        centerComposite.setFont(FontsHolder.HEADINGS_FONT);
        // Centres the column horizontally and lets it fill the height available.
        GridData gd = new GridData(SWT.CENTER, SWT.FILL, false, true);
        centerComposite.setLayoutData(gd);

        GridLayout gl = new GridLayout(1, false);
        gl.marginBottom = 0;
        gl.marginHeight = 0;
        gl.marginTop = 0;
        gl.marginLeft = 0;
        gl.marginWidth = 5;
        gl.marginRight = 0;
        gl.verticalSpacing = 5;
        gl.horizontalSpacing = 0;
        centerComposite.setLayout(gl);

        // The call order sets the on-screen order from top to bottom.
        initProjectGroup(centerComposite);

        Label separator = new Label(centerComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
        gd = new GridData();
        gd.horizontalAlignment = SWT.FILL;
        // Filling horizontally makes the separator span the column's full width.
        separator.setLayoutData(gd);

        initPanelsGroup(centerComposite);

        initPanelsDataGroup(centerComposite);
    }

    private void initProjectGroup(Composite parent) {
        Composite g1 = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.marginBottom = 0;
        gl.marginHeight = 5;
        gl.marginTop = 0;
        gl.marginLeft = 0;
        gl.marginWidth = 5;
        gl.marginRight = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        g1.setLayout(gl);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        g1.setLayoutData(gd);

        projectInfoButton = new Button(g1, SWT.CHECK);
        projectInfoButton.setText(Messages
                .getString("menu.PrintAll.project")); //$NON-NLS-1$
        projectInfoButton.addSelectionListener(this);

        navigationButton = new Button(g1, SWT.CHECK);
        navigationButton.setText(Messages
                .getString("menu.PrintAll.navigation")); //$NON-NLS-1$
        navigationButton.addSelectionListener(this);

        groupAddressesButton = new Button(g1, SWT.CHECK);
        groupAddressesButton.setText(Messages
                .getString("menu.PrintAll.addresses")); //$NON-NLS-1$
        groupAddressesButton.addSelectionListener(this);

        myNotesButton = new Button(g1, SWT.CHECK);
        myNotesButton.setText(Messages
                .getString("menu.PrintAll.notes")); //$NON-NLS-1$
        myNotesButton.addSelectionListener(this);
    }

    private void initPanelsGroup(Composite parent) {
        Composite g2 = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.marginBottom = 0;
        gl.marginHeight = 5;
        gl.marginTop = 0;
        gl.marginLeft = 0;
        gl.marginWidth = 5;
        gl.marginRight = 0;
        gl.verticalSpacing = 10;
        gl.horizontalSpacing = 0;
        g2.setLayout(gl);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        g2.setLayoutData(gd);

        Label l = new Label(g2, SWT.NONE);
        l.setText(Messages.getString("menu.PrintAll.addPanels") + ":"); //$NON-NLS-1$ //$NON-NLS-2$

        // The list composite is created here, in the panels group. initPanelsDataGroup needs it
        // later, so that method must run after this one.
        listViewer = new ListViewerComposite(g2, Messages
                .getString("menu.PrintAll.panels"), "modal_index"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private void initPanelsDataGroup(Composite parent) {
        Composite g3 = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.marginBottom = 0;
        gl.marginHeight = 5;
        gl.marginTop = 0;
        gl.marginLeft = 0;
        gl.marginWidth = 5;
        gl.marginRight = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        g3.setLayout(gl);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        g3.setLayoutData(gd);

        allButtons = new Button(g3, SWT.CHECK);
        dependencyButtons[0] = allButtons;
        allButtons.setText(Messages.getString("menu.PrintAll.all")); //$NON-NLS-1$
        allButtons.addSelectionListener(this);

        defaultSettingsButton = new Button(g3, SWT.CHECK);
        gd = new GridData();
        // The 10-pixel indent shows the four data checkboxes as children of the "all" checkbox.
        gd.horizontalIndent = 10;
        defaultSettingsButton.setLayoutData(gd);
        dependencyButtons[1] = defaultSettingsButton;
        defaultSettingsButton.setText(Messages
                .getString("menu.PrintAll.default")); //$NON-NLS-1$
        defaultSettingsButton.addSelectionListener(this);

        screensButton = new Button(g3, SWT.CHECK);
        gd = new GridData();
        gd.horizontalIndent = 10;
        screensButton.setLayoutData(gd);
        dependencyButtons[2] = screensButton;
        screensButton.setText(Messages.getString("menu.PrintAll.screens")); //$NON-NLS-1$
        screensButton.addSelectionListener(this);

        controlFramesButton = new Button(g3, SWT.CHECK);
        gd = new GridData();
        gd.horizontalIndent = 10;
        controlFramesButton.setLayoutData(gd);
        dependencyButtons[3] = controlFramesButton;
        controlFramesButton.setText(Messages.getString("menu.PrintAll.frames")); //$NON-NLS-1$
        controlFramesButton.addSelectionListener(this);

        applicationsButton = new Button(g3, SWT.CHECK);
        gd = new GridData();
        gd.horizontalIndent = 10;
        applicationsButton.setLayoutData(gd);
        dependencyButtons[4] = applicationsButton;
        applicationsButton.setText(Messages
                .getString("menu.PrintAll.applications")); //$NON-NLS-1$
        applicationsButton.addSelectionListener(this);

        // Adds a dependency ability to the above buttons
        listViewer.addButtons(dependencyButtons);
    }

    protected void okPressed() {
        result = true;
        shell.dispose();
    }

    protected void cancelPressed() {
        result = false;
        shell.dispose();
    }

    @Override
    protected void resizeShell() {
        // Assumes the cancel button's layout data is a GridData. The 100-pixel indent pushes it
        // away from the OK button.
        GridData gd = (GridData) cancelButton.getLayoutData();
        gd.horizontalIndent = 100;
        cancelButton.setLayoutData(gd);

        okButton.forceFocus();
        // Makes Enter trigger OK.
        shell.setDefaultButton(okButton);

        // Sizes the shell to its contents' preferred size rather than to a fixed size.
        shell.pack();
    }

    /**
     * Overridden to handle dependent buttons locally.
     */
    public void widgetSelected(SelectionEvent event) {
        // The superclass handles the event first, and the dependent-button logic runs afterwards
        // for the same event.
        super.widgetSelected(event);

        if (event.widget instanceof Button) {
            Button button = (Button) event.widget;
            if (button == allButtons) {
                boolean selection = allButtons.getSelection();
                // Checking or unchecking "all" copies its state to all four data checkboxes.
                defaultSettingsButton.setSelection(selection);
                screensButton.setSelection(selection);
                controlFramesButton.setSelection(selection);
                applicationsButton.setSelection(selection);
            }

            else if (button == defaultSettingsButton) {
                if (!defaultSettingsButton.getSelection()) {
                    // Unchecking any single data checkbox clears "all". Checking all four one by
                    // one does not re-check it.
                    allButtons.setSelection(false);
                }
            }

            else if (button == screensButton) {
                if (!screensButton.getSelection()) {
                    allButtons.setSelection(false);
                }
            }

            else if (button == controlFramesButton) {
                if (!controlFramesButton.getSelection()) {
                    allButtons.setSelection(false);
                }
            }

            else if (button == applicationsButton) {
                if (!applicationsButton.getSelection()) {
                    allButtons.setSelection(false);
                }
            }
            else if (button == helpButton) {
                // The help button is handled here, after the superclass has already seen the
                // event.
                HelpUtil.openHelp("modal_print");
            }
        }
    }
}
