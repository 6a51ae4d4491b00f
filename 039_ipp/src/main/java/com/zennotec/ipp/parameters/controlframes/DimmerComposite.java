/*
 * Builds the dimmer control-frame panel: a type combo plus three rows, each pairing an icon
 * preview label with a browse button bound to a property descriptor of the operation. Each widget
 * carries its descriptor, or a PropertyData holding the descriptor and preview, in setData, so the
 * shared listeners read it back from the event source. Changing the combo writes the chosen type
 * to operationData and enables the icon rows only for the second entry; browsing opens an icon
 * chooser and then refreshes the preview. initData and updateData fill the combo from the stored
 * value, and for a CP-BLINDS node the third icon row also depends on that node's
 * STATE_FEEDBACK_TYPE.
 */
package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.common.IconChooserPropertiesDialog;
import com.zennotec.ipp.parameters.common.PropertyData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DimmerComposite extends NamedControlFrameComposite implements
		ModifyListener {

	/**
	 * Its data holds the GENERAL_ICON_TYPE_PD descriptor, which modifyText casts back and writes
	 * to.
	 */
	private Combo iconTypeCombo;

	/**
	 * Each preview label holds its icon-state descriptor as data; setImage reads it back to render
	 * the stored image.
	 */
	private Label icon1Label;

	private Label icon2Label;

	private Label icon3Label;

	/**
	 * Each browse button holds a PropertyData of descriptor and preview label, which
	 * browseImageAction unpacks.
	 */
	private Button icon1Button;

	private Button icon2Button;

	private Button icon3Button;

	public DimmerComposite(Composite parent, IOperation operation) {
		super(parent, operation);
	}
	
	
	/**
	 * Fills the combo from the stored icon type, then registers for change events on the operation
	 * and, when there is one, on its parent operation.
	 */
	protected void initData(IOperation operation) {
		super.initData(operation);
		PropertyDescriptor typePD = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_TYPE_PD);
		ControlUtils.setComboValues(typePD, operationData, iconTypeCombo, true);
		
		operation.addIObjectChangeListener(this);
		
		if (operationParent != null) {
			operationParent.addIObjectChangeListener(this);
		}
	}

	public void modifyText(ModifyEvent e) {
		Object src = e.getSource();
		if (src.equals(iconTypeCombo)) {
			// getSelectionIndex gives -1 when nothing is selected, and such events are ignored.
			byte selIndex = (byte) iconTypeCombo.getSelectionIndex();
			// The stored value is the index plus one, so the second entry (index 1) is written as
			// 2, the same value updateData treats as custom.
			if (selIndex != -1) {
				((PropertyDescriptor) (iconTypeCombo.getData())).setValue(operationData,
						new Byte((byte) (selIndex + 1)));
				
				// Only index 1 enables the browse rows; any other index disables them, but every
				// preview is still redrawn.
				setEnableComponents(selIndex == 1);
			}
		}
	}

	/**
	 * Does nothing while the icon labels are still null, that is, before createIconGroup has built
	 * them. Icons 1 and 2 follow isCustom alone, while icon 3 also needs feedback to be enabled.
	 */
	private void setEnableComponents(boolean isCustom) {
		if (icon1Label != null) {
			icon1Label.setEnabled(isCustom);
			icon1Button.setEnabled(isCustom);
			setImage(icon1Label);
			icon2Label.setEnabled(isCustom);
			icon2Button.setEnabled(isCustom);
			setImage(icon2Label);
			
			// Nodes other than CP-BLINDS keep this true, so icon 3 then follows isCustom like the
			// other two.
			boolean feedEnabled = true;
			String nodeName = operationData.getNode().getName();
			if ("CP-BLINDS".equals(nodeName)) {
				PropertyDescriptor type = (PropertyDescriptor) MetaDataManager
				.get("CP-BLINDS" + "." + "STATE_FEEDBACK_TYPE");
				
				Object value = type
				.getCurrentValue(operationData);
				// A missing feedback value stays -1 and disables icon 3; only the value 1 enables
				// it.
				byte typeValue = -1;
				if (value != null) {
					typeValue = (Byte) value;
				}
				feedEnabled = (typeValue == 1 ? true : false);
			}
			
			icon3Label.setEnabled(isCustom && feedEnabled);
			icon3Button.setEnabled(isCustom && feedEnabled);
			setImage(icon3Label);
		}
	}
	
	/**
	 * Creates a 4-column center area with a 345 px width hint and a 16 px left margin, then adds a
	 * separator and the icon rows to it.
	 */
	protected void createCenterComposite(Composite parent) {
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
		

		ControlUtils.createSeparator(centerComposite, SWT.VERTICAL,4);
		createIconGroup(centerComposite);
	}

	/**
	 * Widgets are added in grid order, so moving any block here shifts every later widget into
	 * different cells of the 4-column layout.
	 */
	private void createIconGroup(Composite composite) {
		Label layoutLabel = new Label(composite, SWT.RIGHT);
		GridData lLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutLabel.setText(Messages
				.getString("DimmingControlFrameComposite.Type")); //$NON-NLS-1$
		ControlUtils.setFontStyle(layoutLabel, SWT.BOLD);
		layoutLabel.setBackground(ColorHolder.parametersBackgroundColor);
		layoutLabel.setLayoutData(lLayoutData);
		
		// combo
		iconTypeCombo = ControlUtils.createCombo(composite, this);
		iconTypeCombo.setData(operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_TYPE_PD));
		GridData layoutComboGridData = new GridData(GridData.FILL_HORIZONTAL);
		layoutComboGridData.horizontalSpan = 2;
		iconTypeCombo.setLayoutData(layoutComboGridData);
		
		PropertyDescriptor icon1Prop = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE1_PD);
		Label label = new Label(composite, SWT.RIGHT | SWT.SINGLE);
		// The caption text comes from the descriptor's description key for this operation.
		label.setText(icon1Prop.getDescriptionKey(operationData));
		ControlUtils.setFontStyle(label, SWT.BOLD);		
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
		label.setLayoutData(gridData);
		label.setBackground(ColorHolder.parametersBackgroundColor);
		
		icon1Label = ControlUtils.createBorderLabel(composite, 28, 28, SWT.CENTER);
		icon1Label.setData(icon1Prop);
		
		icon1Button = new Button(composite, SWT.PUSH);
		icon1Button.setText(Messages
				.getString("ControlFrameParamComposite.BrowseIcon")); //$NON-NLS-1$
		// Linking the button to both descriptor and preview lets the single widgetSelected handler
		// serve all three buttons.
		icon1Button.setData(new PropertyData(icon1Prop, icon1Label));
		icon1Button
				.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		layoutComboGridData = new GridData();
		layoutComboGridData.heightHint = 20;
		icon1Button.setLayoutData(layoutComboGridData);
		icon1Button.addSelectionListener(this);
		
		Label label2 = new Label(composite, SWT.RIGHT | SWT.SINGLE);
		PropertyDescriptor icon2Prop = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE2_PD);
		label2.setText(icon2Prop.getDescriptionKey(operationData));
		ControlUtils.setFontStyle(label2, SWT.BOLD);
		gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);		
		label2.setLayoutData(gridData);
		label2.setBackground(ColorHolder.parametersBackgroundColor);
		
		icon2Label = ControlUtils.createBorderLabel(composite, 28, 28, SWT.CENTER);
		
		icon2Label.setData(icon2Prop);
		 icon2Button = new Button(composite, SWT.PUSH);
		icon2Button.setText(Messages
				.getString("ControlFrameParamComposite.BrowseIcon")); //$NON-NLS-1$
		icon2Button.setData(new PropertyData(icon2Prop, icon2Label));
		icon2Button
				.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		layoutComboGridData = new GridData();
		layoutComboGridData.heightHint = 20;
		icon2Button.setLayoutData(layoutComboGridData);
		icon2Button.addSelectionListener(this);
		
		Label label3 = new Label(composite, SWT.RIGHT | SWT.SINGLE);
		PropertyDescriptor icon3Prop = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_STATE3_PD);
		label3.setText(icon3Prop.getDescriptionKey(operationData));
		ControlUtils.setFontStyle(label3, SWT.BOLD);
		gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);		
		label3.setLayoutData(gridData);
		label3.setBackground(ColorHolder.parametersBackgroundColor);
		
		icon3Label = ControlUtils.createBorderLabel(composite, 28, 28, SWT.CENTER);
		icon3Label.setData(icon3Prop);
		icon3Button = new Button(composite, SWT.PUSH);
		icon3Button.setText(Messages
				.getString("ControlFrameParamComposite.BrowseIcon")); //$NON-NLS-1$
		icon3Button.setData(new PropertyData(icon3Prop, icon3Label));
		icon3Button
				.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		layoutComboGridData = new GridData();
		layoutComboGridData.heightHint = 20;
		icon3Button.setLayoutData(layoutComboGridData);
		icon3Button.addSelectionListener(this);
	}

	/**
	 * extraParamsButton is inherited from the base class; clicks from any other source are
	 * ignored.
	 */
	public void widgetSelected(SelectionEvent event) {
		Object src = event.getSource();
		// BUTTONS
		if (src.equals(extraParamsButton)) {
			performExtraParamsAction();
		}
		else if (src.equals(icon1Button) || src.equals(icon2Button) || src.equals(icon3Button)) {
			browseImageAction((Button)src);
		}
	}

	/**
	 * After the chooser's open() returns, re-reads the descriptor's value into the preview and
	 * redraws it.
	 */
	private void browseImageAction(Button btn) {
		PropertyData data = (PropertyData)btn.getData();
		new IconChooserPropertiesDialog(parent.getShell(), data.getProp(), operationData).open();
		setImage((Label)data.getSwtControl());
		data.getSwtControl().redraw();
	}

	/**
	 * A null stored value passes a null name to ObjectUtil.getImage; the resulting image is scaled
	 * to the label by imageFitIn.
	 */
	private void setImage(Label label) {
		PropertyDescriptor prop = (PropertyDescriptor) (label.getData());
		Object value = ControlUtils.getValue(prop, operationData);
		String imageValue = null;
		if (value != null) {
			imageValue = value.toString();
		}
		label.setImage(ControlUtils.imageFitIn(label, ObjectUtil.getImage(
				imageValue, prop)));
	}
	
	public void iObjectStateChanged(IObjectEvent evt) {
		super.iObjectStateChanged(evt);
	}
	
	/**
	 * Runs after the base class update and reloads the combo from the stored type; for CP-BLINDS
	 * it also re-applies icon 3's enablement, which setEnableComponents computes the same way.
	 */
	protected void updateData() {
		super.updateData();
		PropertyDescriptor iconTypePD = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_ICON_TYPE_PD);
		ControlUtils.setComboValues(iconTypePD, operationData, iconTypeCombo, true);
		
		String nodeName = operationData.getNode().getName();
		if ("CP-BLINDS".equals(nodeName)) {			
			PropertyDescriptor type = (PropertyDescriptor) MetaDataManager
					.get("CP-BLINDS" + "." + "STATE_FEEDBACK_TYPE");
			
			Object value = type
					.getCurrentValue(operationData);
			byte typeValue = -1;
			if (value != null) {
				typeValue = (Byte) value;
			}
			boolean feedEnabled = (typeValue == 1 ? true : false);
			
			// Type value 2 corresponds to combo index 1; icon 3 is enabled only when both this
			// holds and the feedback type is 1.
			Object iconTypeValue = iconTypePD.getCurrentValue(operationData);
			boolean iconType = ((Byte) iconTypeValue).byteValue() == 2 ? true
					: false;
			
			icon3Button.setEnabled(feedEnabled && iconType);
			icon3Label.setEnabled(feedEnabled && iconType);			
		}
	}
}
