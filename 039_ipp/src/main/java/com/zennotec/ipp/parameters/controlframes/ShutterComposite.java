/*
 * Builds and runs an SWT panel that edits one shutter operation: a name field, an icon type combo,
 * a custom animation picker, three state icon pickers and an advanced settings button. The
 * constructor calls initData, which stores the operation, lays out three columns, registers this
 * object as a change listener on the operation and its parent, and fills the combo. User edits
 * flow from the SWT listener methods into the operation's property descriptors. Model events come
 * back through iObjectStateChanged, which refreshes, renames or disposes the panel. For a node
 * named "CP-BLINDS", which icon pickers are enabled also depends on two feedback properties looked
 * up in MetaDataManager.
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
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ImageGroupHolder;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.AnimationChooserDialog;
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
 * Shutter Control Frame parameter composite
 */
public class ShutterComposite extends DefaultExpandComposite implements SelectionListener, FocusListener, KeyListener,
		ModifyListener, IObjectListener
{

	/**
	 * Elements composite (general composite)
	 */
	private Composite elementsComposite;

	/**
	 * Name text field
	 */
	private CTextField nameText;

	/**
	 * Operation being edited; every property read and write in this class goes through it, so it
	 * must be set before any widget is built.
	 */
	private IOperation operationData;

	/**
	 * Parent container of the operation, also listened to; it may be null, and each use is
	 * guarded.
	 */
	private IGenericContainer operationParent;

	/**
	 * Icon type combo
	 */
	private Combo typeCombo;

	/**
	 * Right composite
	 */
	private Composite rightComposite;

	/**
	 * Preview of the animation held by GENERAL_ICON_STATE4_PD; its data is that descriptor.
	 */
	private Label customAnimationLabel;

	/**
	 * Opens the animation chooser; its data is a PropertyData pairing the descriptor with
	 * customAnimationLabel.
	 */
	private Button customAnimationBrowse;

	/**
	 * Preview for GENERAL_ICON_STATE1_PD; setImage(Label) reads the descriptor back from this
	 * label's data.
	 */
	private Label icon1Label;

	/**
	 * Opens the icon chooser for state 1; its data holds the descriptor and icon1Label so
	 * browseImageAction needs only the button.
	 */
	private Button icon1Browse;

	/**
	 * Preview for GENERAL_ICON_STATE2_PD, built like icon1Label.
	 */
	private Label icon2Label;

	/**
	 * Opens the icon chooser for state 2.
	 */
	private Button icon2Browse;

	/**
	 * Preview for GENERAL_ICON_STATE3_PD, whose enabled rule differs from states 1 and 2.
	 */
	private Label icon3Label;

	/**
	 * Opens the icon chooser for state 3.
	 */
	private Button icon3Browse;

	/**
	 * Opens the PropertiesDialog with the operation's dialog subgroups.
	 */
	private Button extraParamsButton;

	/**
	 * Descriptor group of the operation; performExtraParamsAction takes its dialog subgroups from
	 * it.
	 */
	private PropertyDescriptorGroup descriptor;

	/**
	 * Creates a shutter composite
	 * 
	 * @param parent parent composite
	 * @param operation shutter operation
	 */
	public ShutterComposite(Composite parent, IOperation operation)
	{
		super(parent);
		// initData builds all widgets into the inherited expandComposite and hooks the listeners,
		// so the panel is complete once the constructor returns.
		initData(operation);
	}

	/**
	 * Initializes data associated with the given operation
	 * 
	 * @param operation operation
	 */
	private void initData(final IOperation operation)
	{
		// These fields must be set before createComponents, because the builders read descriptors
		// and values from operationData.
		operationData = operation;
		operationParent = operation.getParent();
		if (operation != null)
		{
			descriptor = operation.getPropertyDescriptors();
		}
		// The background is set to the shared parameter colour here and again on each child
		// composite and label, so the panel has one uniform colour.
		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
		createComponents(expandComposite);

		// Registration lets iObjectStateChanged receive repaint, rename and remove events; dispose
		// removes this listener again.
		operationData.addIObjectChangeListener(this);
		if (operationParent != null)
		{
			operationParent.addIObjectChangeListener(this);
		}

		// The combo is filled only after createComponents has created typeCombo; the descriptor
		// supplies both the choices and the current selection.
		PropertyDescriptor typePD = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_TYPE_PD);
		ControlUtils.setComboValues(typePD, operationData, typeCombo, true);
		operation.addIObjectChangeListener(this);
		if (operationParent != null)
		{
			operationParent.addIObjectChangeListener(this);
		}
	}

	/**
	 * Updates data
	 */
	private void updateData()
	{
		// Re-reads the name and icon type from the operation after a change made elsewhere, such
		// as the advanced dialog or a repaint request.
		PropertyDescriptor namePD = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_NAME_PD);
		nameText.setData(namePD);
		Object val = ControlUtils.getValue(namePD, operationData);
		nameText.setText(val == null ? "" : val.toString()); //$NON-NLS-1$

		PropertyDescriptor iconTypePD = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_TYPE_PD);
		ControlUtils.setComboValues(iconTypePD, operationData, typeCombo, true);

		// Only the "CP-BLINDS" node recomputes enabled flags here; for other nodes the flags set
		// by setEnableComponents stay as they are.
		String nodeName = operationData.getNode().getName();
		if ("CP-BLINDS".equals(nodeName))
		{
			PropertyDescriptor type = (PropertyDescriptor) MetaDataManager.get("CP-BLINDS.STATE_FEEDBACK_TYPE");
			Object value = type.getCurrentValue(operationData);
			// -1 stands in when the feedback type has no value, so feedEnabled comes out true in
			// that case.
			byte typeValue = -1;
			if (value != null)
			{
				typeValue = ((Byte) value).byteValue();
			}
			boolean feedEnabled = (typeValue != 1);
			Object iconTypeValue = iconTypePD.getCurrentValue(operationData);
			// iconType is true only when the stored icon type byte is 2, which modifyText stores
			// for combo index 1.
			boolean iconType = ((Byte) iconTypeValue).byteValue() == 2;

			PropertyDescriptor triggered = (PropertyDescriptor) MetaDataManager
					.get("CP-BLINDS.STATE_FEEDBACK_TRIGGERED");
			Byte triggeredValue = (Byte) triggered.getCurrentValue(operationData);
			boolean feedTriggered = (triggeredValue.byteValue() == 2);

			// States 1 and 2 need the trigger value 2 and icon type 2. State 3 needs icon type 2
			// and either a feedback type other than 1 or a trigger other than 2. Example: type 1,
			// trigger 2 and icon type 2 enable states 1 and 2 and disable state 3.
			icon1Browse.setEnabled(feedTriggered && iconType);
			icon1Label.setEnabled(feedTriggered && iconType);
			icon2Browse.setEnabled(feedTriggered && iconType);
			icon2Label.setEnabled(feedTriggered && iconType);
			icon3Browse.setEnabled((feedEnabled || !feedTriggered) && iconType);
			icon3Label.setEnabled((feedEnabled || !feedTriggered) && iconType);
		}
	}

	/**
	 * Creates UI components
	 * 
	 * @param parent parent composite
	 */
	private void createComponents(final Composite parent)
	{
		// Three-column grid; the order of the three create calls below fixes which column each
		// part lands in. Zero spacing and margins leave padding to the children, apart from a 6
		// pixel bottom margin.
		elementsComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginBottom = 6;
		layout.numColumns = 3;
		elementsComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.grabExcessHorizontalSpace = true;
		elementsComposite.setLayoutData(data);

		elementsComposite.setBackground(ColorHolder.parametersBackgroundColor);

		createLeftComposite(elementsComposite);
		createCenterComposite(elementsComposite);
		createRightComposite(elementsComposite);
	}

	/**
	 * Creates left composite
	 * 
	 * @param parent parent composite
	 */
	private void createLeftComposite(final Composite parent)
	{
		// The fixed 345 pixel width keeps the left column steady; rows are a right-aligned bold
		// label plus a control spanning the other two columns.
		Composite leftComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginLeft = 10;
		layout.marginHeight = 0;
		layout.numColumns = 3;
		layout.verticalSpacing = 4;
		leftComposite.setLayout(layout);
		leftComposite.setBackground(ColorHolder.parametersBackgroundColor);
		GridData gridData = new GridData(GridData.BEGINNING | GridData.FILL_VERTICAL);
		gridData.heightHint = 3;
		gridData.widthHint = 345;
		leftComposite.setLayoutData(gridData);

		Label nameLabel = new Label(leftComposite, SWT.RIGHT);
		GridData nameLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		nameLabel.setText(Messages.getString("DimmingControlFrameComposite.Name")); //$NON-NLS-1$
		ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
		nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
		nameLayoutData.widthHint = 85;
		nameLabel.setLayoutData(nameLayoutData);
		// nameText is built through ControlUtils with this object passed in. Its data, set below,
		// tells modifyTextField which property to write.
		nameText = ControlUtils.createText(leftComposite, this);
		GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
		nameData.horizontalSpan = 2;
		nameText.setLayoutData(nameData);

		// The field is filled once here; updateData and IOBJECT_NAME_CHANGE events refresh it
		// later.
		PropertyDescriptor namePD = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_NAME_PD);
		nameText.setData(namePD);
		Object value = ControlUtils.getValue(namePD, operationData);
		nameText.setText(value == null ? "" : value.toString()); //$NON-NLS-1$

		Label layoutLabel = new Label(leftComposite, SWT.RIGHT);
		GridData lLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		PropertyDescriptor pd = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_TYPE_PD);
		// The label text comes from the descriptor's description key for this operation, not from
		// Messages.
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

	/**
	 * Creates center composite
	 * 
	 * @param parent parent composite
	 */
	private void createCenterComposite(final Composite parent)
	{
		// Four columns: a vertical separator first, then rows of label, preview and browse button
		// from createIconGroup.
		Composite centerComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginLeft = 16;
		layout.numColumns = 4;
		centerComposite.setLayout(layout);
		centerComposite.setBackground(ColorHolder.parametersBackgroundColor);
		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.widthHint = 345;
		centerComposite.setLayoutData(gridData);

		ControlUtils.createSeparator(centerComposite, SWT.VERTICAL, 4);

		createIconGroup(centerComposite);
	}

	/**
	 * Creates right composite
	 * 
	 * @param parent parent composite
	 */
	private void createRightComposite(final Composite parent)
	{
		// The right column takes all remaining horizontal and vertical space, so the advanced
		// settings button sits at the bottom-right end.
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
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.heightHint = 3;
		rightComposite.setLayoutData(gridData);

		ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 3);

		extraParamsButton = new Button(rightComposite, SWT.PUSH);
		extraParamsButton.setText(Messages.getString("ControlFrameParamComposite.AdvancedSettings")); //$NON-NLS-1$
		extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData buttonData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END
				| GridData.VERTICAL_ALIGN_END);
		extraParamsButton.setLayoutData(buttonData);
		extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
		// Clicks reach widgetSelected, which matches the source against extraParamsButton.
		extraParamsButton.addSelectionListener(this);
	}

	/**
	 * Creates icon group
	 * 
	 * @param composite parent composite
	 */
	private void createIconGroup(final Composite composite)
	{
		// Builds four rows in this order: custom animation (state 4), then icon states 1, 2 and 3.
		// Each row has a bold label, a 28 by 28 bordered preview whose data is the descriptor, and
		// a browse button whose data is a PropertyData of descriptor and preview.
		PropertyDescriptor custAnimationProp = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE4_PD);
		Label label = new Label(composite, SWT.SHADOW_IN | SWT.RIGHT);
		label.setText(custAnimationProp.getDescriptionKey(operationData));
		ControlUtils.setFontStyle(label, SWT.BOLD);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_BEGINNING);
		label.setLayoutData(gridData);
		label.setBackground(ColorHolder.parametersBackgroundColor);
		customAnimationLabel = ControlUtils.createBorderLabel(composite, 28, 28, SWT.CENTER);
		customAnimationLabel.setData(custAnimationProp);
		customAnimationBrowse = new Button(composite, SWT.PUSH);
		customAnimationBrowse.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon")); //$NON-NLS-1$
		// PropertyData lets browseAnimationAction recover both the descriptor and the preview from
		// the clicked button alone.
		customAnimationBrowse.setData(new PropertyData(custAnimationProp, customAnimationLabel));
		customAnimationBrowse.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData layoutComboGridData = new GridData();
		layoutComboGridData.heightHint = 20;
		customAnimationBrowse.setLayoutData(layoutComboGridData);
		customAnimationBrowse.addSelectionListener(this);

		PropertyDescriptor icon1Prop = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE1_PD);

		Label label1 = new Label(composite, SWT.SHADOW_IN | SWT.RIGHT);
		label1.setText(icon1Prop.getDescriptionKey(operationData));
		ControlUtils.setFontStyle(label1, SWT.BOLD);
		gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
		label1.setLayoutData(gridData);
		label1.setBackground(ColorHolder.parametersBackgroundColor);
		icon1Label = ControlUtils.createBorderLabel(composite, 28, 28, SWT.CENTER);
		icon1Label.setData(icon1Prop);

		icon1Browse = new Button(composite, SWT.PUSH);
		icon1Browse.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon")); //$NON-NLS-1$
		icon1Browse.setData(new PropertyData(icon1Prop, icon1Label));
		icon1Browse.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		layoutComboGridData = new GridData();
		layoutComboGridData.heightHint = 20;
		icon1Browse.setLayoutData(layoutComboGridData);
		icon1Browse.addSelectionListener(this);

		// Rows 2 and 3 repeat the state 1 pattern; only the descriptor key and the fields they
		// fill differ.
		Label label2 = new Label(composite, SWT.SHADOW_IN | SWT.RIGHT);
		PropertyDescriptor icon2Prop = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE2_PD);
		label2.setText(icon2Prop.getDescriptionKey(operationData));
		ControlUtils.setFontStyle(label2, SWT.BOLD);
		gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
		label2.setLayoutData(gridData);
		label2.setBackground(ColorHolder.parametersBackgroundColor);
		icon2Label = ControlUtils.createBorderLabel(composite, 28, 28, SWT.CENTER);
		icon2Label.setData(icon2Prop);

		icon2Browse = new Button(composite, SWT.PUSH);
		icon2Browse.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon")); //$NON-NLS-1$
		icon2Browse.setData(new PropertyData(icon2Prop, icon2Label));
		icon2Browse.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		layoutComboGridData = new GridData();
		layoutComboGridData.heightHint = 20;
		icon2Browse.setLayoutData(layoutComboGridData);
		icon2Browse.addSelectionListener(this);

		Label label3 = new Label(composite, SWT.SHADOW_IN | SWT.RIGHT);
		PropertyDescriptor icon3Prop = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE3_PD);
		label3.setText(icon3Prop.getDescriptionKey(operationData));
		ControlUtils.setFontStyle(label3, SWT.BOLD);
		gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
		label3.setLayoutData(gridData);
		label3.setBackground(ColorHolder.parametersBackgroundColor);
		icon3Label = ControlUtils.createBorderLabel(composite, 28, 28, SWT.CENTER);
		icon3Label.setData(icon3Prop);
		icon3Browse = new Button(composite, SWT.PUSH);
		icon3Browse.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon")); //$NON-NLS-1$
		icon3Browse.setData(new PropertyData(icon3Prop, icon3Label));
		icon3Browse.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		layoutComboGridData = new GridData();
		layoutComboGridData.heightHint = 20;
		icon3Browse.setLayoutData(layoutComboGridData);
		icon3Browse.addSelectionListener(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public void widgetDefaultSelected(SelectionEvent e)
	{
		/*
		 * Do nothing
		 */
	}

	/**
	 * {@inheritDoc}
	 */
	public void widgetSelected(final SelectionEvent event)
	{
		// Dispatches on the source control; a source matching none of the four buttons, for
		// example the combo if it reports selections here, is ignored.
		Object src = event.getSource();
		if (src.equals(extraParamsButton))
		{
			performExtraParamsAction();
		}
		else if (src.equals(icon1Browse) || src.equals(icon2Browse) || src.equals(icon3Browse))
		{
			browseImageAction((Button) src);
		}
		else if (src.equals(customAnimationBrowse))
		{
			browseAnimationAction((Button) src);
		}
	}

	/**
	 * Browse animation action
	 * 
	 * @param btn button
	 */
	private void browseAnimationAction(final Button btn)
	{
		// The preview is rebuilt from the property after open() returns, so it shows whatever id
		// the dialog left in the operation; a null id clears it.
		PropertyData data = (PropertyData) btn.getData();
		new AnimationChooserDialog(parent.getShell(), data.getProp(), operationData).open();
		setImage(customAnimationLabel, (String) ControlUtils.getValue(data.getProp(), operationData));
		data.getSwtControl().redraw();
	}

	/**
	 * Shows extra parameters action
	 */
	public void performExtraParamsAction()
	{
		// descriptor is assigned in initData; the dialog edits the operation directly, and
		// updateData then pulls name, icon type and CP-BLINDS enablement back into the widgets.
		PropertiesDialog dialog = new PropertiesDialog(parent.getShell(), descriptor
				.getDialogSubGroups(), operationData);
		dialog.open();
		updateData();
	}

	/**
	 * {@inheritDoc}
	 */
	public void focusGained(FocusEvent e)
	{
		/*
		 * Do nothing
		 */
	}

	/**
	 * {@inheritDoc}
	 */
	public void focusLost(FocusEvent e)
	{
		// Losing focus commits the text, so a typed name is kept without pressing Enter.
		Object src = e.getSource();
		if (src instanceof Text && operationData != null)
		{
			modifyTextField((Text) src);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void keyPressed(KeyEvent e)
	{
		Object src = e.getSource();
		if (src instanceof Text)
		{
			// Only Enter ('\r') commits; other keys just edit the text.
			if (e.character == '\r')
			{
				modifyTextField((Text) src);
			}
		}
	}

	/**
	 * Modifies text field
	 * 
	 * @param textField text field
	 */
	private void modifyTextField(Text textField)
	{
		// Non-empty text is written: nameText stores the string and any other text field is parsed
		// as an Integer. Empty text is never stored; the field is reset to the current value, so
		// clearing the name "Shutter" and tabbing away shows "Shutter" again.
		String value = textField.getText();
		PropertyDescriptor pd = (PropertyDescriptor) textField.getData();
		if (!"".equals(value)) //$NON-NLS-1$
		{
			pd.setValue(operationData, (textField == nameText ? value : new Integer(value)));
		}
		else
		{
			Object current = pd.getCurrentValue(operationData);
			textField.setText(current == null ? "" : current.toString());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void keyReleased(KeyEvent e)
	{
		/*
		 * Do nothing
		 */
	}

	/**
	 * Browse image action
	 * 
	 * @param btn button
	 */
	private void browseImageAction(final Button btn)
	{
		// After the icon chooser closes, the preview is rebuilt from the descriptor kept in the
		// label's data and then redrawn.
		PropertyData data = (PropertyData) btn.getData();
		new IconChooserPropertiesDialog(parent.getShell(), data.getProp(), operationData).open();
		setImage((Label) data.getSwtControl());
		data.getSwtControl().redraw();
	}

	/**
	 * Sets image
	 * 
	 * @param label label
	 */
	private void setImage(final Label label)
	{
		// A null property value passes a null id to ObjectUtil.getImage. The found image is scaled
		// to the preview by imageFitIn.
		PropertyDescriptor prop = (PropertyDescriptor) label.getData();
		Object value = ControlUtils.getValue(prop, operationData);
		String imageValue = null;
		if (value != null)
		{
			imageValue = value.toString();
		}
		label.setImage(ControlUtils.imageFitIn(label, ObjectUtil.getImage(imageValue, prop)));
	}

	/**
	 * Sets image
	 * 
	 * @param label label
	 * @param id image id
	 */
	private void setImage(final Label label, final String id)
	{
		// A null id clears the preview; any other id is looked up in the "IP_CF_ANIM" image group
		// and scaled to the label.
		if (id == null)
		{
			label.setImage(null);
		}
		else
		{
			label.setImage(ControlUtils.imageFitIn(label, ImageGroupHolder.getImage(id,
					"IP_CF_ANIM")));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void modifyText(ModifyEvent e)
	{
		Object src = e.getSource();
		if (src.equals(typeCombo))
		{
			// The index is -1 when nothing is selected, and that case writes nothing. Otherwise
			// index + 1 is stored: index 0 stores 1 and leaves isCustom false (animation mode),
			// index 1 stores 2 and makes isCustom true.
			byte selIndex = (byte) typeCombo.getSelectionIndex();
			if (selIndex != -1)
			{
				((PropertyDescriptor) typeCombo.getData()).setValue(operationData, new Byte((byte) (selIndex + 1)));
				setEnableComponents(selIndex != 0);
			}
		}
	}

	/**
	 * Enable components
	 * 
	 * @param isCustom whether custom icons are selected instead of the animation
	 */
	private void setEnableComponents(boolean isCustom)
	{
		// Does nothing until createIconGroup has assigned icon1Label. The animation row is enabled
		// exactly when custom icons are not.
		if (icon1Label != null)
		{
			customAnimationLabel.setEnabled(!isCustom);
			customAnimationBrowse.setEnabled(!isCustom);
			PropertyDescriptor pd = ((PropertyData) customAnimationBrowse.getData()).getProp();
			String imageId = (String) ControlUtils.getValue(pd, operationData);
			setImage(customAnimationLabel, imageId);
			// Defaults for nodes other than "CP-BLINDS": states 1 and 2 stay disabled and state 3
			// follows isCustom alone.
			boolean feedEnabled = true;
			boolean feedTriggered = false;
			String nodeName = operationData.getNode().getName();
			if ("CP-BLINDS".equals(nodeName))
			{
				PropertyDescriptor type = (PropertyDescriptor) MetaDataManager
						.get("CP-BLINDS.STATE_FEEDBACK_TYPE");
				Object value = type.getCurrentValue(operationData);
				byte typeValue = -1;
				if (value != null)
				{
					typeValue = ((Byte) value).byteValue();
				}
				feedEnabled = typeValue != 1;
				PropertyDescriptor triggered = (PropertyDescriptor) MetaDataManager
						.get("CP-BLINDS.STATE_FEEDBACK_TRIGGERED");
				Byte triggeredValue = (Byte) triggered.getCurrentValue(operationData);
				// Here any trigger value other than 1 counts as triggered. Example: isCustom true,
				// feedback type 1 and trigger 2 give feedEnabled false and feedTriggered true,
				// which enables states 1 and 2 and disables state 3.
				if (triggeredValue.byteValue() != 1)
				{
					feedTriggered = true;
				}
			}
			icon1Label.setEnabled(isCustom && feedTriggered);
			icon1Browse.setEnabled(isCustom && feedTriggered);
			// Each preview is refreshed even when its row is disabled, so the stored icon stays
			// visible.
			setImage(icon1Label);
			icon2Label.setEnabled(isCustom && feedTriggered);
			icon2Browse.setEnabled(isCustom && feedTriggered);
			setImage(icon2Label);
			icon3Label.setEnabled(isCustom && (feedEnabled || !feedTriggered));
			icon3Browse.setEnabled(isCustom && (feedEnabled || !feedTriggered));
			setImage(icon3Label);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose()
	{
		// elementsComposite is nulled at the end, so a second call, such as after an
		// IOBJECT_REMOVE event, does nothing.
		if (elementsComposite != null)
		{
			// Moving focus off the name field makes SWT fire focusLost, which commits any pending
			// name text before the widgets are destroyed.
			if (typeCombo != null && !typeCombo.isDisposed() && nameText.isFocusControl())
			{
				typeCombo.setFocus();
			}
			// Unhooks this object from the operation and its parent, so model events no longer
			// reach a disposed panel.
			operationData.removeIObjectChangeListener(this);
			if (operationParent != null)
			{
				operationParent.removeIObjectChangeListener(this);
			}
			elementsComposite.dispose();
			elementsComposite = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.objects.IObjectListener#iObjectStateChanged(com.zennotec.ipp.core.objects.IObjectEvent)
	 */
	public void iObjectStateChanged(final IObjectEvent evt)
	{
		IObject elem = evt.getElement();
		// With an IWrapper the event element is compared by identity to the wrapped real object,
		// otherwise to operationData; events for any other object, including the parent itself,
		// are ignored.
		boolean isSameObject = (operationData instanceof IWrapper) ? (elem == ((IWrapper) operationData)
				.getRealObject())
				: (elem == operationData);
		// Events that arrive before the widgets exist or after they are disposed are dropped.
		if (isSameObject && nameText != null)
		{
			if (!nameText.isDisposed())
			{
				if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST)
				{
					updateData();
				}
				else if (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE)
				{
					// The text is compared first so that an unchanged name does not rewrite the
					// field.
					if (!nameText.getText().equals(elem.getName()))
					{
						nameText.setText(elem.getName());
					}
				}
				else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE)
				{
					// Removing the operation removes the panel's widgets and listeners too.
					dispose();
				}
			}
		}
	}
}
