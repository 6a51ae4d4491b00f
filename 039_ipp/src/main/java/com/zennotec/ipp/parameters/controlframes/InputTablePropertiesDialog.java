/*
 * Collects one string per caller-supplied name in a settings dialog, building a caption and a text
 * field for each name in list order. OK stays disabled until every field holds non-blank text; the
 * check runs on key release, modify and field selection events, and Enter acts as OK once all
 * fields are filled. okPressed gathers the field texts in the order of names into inputValues and
 * the inherited result, then disposes the shell. getInputValues returns null unless OK ran.
 */
package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.parameters.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog to get input value for a table.
 * 
 */
public class InputTablePropertiesDialog extends SettingDialog implements
		SelectionListener, KeyListener, ModifyListener {

	Composite outerMainComposite;

	private Composite container;

	/**
	 * Captions; their order fixes the order of the fields and of the returned values.
	 */
	private List<String> names;
	
	private List<Text> textFields;

	/**
	 * Optional prefill matched to fields by index; null entries become empty strings.
	 */
	private List<String> initialValues = null;
	
	private List<String> inputValues = null;

	/**
	 * Constructor method.
	 * 
	 */
	public InputTablePropertiesDialog(Shell parent, List<String> names, List<String> initialValues) {
		super(parent, Messages.getString("InputPropertiesDialog.InputValue")); //$NON-NLS-1$
		this.names = names;
		this.initialValues = initialValues;
	}

	/**
	 * @see Initialize the dialog's contents
	 */
	protected void initContent(Composite parent) {

		container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 30;
		layout.verticalSpacing = 10;
		layout.marginLeft = 6;
		layout.marginRight = 6;
		layout.marginBottom = 6;
		layout.marginTop = 19;
		
		container.setLayout(layout);
		container.setBackground(ColorHolder.backgroundContentProjectDialogColor);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.addPaintListener(this);

		// textFields index i always belongs to names index i, which both setValues and getValues
		// rely on.
		textFields = new ArrayList<Text>();
		Label label;
		Text textField;
		for (String nextPropName : names) {
			label = new Label(container, SWT.NONE);
			label.setText(nextPropName);
			label.setFont(FontsHolder.BOLD_8_FONT);

			textField = new CTextField(container, SWT.BORDER);

			GridData data = new GridData();

			textField.setFont(FontsHolder.BASIC_CONTROLS_FONT);
			data.widthHint = 300;
			textField.setLayoutData(data);
			textField.setBackground(backgroundBottom);
			textField.addSelectionListener(this);
			textField.addKeyListener(this);
			textField.addModifyListener(this);

			textFields.add(textField);
		}
		
		// Prefill runs only after all fields exist; the modify events it raises are ignored by
		// modifyText while okButton is still null.
		setValues(initialValues);
		// Requires at least one name, since an empty list has no element 0.
		textFields.get(0).setFocus();
	}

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
		// Starts disabled and is enabled only by a field event for which isCompleted holds.
		okButton.setEnabled(false);

		// Events
		cancelButton.addSelectionListener(this);
		okButton.addSelectionListener(this);

	}

	/**
	 * @see Resize Shell
	 */
	@Override
	protected void resizeShell() {
		shell.pack();
		shell.setSize(380, shell.getBounds().height);
	}

	protected void okPressed() {
		inputValues = getValues();
		// The same list is also stored in the inherited result field.
		result = inputValues;
		shell.dispose();
	}

	/**
	 * Copies the texts untrimmed, even though isCompleted trims them for its check.
	 */
	private List<String> getValues() {
		List<String> values = new ArrayList<String>();
		for (Text text : textFields) {
			values.add(text.getText());
		}
		return values;
	}
	
	/**
	 * trim() makes a whitespace-only field count as empty, and one empty field is enough to return
	 * false; with no fields it returns true.
	 */
	private boolean isCompleted() {
		for(Text text : textFields) {
			if("".equals(text.getText().trim())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @see SelectionListener.widgetDefaultSelected(SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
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
		} else if (src instanceof Text) {
			// Any Text source rechecks every field, not just the one that fired.
			okButton.setEnabled(isCompleted());
		}	 else {
			super.widgetSelected(e);
		}
	}

	public List<String> getInputValues() {
		return inputValues;
	}

	/**
	 * Each value is written to the field at the same index, so values must not be longer than
	 * names; a shorter list leaves the remaining fields as they are.
	 */
	private void setValues(List<String> values) {
		if (values != null && textFields != null) {
			for (int i=0; i<values.size(); i++) {
				String val = values.get(i);
				textFields.get(i).setText(val == null ? "": val);
			}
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
		
		if (src instanceof Text) {
			boolean isCompleted = isCompleted();
			okButton.setEnabled(isCompleted);
			// Enter submits only when every field is filled; otherwise the release just updates
			// OK.
			if (isCompleted && e.character == '\r') {
				okPressed();
			}		
		}
	}
	
	/**
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	public void modifyText(ModifyEvent e) {
		// Returns while okButton is still null, such as for modify events raised before the footer
		// is built.
		if (okButton == null) return;
		
		Object src = e.getSource();
		if (src instanceof Text) {
			boolean isCompleted = isCompleted();
			okButton.setEnabled(isCompleted);	
		}
	}
}
