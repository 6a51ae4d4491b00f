/*
 * Shows a modal dialog with one labelled single-line text field and keeps the text when OK is
 * pressed. Callers read getResult after open returns.
 */
package com.zennotec.ipp.impl.editors.app.function.actions;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the new text of an IN or OUT element.
 */
public class SetTextDialog extends Dialog {

	private Text text;

	private String result;

	public SetTextDialog(Shell parentShell) {
		super(parentShell);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Set new text"); //$NON-NLS-1$
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Label label = new Label(composite, SWT.NONE);
		label.setText("New text:"); //$NON-NLS-1$
		text = new Text(composite, SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// The field starts 200 px wide, and FILL_HORIZONTAL lets it widen with the dialog.
		data.widthHint = 200;
		text.setLayoutData(data);
		return composite;
	}

	protected void okPressed() {
		// The text is copied before super.okPressed closes the dialog and disposes its widgets,
		// which would make the field unreadable.
		result = text.getText();
		super.okPressed();
	}

	/**
	 * The text entered, or null when the dialog was cancelled.
	 */
	public String getResult() {
		return result;
	}
}
