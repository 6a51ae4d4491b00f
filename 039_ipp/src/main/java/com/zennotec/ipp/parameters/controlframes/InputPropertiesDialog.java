/*
 * Asks the user for a single string in a settings dialog: a caption supplied by the caller above
 * one text field, with Cancel and OK. OK is enabled only while the field is non-empty, rechecked
 * on each key release and each field selection event, and Enter with non-empty text acts as OK.
 * okPressed copies the text into inputValue and disposes the shell, so callers read getInputValue
 * afterwards. setValue may be called before the content is built, and then the value seeds both
 * the field and the initial OK state.
 */
package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.parameters.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog to get input value
 * 
 */
public class InputPropertiesDialog extends SettingDialog implements
		SelectionListener, KeyListener {

	Composite outerMainComposite;

	private Composite container;

	private String name;

	private CTextField textField;

	/**
	 * Only okPressed assigns this, so it stays null unless OK ran.
	 */
	private String inputValue = null;
	
	/**
	 * Seeds the text field in initContent and the OK state in initButtonComposite.
	 */
	private String initialValue = "";
	
	/**
	 * Constructor method.
	 * 
	 */
	public InputPropertiesDialog(Shell parent, String name) {
		super(parent, Messages.getString("InputPropertiesDialog.InputValue")); //$NON-NLS-1$
		this.name = name;
	}

	/**
	 * @see Initialize the dialog's contents
	 */
	protected void initContent(Composite parent) {

		// paintControl, registered below, draws an outline around this content area.
		container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 30;
		layout.verticalSpacing = 15;
		layout.marginLeft = 6;
		layout.marginRight = 6;
		layout.marginBottom = 6;
		layout.marginTop = 19;
		
		container.setLayout(layout);
		container.setBackground(ColorHolder.backgroundContentProjectDialogColor);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.addPaintListener(this);

		Label label = new Label(container, SWT.NONE);
		label.setText(name);
		label.setFont(FontsHolder.BOLD_8_FONT);
				
		
		textField = new CTextField(container, SWT.BORDER);
				
		// Uses the value given to setValue if that ran earlier; otherwise the empty string.
		textField.setText(initialValue);
		
		GridData data = new GridData();
		
		textField.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		data.widthHint = 280;
		textField.setLayoutData(data);
		textField.setFocus();
		textField.setBackground(backgroundBottom);
		// Selection events from the field reach widgetSelected, which rechecks OK; key releases go
		// to keyReleased.
		textField.addSelectionListener(this);
		textField.addKeyListener(this);
				
	}

	/**
	 * Grabbing excess space, END alignment and a 150 px indent push Cancel to the right, and OK
	 * follows it in the second column.
	 */
	protected void initButtonComposite() {
		Composite btnComposite = new Composite(shell, SWT.NONE);
		GridData gd1 = new GridData();
		gd1.grabExcessHorizontalSpace = true;
		gd1.horizontalAlignment = GridData.FILL;
		btnComposite.setLayoutData(gd1);

		GridLayout gl1 = new GridLayout();
		gl1.marginTop = 0;
		gl1.marginBottom = 17;
		gl1.numColumns = 2;
		gl1.marginRight = 11;
		gl1.horizontalSpacing = 24;
		btnComposite.setLayout(gl1);

		btnComposite.setBackground(ColorHolder.footerProjectDialogColor);

		// adding cancelButton
		cancelButton = new Button(btnComposite, SWT.NONE);
		cancelButton.setText(Messages
				.getString("IconChooserDialog.Cancel")); //$NON-NLS-1$
		GridData cancelButtonGridData = new GridData();
		cancelButtonGridData.grabExcessHorizontalSpace = true;
		cancelButtonGridData.horizontalAlignment = GridData.END;
		cancelButtonGridData.horizontalIndent = 150;

		cancelButtonGridData.widthHint = 80;
		cancelButtonGridData.heightHint = 20;
		cancelButton.setLayoutData(cancelButtonGridData);

		// adding okButton
		okButton = new Button(btnComposite, SWT.NONE);
		okButton.setText(Messages
				.getString("IconChooserDialog.OK")); //$NON-NLS-1$
		GridData okButtonGridData = new GridData();
		okButtonGridData.widthHint = 80;
		okButtonGridData.heightHint = 20;
		okButton.setLayoutData(okButtonGridData);
		// Starts enabled only if setValue supplied a non-empty value before this ran.
		okButton.setEnabled(!"".equals(initialValue));

		// Events
		cancelButton.addSelectionListener(this);
		okButton.addSelectionListener(this);

	}

	/**
	 * @see Resize Shell
	 */
	@Override
	protected void resizeShell() {
		// Packing first gives the natural height, which is kept while the width is fixed at 380
		// px.
		shell.pack();
		shell.setSize(380, shell.getBounds().height);
	}

	protected void okPressed() {
		inputValue = textField.getText();
		// Disposing the shell ends the dialog; the copied text is then read through getInputValue.
		shell.dispose();
	}

	/**
	 * @see SelectionListener.widgetDefaultSelected(SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		// Default selection goes straight to the base handler and skips the text-field check.
		super.widgetSelected(e);
	}

	/**
	 * @see SelectionListener.widgetSelected(SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {
		Object src = e.getSource();
		if (e.getSource() == helpButton) {
			// Open context-sensitive help
			HelpUtil.openHelp("modal_advancedsettings");
		} else if (src == textField) {
			String str = textField.getText();
			// Only the empty string disables OK, so whitespace-only text still counts as input.
			okButton.setEnabled(!"".equals(str));
		} else {
			super.widgetSelected(e);
		}
	}

	public String getInputValue() {
		return inputValue;
	}

	/**
	 * Before initContent runs, the value is only stored; afterwards the field text is replaced
	 * directly, but the OK state is not rechecked here.
	 */
	public void setValue(String value) {
		initialValue = value;
		if (textField != null) {
			textField.setText(value);
		}
	}

	public void paintControl(PaintEvent e) {
		super.paintControl(e);
		
		if (e.widget.equals(container)) {
			e.gc.setForeground(ColorHolder.outlineContentProjectDialogColor);
			// Outline around the content area.
			e.gc.drawRectangle(0, 0, container.getBounds().width - 1, container
					.getBounds().height - 1);
		}
	}
	
	public void keyPressed(KeyEvent e) {
	}

	/**
	 * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
	 */
	public void keyReleased(KeyEvent e) {
		Object src = e.getSource();
		if (src == textField) {
			String str = textField.getText();			
			boolean isEmpty = "".equals(str);
			okButton.setEnabled(!isEmpty);
			// '\r' is Enter; released while the field is empty, it only keeps OK disabled.
			if (!isEmpty && e.character == '\r') {
				okPressed();
			}
		} 
		
	}
}
