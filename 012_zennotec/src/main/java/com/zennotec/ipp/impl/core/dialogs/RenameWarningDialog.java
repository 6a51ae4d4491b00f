/*
 * Warns before a renamed project is uploaded and offers a checkbox to stop showing the warning.
 * The message and the checkbox caption are painted by paintControl rather than set on widgets. OK
 * stores the inverted checkbox state in ProgramOptionsDialog.SHOW_RENAME_DIALOG_ON_UPLOAD and in
 * the per-user preference store, while Cancel closes without saving.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.BasicDialog;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.impl.core.Activator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Provides a warning when starting a rename upload
 *
 * This is used when a project is uploaded that has had it's name changed.
 *
 */
public class RenameWarningDialog extends BasicDialog {

	private Button btn;
	private String msg = null;

	public static final int OK_PRESSED = 1;

	public RenameWarningDialog(Shell parent, String title, String msg) {
		super(parent, title);
		this.msg = msg;
	}

	/*
	 * Initializes the dialog content (checkbox)
	 */
	@Override
	protected void initContent(Composite parent) {
		// A one-column grid holds the bare checkbox, whose caption is drawn separately at (22,
		// 77).
		GridLayout g = new GridLayout();
		g.numColumns = 1;

		parent.setLayout(g);

		btn = new Button(parent, SWT.CHECK);
	}

	@Override
	protected void okPressed() {
		result = OK_PRESSED;

		String PREFIX = "program.options." + System.getProperty("user.name") + "."; //$NON-NLS-1$ //$NON-NLS-2$
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();

		// The checkbox means "do not show again", so a checked box stores false.
		ProgramOptionsDialog.SHOW_RENAME_DIALOG_ON_UPLOAD = !btn.getSelection();

		// The key is "program.options.", then the OS user name, then the option name; any code
		// reading this preference must build the same exact key.
		prefs.setValue( PREFIX + "show.rename.dialog.on.uplod", ProgramOptionsDialog.SHOW_RENAME_DIALOG_ON_UPLOAD); //$NON-NLS-1$

		shell.dispose();
	}

	@Override
	protected void cancelPressed() {
		shell.dispose();
	}

	public void widgetSelected(SelectionEvent e) {
		Object src = e.getSource();

		if (src == helpButton) {
			// Opens the help topic for this dialog instead of general help.
			HelpUtil.openHelp("modal_renameWarning"); //$NON-NLS-1$
		} else if (src == okButton) {
			okPressed();
		} else if (src == cancelButton) {
			cancelPressed();
		}
	}

	@Override
	public void paintControl(PaintEvent e) {
		super.paintControl(e);

		if (e.widget.equals(outerMainComposite)) {
			String checkboxtext = Messages
					.getString("project.upload.rename.dialog.checkbox.text");

			e.gc.setForeground(ColorHolder.textColor);
			e.gc.setFont(FontsHolder.BASIC_GROUP_FONT);

			e.gc.drawText(msg, 5, 5, SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_TRANSPARENT);
			e.gc.drawText(checkboxtext, 22, 77, SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_TRANSPARENT);

		}
	}
}
