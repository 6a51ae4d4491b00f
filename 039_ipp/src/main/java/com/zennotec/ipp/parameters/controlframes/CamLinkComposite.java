/*
 * Shows a read-only field holding a camera link stored in the operation's GENERAL_TEXT_2_PD
 * property, a button to pick that camera, and an advanced-settings button. Construction builds the
 * controls directly in initData and registers this composite as a change listener on the operation
 * and its parent; dispose removes both. Browsing searches the operation's panel for an application
 * whose node is named "CP-CAM", lets the user choose a camera index in a dialog, and writes that
 * index to the property inside an undo batch. Delete clears the property, the advanced button
 * opens a properties dialog, and repaint events or the return of that dialog reload the field.
 */
package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.ParamUtils;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.common.PropertiesDialog;
import com.zennotec.ipp.parameters.dialogs.ListCamerasDialog;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class CamLinkComposite extends DefaultExpandComposite implements SelectionListener, FocusListener, KeyListener,
		IObjectListener {

	private Composite elementsComposite;

	/**
	 * Stored as passed, without unwrapping an IWrapper, so iObjectStateChanged unwraps it when
	 * comparing event elements.
	 */
	private IOperation operationData; // Defines model data

	private Composite rightComposite;

	private Button extraParamsButton;

	/**
	 * Property groups of the operation; only their dialog subgroups are used, to fill the
	 * advanced-settings dialog.
	 */
	private PropertyDescriptorGroup descriptor;

	private Button browseCam;

	/**
	 * Read-only. Its widget data holds the GENERAL_TEXT_2_PD descriptor, which each handler
	 * fetches with getData to read or write the link.
	 */
	private CTextField linkText;

	private IGenericContainer operationParent;

	/**
	 * Help identifier handed to the camera list dialog. It is set after initData, which works
	 * because it is read only when the browse button is pressed.
	 */
	private String helpId;

	public CamLinkComposite(Composite parent, IOperation operation) {
		super(parent);
		initData(operation);
		helpId = "modal_editPage";
	}

	private void initData(IOperation operation) {

		this.operationData = operation;
		this.operationParent = operation.getParent();

		if (operation != null) {
			descriptor = operation.getPropertyDescriptors();
		}

		// Unlike an init() override, the controls are built here, and before the listeners are
		// added, so any event handled afterwards finds linkText and extraParamsButton in place.
		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
		createComponents(expandComposite);

		operationData.addIObjectChangeListener(this);
		if (operationParent != null) {
			operationParent.addIObjectChangeListener(this);
		}
	}

	/**
	 * Reloads the link field from GENERAL_TEXT_2_PD, the property it writes back to; null shows as
	 * empty.
	 */
	private void updateData() {

		// Called after the advanced-settings dialog returns and on repaint requests; when the
		// operation has no such property, the field keeps its text.
		PropertyDescriptor linkProp = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_2_PD);

		if (linkProp != null) {
			Object linkValue = ControlUtils.getValue(linkProp, operationData);
			linkText.setText(linkValue == null ? "" : linkValue.toString());
		}
	}

	private void createComponents(Composite parent) {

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

		createRightComposite(elementsComposite);
	}

	private void createLeftComposite(Composite parent) {

		Composite leftComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginLeft = 10;
		layout.marginHeight = 0;
		// Four columns: label, link field, and the browse button spanning the last two.
		layout.numColumns = 4;

		leftComposite.setLayout(layout);
		leftComposite.setBackground(ColorHolder.parametersBackgroundColor);
		GridData gridData = new GridData(GridData.BEGINNING | GridData.FILL_VERTICAL);
		gridData.heightHint = 3;
		// Fixed width for the browse row; the right part grabs the remaining horizontal space.
		gridData.widthHint = 345;
		leftComposite.setLayoutData(gridData);

		createBrowseGroup(leftComposite);
	}

	private void createRightComposite(Composite parent) {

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
		extraParamsButton.addSelectionListener(this);
	}

	private void createBrowseGroup(Composite composite) {

		// Dereferenced below without a null check, so the operation must provide
		// GENERAL_TEXT_2_PD.
		PropertyDescriptor textProp = operationData
				.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_2_PD);

		Label label = new Label(composite, SWT.RIGHT);
		label.setText(textProp.getDescriptionKey(operationData));
		ControlUtils.setFontStyle(label, SWT.BOLD);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 120;
		label.setLayoutData(gridData);
		label.setBackground(ColorHolder.parametersBackgroundColor);

		linkText = ControlUtils.createText(composite, this);
		// Not editable, so the user changes the link only through the browse dialog or by pressing
		// Delete.
		linkText.setEditable(false);
		// Attaching the descriptor here is what lets keyPressed, modifyTextField and
		// browseCamAction write the property without looking it up again.
		linkText.setData(textProp);

		// Initial fill, done the same way as updateData: a null value shows as an empty field.
		Object value = ControlUtils.getValue(textProp, operationData);

		linkText.setText(value == null ? "" : (value.toString()));

		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		textData.widthHint = 120;
		linkText.setLayoutData(textData);

		browseCam = new Button(composite, SWT.PUSH);
		browseCam.setText(Messages.getString("CamLinkComposite.BrowseCamera")); //$NON-NLS-1$
		browseCam.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData layoutGridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_END);
		layoutGridData.heightHint = 20;
		layoutGridData.widthHint = 140;
		layoutGridData.horizontalSpan = 2;
		browseCam.setLayoutData(layoutGridData);
		browseCam.addSelectionListener(this);
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		// No implementation
	}

	public void widgetSelected(SelectionEvent event) {

		Object src = event.getSource();

		// Both buttons share this listener and are told apart by the event source.
		if (src.equals(extraParamsButton)) {
			performExtraParamsAction();
		} else if (src.equals(browseCam)) {
			browseCamAction();
		}
	}

	/**
	 * Opens the properties dialog on the descriptor's dialog subgroups, then reloads the link
	 * field once open returns, so a link changed in the dialog is shown here.
	 */
	public void performExtraParamsAction() {
		PropertiesDialog dialog = new PropertiesDialog(parent.getShell(), descriptor.getDialogSubGroups(),
				operationData);

		dialog.open();

		updateData();
	}

	protected void browseCamAction() {
		// The panel bounds the search: only applications found under it are candidates for the
		// camera.
		IPanel parentPanel = ObjectUtil.getParentPanel(operationData);
		IObject camera = null;

		// The first object whose node name is exactly "CP-CAM" is taken as the camera application;
		// later matches are ignored.
		Vector<IObject> allPossibleObjects = ParamUtils.getAllObjectsForType(parentPanel, ParamUtils.APPLICATIONS, false);

		for (int i = 0; i < allPossibleObjects.size(); i++) {
			IObject next = allPossibleObjects.elementAt(i);

			if (next.getNode().getName().equals("CP-CAM")) {
				camera = next;
				break;
			}
		}

		// Without such an object, the user gets only a notice and the property is not changed.
		if (camera == null) {
			MessageDialog.openInformationDialog(parent.getShell(), Messages
					.getString("CamLinkComposite.camera.missing.title"), Messages
					.getString("CamLinkComposite.camera.missing.msg"));
			return;
		}

		ListCamerasDialog dialog = new ListCamerasDialog(parent.getShell(), Messages
				.getString("CamLinkComposite.BrowseCamera"), parentPanel, camera, helpId);
		dialog.open();
		byte index = dialog.getSelectedCameraIndex();

		// -1 ends the action with the property and field unchanged.
		if (index == -1) {
			return;
		}

		// The write is bracketed by start/stopBackwardBatch, so the property change is recorded as
		// one batch by the undo manager. Example: choosing index 3 stores 3 in the property and
		// shows "3" in the field.
		DoManager.getInstance().startBackwardBatch();
		byte bindex = dialog.getSelectedCameraIndex();

		PropertyDescriptor linkProp = (PropertyDescriptor) linkText.getData();
		linkProp.setValue(operationData, bindex);
		linkText.setText(Byte.toString(bindex));
		DoManager.getInstance().stopBackwardBatch();
	}

	public void focusGained(FocusEvent e) {
		// Do nothing
	}

	public void focusLost(FocusEvent e) {
		Object src = e.getSource();

		// Because linkText is read-only, losing focus stores its displayed text again; for
		// example, "3" goes through getValidValue and is written back, while a blank field left by
		// Delete is refilled from the current value instead.
		if ((src instanceof CTextField) && (operationData != null)) {
			modifyTextField((CTextField) src);
		}
	}

	public void keyPressed(KeyEvent e) {

		Object src = e.getSource();

		if (src instanceof CTextField) {

			CTextField textField = (CTextField) src;
			if (e.character == '\r') {

				modifyTextField(textField);
			} else if ((e.keyCode == SWT.DEL) && (textField == linkText)) {

				PropertyDescriptor pd = (PropertyDescriptor) textField.getData();
				pd.setValue(operationData, null);
				textField.setText("");
			}
		}
	}

	/**
	 * Empty text is never stored; the field is reset to the current value, or left blank when that
	 * value is null. Any other text is stored as the property's type.
	 */
	private void modifyTextField(CTextField textField) {

		String name = textField.getText();
		PropertyDescriptor pd = (PropertyDescriptor) textField.getData();

		if (!"".equals(name)) {
			pd.setValue(operationData, pd.getValidValue(operationData, name));
		} else {

			Object value = pd.getCurrentValue(operationData);

			if (value == null) {
				value = "";
			}
			textField.setText(value.toString());
		}
	}

	public void keyReleased(KeyEvent e) {
		// No implementation
	}

	@Override
	public void dispose() {

		// A second call does nothing, since elementsComposite is cleared at the end.
		if (elementsComposite != null) {

			operationData.removeIObjectChangeListener(this);
			if (operationParent != null) {
				operationParent.removeIObjectChangeListener(this);
			}

			// Disposing the root also disposes the link field and both buttons beneath it.
			elementsComposite.dispose();
			elementsComposite = null;
		}
	}

	public void iObjectStateChanged(IObjectEvent evt) {
		// check if events are related to the operation model element

		IObject elem = evt.getElement();

		// Compared by reference, against the real object when operationData is a wrapper, so
		// events naming the parent or any other object are ignored.
		boolean isSameObject = (operationData instanceof IWrapper) ? (elem == ((IWrapper) operationData)
				.getRealObject()) : (elem == operationData);

		// The disposed-button check keeps late events away from torn-down widgets; name-change
		// events are not handled here, since no name field is shown.
		if (isSameObject && extraParamsButton != null && !extraParamsButton.isDisposed()) {
			if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST) {
				updateData();
			} else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
				// A remove event unregisters both listeners and disposes the controls.
				dispose();
			}
		}
	}
}
