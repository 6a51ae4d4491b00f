/*
 * Builds an expandable SWT editor panel for a switch-style operation, with a name field, an
 * optional icon-type combo, two state icons with browse buttons and an advanced-settings button.
 * Each widget carries a property descriptor of the operation, set through setData or a
 * PropertyData pair. The event handlers read that descriptor back to write user input into the
 * operation. Model changes flow the other way through iObjectStateChanged, which refreshes the
 * name and combo, or disposes the panel when the operation or its parent is removed. The IS_ROCKER
 * property decides at build time whether the type combo exists, and later code guards against its
 * absence.
 */
package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.common.IconChooserPropertiesDialog;
import com.zennotec.ipp.parameters.common.PropertiesDialog;
import com.zennotec.ipp.parameters.common.PropertyData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Registers itself as the listener for its own widgets and as an object-change listener on the
 * operation and its parent, so one instance handles UI input and model notifications alike.
 */
public class StepSwitchComposite extends DefaultExpandComposite implements SelectionListener,
		FocusListener, KeyListener, ModifyListener, IObjectListener {

	/**
	 * Root of every widget built here; it is nulled in dispose, which makes a second dispose call
	 * do nothing.
	 */
	private Composite elementsComposite;

	private CTextField nameText;
	private IOperation operationData;
	private IGenericContainer operationParent;
	/**
	 * Stays null when the operation has the IS_ROCKER property, so each use checks for null or
	 * compares by identity.
	 */
	private Combo typeCombo;

	private Composite rightComposite;


	private Label value1Icon, value2Icon;

	private Button value1Browse, value2Browse;


	private Button extraParamsButton;

	/**
	 * Supplies the sub-groups shown by the advanced-settings dialog.
	 */
	private PropertyDescriptorGroup descriptor;

	public StepSwitchComposite(Composite parent, IOperation operation) {
		super(parent);
		// Widgets must be built before the listeners are attached in initData, because change
		// events touch nameText and typeCombo.
		initData(operation);
	}

	private void initData(IOperation operation) {
		operationData = operation;
		operationParent = operation.getParent();

		if (operation != null)
			descriptor = operation.getPropertyDescriptors();

		// createComponents reads operationData, so the field assignments above must come first.
		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
		createComponents(expandComposite);

		if (operationData.getProperty("IS_ROCKER") == null) {
			PropertyDescriptor typePD = operationData
					.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_TYPE_PD);
			// Fills the combo only after createComponents has created it inside
			// createLeftComposite.
			ControlUtils.setComboValues(typePD, operationData, typeCombo, true);
		}

		operation.addIObjectChangeListener(this);
		// Listening on the parent lets iObjectStateChanged dispose this panel when the parent is
		// removed.
		if (operationParent != null)
			operationParent.addIObjectChangeListener(this);
	}

	/**
	 * Re-reads the name and the type selection from the model; it is called after the advanced
	 * dialog closes and on a repaint request, since either may follow a change to those values.
	 */
	private void updateData() {
		PropertyDescriptor namePD = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_NAME_PD);
		// Re-attaching the descriptor keeps modifyTextField writing to the current name property.
		nameText.setData(namePD);
		Object value = ControlUtils.getValue(namePD, operationData);
		nameText.setText((value == null ? "" : value.toString()));

		if (operationData.getProperty("IS_ROCKER") == null) {
			PropertyDescriptor typePD = operationData
					.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_TYPE_PD);
			ControlUtils.setComboValues(typePD, operationData, typeCombo, true);
		}
	}

	private void createComponents(Composite parent) {
		GridData data;
		elementsComposite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginBottom = 6;
		// Three columns, but only the left and right composites are added, so the third stays
		// empty.
		layout.numColumns = 3;
		elementsComposite.setLayout(layout);

		data = new GridData(GridData.FILL_BOTH);
		data.grabExcessHorizontalSpace = true;
		elementsComposite.setLayoutData(data);
		elementsComposite.setBackground(ColorHolder.parametersBackgroundColor);

		createLeftComposite(elementsComposite);
		createRightComposite(elementsComposite);
	}

	private void createLeftComposite(Composite parent) {
		GridData gridData;
		Composite leftComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginLeft = 10;
		layout.marginHeight = 0;
		// Each row uses three columns: a label, then an icon and a browse button; the name text
		// and type combo span the last two.
		layout.numColumns = 3;
		layout.verticalSpacing = 4;
		leftComposite.setLayout(layout);
		leftComposite.setBackground(ColorHolder.parametersBackgroundColor);

		gridData = new GridData(SWT.BEGINNING | GridData.FILL_VERTICAL);
		gridData.heightHint = 3;
		gridData.widthHint = 345;
		leftComposite.setLayoutData(gridData);

		Label nameLabel = new Label(leftComposite, SWT.RIGHT);
		GridData nameLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		nameLabel.setText(Messages.getString("DimmingControlFrameComposite.Name"));
		ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
		nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
		nameLayoutData.widthHint = 85;
		nameLabel.setLayoutData(nameLayoutData);

		nameText = ControlUtils.createText(leftComposite, this);
		GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
		nameData.horizontalSpan = 2;
		nameText.setLayoutData(nameData);
		PropertyDescriptor namePD = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_NAME_PD);
		nameText.setData(namePD);
		Object value = ControlUtils.getValue(namePD, operationData);
		// A null value shows as an empty field rather than the text "null".
		nameText.setText((value == null ? "" : value.toString()));

		// the type selector is only offered for non-rocker operations
		if (operationData.getProperty("IS_ROCKER") == null) {
			Label layoutLabel = new Label(leftComposite, SWT.RIGHT);
			GridData lLayoutData = new GridData(GridData.FILL_HORIZONTAL);
			PropertyDescriptor pd = operationData
					.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_TYPE_PD);
			// The label text comes from the descriptor itself, so it follows whatever key the
			// operation reports.
			layoutLabel.setText(pd.getDescriptionKey(operationData));
			ControlUtils.setFontStyle(layoutLabel, SWT.BOLD);
			layoutLabel.setBackground(ColorHolder.parametersBackgroundColor);
			lLayoutData.widthHint = 85;
			lLayoutData.verticalIndent = 8;
			layoutLabel.setLayoutData(lLayoutData);

			typeCombo = ControlUtils.createCombo(leftComposite, this);
			// modifyText casts this data back to a PropertyDescriptor to store the selection.
			typeCombo.setData(pd);
			GridData layoutComboGridData = new GridData(GridData.FILL_HORIZONTAL);
			layoutComboGridData.heightHint = 12;
			layoutComboGridData.verticalIndent = 8;
			layoutComboGridData.horizontalSpan = 2;
			typeCombo.setLayoutData(layoutComboGridData);
		}

		createSwitchOffGroup(leftComposite);
		createSwitchOnGroup(leftComposite);
	}

	private void createRightComposite(Composite parent) {
		GridData gridData;
		rightComposite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginLeft = 15;
		layout.marginRight = 12;
		layout.marginHeight = 0;
		layout.numColumns = 2;
		rightComposite.setLayout(layout);
		rightComposite.setBackground(ColorHolder.parametersBackgroundColor);

		gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.heightHint = 3;
		rightComposite.setLayoutData(gridData);

		// The separator fills the first of the two columns, leaving the second for the button.
		ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 3);

		extraParamsButton = new Button(rightComposite, SWT.PUSH);
		extraParamsButton.setText(Messages.getString("ControlFrameParamComposite.AdvancedSettings"));
		extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData buttonData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END
				| GridData.VERTICAL_ALIGN_END);
		extraParamsButton.setLayoutData(buttonData);
		extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
		extraParamsButton.addSelectionListener(this);
	}

	private void createSwitchOffGroup(Composite composite) {
		GridData gridData;

		PropertyDescriptor value1TextProp = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE1_PD);
		Label label = new Label(composite, SWT.RIGHT);
		label.setText(value1TextProp.getDescriptionKey(operationData));
		ControlUtils.setFontStyle(label, SWT.BOLD);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		label.setLayoutData(gridData);
		label.setBackground(ColorHolder.parametersBackgroundColor);

		value1Icon = ControlUtils.createBorderLabel(composite, 27, 27, SWT.CENTER);
		PropertyDescriptor value1IconProp = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE1_PD);
		// setImage reads the descriptor from the label's data, so it must be attached before that
		// call.
		value1Icon.setData(value1IconProp);
		setImage(value1Icon);

		value1Browse = new Button(composite, SWT.PUSH);
		value1Browse.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon"));
		// The PropertyData pairs the descriptor with its icon label, so browseImageAction can
		// update the right label from the button alone.
		value1Browse.setData(new PropertyData(value1IconProp, value1Icon));
		value1Browse.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData layoutComboGridData = new GridData();
		layoutComboGridData.heightHint = 20;
		value1Browse.setLayoutData(layoutComboGridData);
		value1Browse.addSelectionListener(this);
	}

	private void createSwitchOnGroup(Composite composite) {
		GridData gridData;
		PropertyDescriptor value2TextProp = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE2_PD);
		Label label = new Label(composite, SWT.RIGHT | SWT.SHADOW_IN);
		label.setText(value2TextProp.getDescriptionKey(operationData));
		ControlUtils.setFontStyle(label, SWT.BOLD);
		gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
		label.setLayoutData(gridData);
		label.setBackground(ColorHolder.parametersBackgroundColor);

		value2Icon = ControlUtils.createBorderLabel(composite, 28, 28, SWT.CENTER);
		PropertyDescriptor value2IconProp = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE2_PD);
		value2Icon.setData(value2IconProp);
		setImage(value2Icon);

		value2Browse = new Button(composite, SWT.PUSH);
		value2Browse.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon"));
		value2Browse.setData(new PropertyData(value2IconProp, value2Icon));
		value2Browse.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData layoutComboGridData = new GridData();
		layoutComboGridData.heightHint = 20;
		value2Browse.setLayoutData(layoutComboGridData);
		value2Browse.addSelectionListener(this);
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Dispatches by source: the advanced button opens the properties dialog, either browse button
	 * opens the icon chooser.
	 */
	public void widgetSelected(SelectionEvent event) {
		Object src = event.getSource();
		if (src.equals(extraParamsButton))
			performExtraParamsAction();
		else if (src.equals(value1Browse) || src.equals(value2Browse))
			browseImageAction((Button) src);
	}

	public void performExtraParamsAction() {
		PropertiesDialog dialog = new PropertiesDialog(parent.getShell(), descriptor
				.getDialogSubGroups(), operationData);
		dialog.open();
		// Runs after open returns, so the panel shows values changed in the dialog.
		updateData();
	}

	public void focusGained(FocusEvent e) {
	}

	/**
	 * Losing focus commits a Text edit, the same as pressing Enter in keyPressed.
	 */
	public void focusLost(FocusEvent e) {
		Object src = e.getSource();
		if (src instanceof Text) {
			if (operationData != null) {
				modifyTextField((Text) src);
			}
		}
	}

	public void keyPressed(KeyEvent e) {
		Object src = e.getSource();
		// Only a carriage return commits; other keys leave the model untouched until focus leaves.
		if (src instanceof Text && e.character == '\r') {
			modifyTextField((Text) src);
		}
	}

	private void modifyTextField(Text textField) {
		String name = textField.getText();
		PropertyDescriptor pd = (PropertyDescriptor) textField.getData();
		// An empty entry is rejected: the field is reset to the current property value, or to
		// empty text when that value is null, and nothing is written.
		if (!"".equals(name))
			pd.setValue(operationData, name);
		else
			textField.setText(pd.getCurrentValue(operationData) != null ? pd.getCurrentValue(operationData).toString() : "");
	}

	public void keyReleased(KeyEvent e) {
	}

	private void browseImageAction(Button btn) {
		PropertyData data = (PropertyData) btn.getData();
		new IconChooserPropertiesDialog(parent.getShell(), data.getProp(),
				operationData).open();
		// Refreshes the icon after the chooser closes, whether or not the user picked a new image.
		setImage((Label) data.getSwtControl());
		data.getSwtControl().redraw();
	}

	private void setImage(Label label) {
		PropertyDescriptor prop = (PropertyDescriptor) label.getData();
		Object value = ControlUtils.getValue(prop, operationData);
		String imageValue = null;
		if (value != null)
			imageValue = value.toString();
		// The image is scaled to fit the label's bounds; imageValue stays null when the property
		// has no value.
		label.setImage(ControlUtils.imageFitIn(label, ObjectUtil.getImage(imageValue, prop)));
	}

	public void modifyText(ModifyEvent e) {
		Object src = e.getSource();
		if (src.equals(typeCombo)) {
			// The selection index is cast to byte; with no selection it is -1, which the check
			// below skips.
			byte selIndex = (byte) typeCombo.getSelectionIndex();
			if (selIndex != -1) {
				((PropertyDescriptor) typeCombo.getData()).setValue(operationData,
						new Byte((byte) (selIndex + 1)));
				// Index 0 disables the icon controls, any other index enables them; for example
				// selecting index 0 disables both icons and browse buttons unless the operation is
				// a rocker.
				setEnableComponents(selIndex != 0);
			}
		}
	}

	private void setEnableComponents(boolean enable) {
		// value1Icon is null before createSwitchOffGroup runs, so a combo event fired during
		// construction does nothing here.
		if (value1Icon != null) {
			boolean isRocker = operationData.getProperty("IS_ROCKER") != null;
			// Rocker operations keep the icon controls enabled whatever the type value.
			value1Icon.setEnabled(enable || isRocker);
			// The image is re-read after toggling so it matches the enabled state.
			setImage(value1Icon);
			value2Icon.setEnabled(enable || isRocker);
			setImage(value2Icon);
			value1Browse.setEnabled(enable || isRocker);
			value2Browse.setEnabled(enable || isRocker);
		}
	}

	@Override
	public void dispose() {
		if (elementsComposite != null) {

			// Moving focus off the name field fires its focusLost, which commits a pending name
			// edit before the widgets are disposed.
			if (typeCombo != null && !typeCombo.isDisposed() && nameText.isFocusControl())
				typeCombo.setFocus();

			// Removing both listeners stops further model events from reaching disposed widgets.
			operationData.removeIObjectChangeListener(this);
			if (operationParent != null)
				operationParent.removeIObjectChangeListener(this);
			elementsComposite.dispose();
			elementsComposite = null;
		}
	}

	public void iObjectStateChanged(IObjectEvent evt) {
		IObject elem = evt.getElement();

		// a wrapped operation is matched by its real object
		boolean isSameObject = operationData instanceof IWrapper ? elem == ((IWrapper) operationData)
				.getRealObject() : elem == operationData;
		// The disposed check ignores events that arrive after the widgets are gone.
		if (isSameObject && (nameText != null && !nameText.isDisposed())) {
			if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST) {
				updateData();
			} else if (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE) {
				// Setting the text only when it differs avoids rewriting a field that already
				// matches the model.
				if (!nameText.getText().equals(elem.getName()))
					nameText.setText(elem.getName());
			} else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
				dispose();
			}
		} else if (elem == operationParent && evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
			dispose();
		}
	}
}
