/*
 * Shows a message with a checkbox asking whether help updates should be checked at startup, and
 * saves the choice when OK is pressed. The checkbox starts from the shared flag
 * ProgramOptionsDialog.CHECK_HELP_UPDATES_ON_STARTUP. Its caption is not set on the button but
 * painted beside it by paintControl, together with the message. OK writes the checkbox state back
 * to that flag and to the per-user preference store, while Cancel only closes the shell.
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Provides a dialog regarding an updated help
 *
 */
public class OnlineHelpDialog extends BasicDialog {

	private Button btn;
	/**
	 * Message text drawn by paintControl at (18, 48) on the outer main composite.
	 */
	private String msg = null;

	/**
	 * Stored in result by okPressed; cancelPressed leaves result as it was.
	 */
	public static final int OK_PRESSED = 1;

	public OnlineHelpDialog(Shell parent, String title, String msg) {
		super(parent, title);
		this.msg = msg;
	}

	@Override
	protected void initContent(Composite parent) {
		// The checkbox has no text of its own; its caption is drawn at (38, 68) in paintControl so
		// that it sits to the right of the box.
		btn = new Button(parent, SWT.CHECK);
		btn.setSelection(ProgramOptionsDialog.CHECK_HELP_UPDATES_ON_STARTUP);

		GridData gd = new GridData();
		gd.verticalIndent = 3;

		btn.setLayoutData(gd);

	}

	@Override
	protected void initButtonComposite() {
		// The OK and Cancel buttons exist only after the superclass call, so relabelling them has
		// to come after it.
		super.initButtonComposite();
		// required to give proper translation to these two buttons
		okButton.setText(Messages
				.getString("project.check.help.updates.on.startup.ok.button.text")); //$NON-NLS-1$
		cancelButton.setText(Messages
				.getString("project.check.help.updates.on.startup.cancel.button.text")); //$NON-NLS-1$
	}

	@Override
	protected void okPressed() {
		result = OK_PRESSED;

		// Key prefix is per operating-system user, so for user name op1 the full key becomes
		// program.options.op1.check.help.updates.on.startup.
		String PREFIX = "program.options." + System.getProperty("user.name") + "."; //$NON-NLS-1$ //$NON-NLS-2$
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();

		ProgramOptionsDialog.CHECK_HELP_UPDATES_ON_STARTUP = btn
				.getSelection();
		prefs.setValue(
				PREFIX + "check.help.updates.on.startup", ProgramOptionsDialog.CHECK_HELP_UPDATES_ON_STARTUP); //$NON-NLS-1$

		// The flag and preference are written before disposing, so the choice is kept once the
		// dialog is gone.
		shell.dispose();
	}

	public void widgetSelected(SelectionEvent e) {
		Object src = e.getSource();

		if (src == helpButton) {
			// Opens help with no specific topic.
			HelpUtil.openHelp(null);
		} else if (src == okButton) {
			okPressed();
		} else if (src == cancelButton) {
			cancelPressed();
		}
	}

	@Override
	protected void cancelPressed() {
		shell.dispose();
	}

	@Override
	public void paintControl(PaintEvent e) {
		super.paintControl(e);

		if (e.widget.equals(outerMainComposite)) {
			String checkboxtext = Messages
					.getString("project.check.help.updates.on.startup.checkbox.text"); //$NON-NLS-1$

			e.gc.setForeground(ColorHolder.textColor);
			e.gc.setFont(FontsHolder.BASIC_GROUP_FONT);

			e.gc.drawText(msg, 18, 48, SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_TRANSPARENT);
			e.gc.drawText(checkboxtext, 38, 68, SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_TRANSPARENT);

		}
	}
}
