/*
 * Builds the expandable parameters panel for one IContainer: a name field, an icon preview with a
 * Browse button, a visibility combo and, when the container has dialog properties, an Advanced
 * Settings button. Property descriptors are fetched from MetaDataManager under the "CP-CONT."
 * prefix and attached to widgets as data, which setImage and modifyText read back. Name edits are
 * committed by changeName on focus loss or Enter, and the combo writes through its descriptor on
 * every change. The dialogs edit the container directly and the panel reloads afterwards. The
 * panel listens for container changes from initData until dispose, refreshing on name-change and
 * repaint events.
 */
package com.zennotec.ipp.parameters.components;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.ParamUtils;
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

/**
 * Parameters panel of a container.
 */
public class ContainerParamComposite extends DefaultExpandComposite implements SelectionListener,
		FocusListener, KeyListener, IObjectListener, ModifyListener {

	/**
	 * Longest accepted name; e.g. a 15-character name is stored, while a 16-character one is
	 * rejected by changeName.
	 */
	public static final int MAX_NAME_LEN = 15;
	public static final String NAME_PROPERTY = "name";
	public static final String IMAGE_PROPERTY = "image";
	static final String NAMES_SEPARATOR = ".";
	private Composite elementsComposite;
	private CTextField nameText;
	private IContainer containerData;
	private Button iconBrowseBtn;
	private Label iconLabel;
	private Composite rightComposite;
	private Button extraParamsButton;
	private Combo visibleCombo;

	public ContainerParamComposite(Composite parent, IContainer containerData) {

		super(parent);

		// Must be set before createComponents, which reads it to decide on the right composite,
		// load the icon preview and label the visibility combo.
		this.containerData = containerData;
		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
		createComponents(expandComposite);
		initData(this.containerData);
	}

	/*
	 * Fills the fields from the container data.
	 * @param containerData
	 */
	protected void initData(IContainer containerData) {
		if (containerData != null) {
			nameText.setText("" + containerData.getName()); //$NON-NLS-1$
		}

		// Registers for the events handled in iObjectStateChanged; dispose removes this listener
		// again.
		containerData.addIObjectChangeListener(this);

		PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager
				.get("CP-CONT." + IContainer.Keys.VISIBLE.getKey());
		ControlUtils.setComboValues(pd, containerData, visibleCombo, true);
	}

	/**
	 * Reloads name, icon and visibility from the container; called after the settings dialog and
	 * on repaint requests.
	 */
	private void updateData() {
		nameText.setText(containerData.getName());
		setImage(iconLabel);

		PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager
				.get("CP-CONT." + IContainer.Keys.VISIBLE.getKey());
		ControlUtils.setComboValues(pd, containerData, visibleCombo, true);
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

		// components
		createLeftComposite(elementsComposite);

		// The right side, with its separator and Advanced Settings button, is built only when the
		// container has dialog properties; otherwise extraParamsButton and rightComposite stay
		// null.
		if (ParamUtils.hasDialogPropertiesToEdit(containerData)) {
			createRightComposite(elementsComposite);
		}
	}

	private void createLeftComposite(Composite parent) {

		Composite leftComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginLeft = 10;
		layout.marginHeight = 0;
		// Four columns: each row's label takes one cell and its editor the rest, with the name
		// field spanning 3, the icon preview 1 plus the Browse button 2, and the combo 2.
		layout.numColumns = 4;
		leftComposite.setLayout(layout);
		leftComposite.setBackground(ColorHolder.parametersBackgroundColor);
		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.heightHint = 3;
		gridData.widthHint = 285;
		leftComposite.setLayoutData(gridData);

		// name label
		Label nameLabel = new Label(leftComposite, SWT.RIGHT);
		GridData nameLayoutData = new GridData();
		nameLabel.setText(Messages.getString("ContainerParamComposite.Title")); //$NON-NLS-1$
		ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
		nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
		nameLayoutData.widthHint = 95;
		nameLabel.setLayoutData(nameLayoutData);

		nameText = ControlUtils.createText(leftComposite, this);
		GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
		nameData.horizontalSpan = 3;
		nameData.grabExcessHorizontalSpace = true;
		nameText.setLayoutData(nameData);
		nameText.setData(IScreen.Keys.TITLE.getKey());

		/*
		 * Icon label. 
		 */

		PropertyDescriptor iconProp = (PropertyDescriptor) MetaDataManager.get("CP-CONT."
				+ IContainer.Keys.ICON.getKey());
		Label label = new Label(leftComposite, SWT.RIGHT);
		label.setText(Messages.getString("ContainerParamComposite.Icon")); //$NON-NLS-1$
		ControlUtils.setFontStyle(label, SWT.BOLD);
		gridData = new GridData();
		gridData.widthHint = 95;
		label.setLayoutData(gridData);
		label.setBackground(ColorHolder.parametersBackgroundColor);

		iconLabel = ControlUtils
				.createBorderLabel(leftComposite, 38, 38, SWT.CENTER);
		// The icon descriptor is stored on the label so setImage knows which property to display.
		iconLabel.setData(iconProp);

		setImage(iconLabel);

		// browse icon button
		iconBrowseBtn = new Button(leftComposite, SWT.PUSH);
		iconBrowseBtn.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon")); //$NON-NLS-1$
		// PropertyData ties the descriptor to the preview label, so browseImageAction knows which
		// label to refresh after the chooser closes.
		iconBrowseBtn.setData(new PropertyData(iconProp, iconLabel, PropertyData.ICON_TYPE));
		// Browse is usable only when the icon descriptor has allowed values.
		iconBrowseBtn.setEnabled(iconProp.getAllowedValues() != null);
		iconBrowseBtn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData layoutComboGridData = new GridData();
		layoutComboGridData.heightHint = 20;
		layoutComboGridData.horizontalSpan = 2;
		iconBrowseBtn.setLayoutData(layoutComboGridData);
		iconBrowseBtn.addSelectionListener(this);

		/*
		 * VISIBLE combo
		 */

		PropertyDescriptor visibleProp = (PropertyDescriptor) MetaDataManager.get("CP-CONT."
				+ IContainer.Keys.VISIBLE.getKey());

		Label visibleLabel = new Label(leftComposite, SWT.RIGHT);
		GridData visibleLayoutData = new GridData();
		visibleLabel.setText(visibleProp.getDescriptionKey(this.containerData));
		ControlUtils.setFontStyle(visibleLabel, SWT.BOLD);
		visibleLabel.setBackground(ColorHolder.parametersBackgroundColor);
		visibleLayoutData.widthHint = 95;
		visibleLabel.setLayoutData(visibleLayoutData);

		visibleCombo = ControlUtils.createCombo(leftComposite, this);
		GridData visibleData = new GridData(GridData.FILL_HORIZONTAL);
		visibleData.horizontalSpan = 2;
		visibleData.grabExcessHorizontalSpace = true;
		visibleCombo.setLayoutData(visibleData);
		// modifyText writes the selection through the descriptor stored here.
		visibleCombo.setData(visibleProp);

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
		GridData gridData = new GridData(GridData.FILL_VERTICAL
				| GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.heightHint = 3;
		rightComposite.setLayoutData(gridData);

		// the line
		ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 3);

		// extra parameters button
		extraParamsButton = new Button(rightComposite, SWT.PUSH);
		extraParamsButton.setText(Messages
				.getString("ControlFrameParamComposite.AdvancedSettings")); //$NON-NLS-1$
		extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData buttonData = new GridData(GridData.FILL_BOTH
				| GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
		extraParamsButton.setLayoutData(buttonData);
		extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
		extraParamsButton.addSelectionListener(this);
	}

	// helper methods

	/**
	 * sets the image of the given label from the container's value of the label's property.
	 * @param label label holding the property descriptor as its data
	 */
	private void setImage(Label label) {

		// A null value passes a null image name to ObjectUtil.getImage; the image returned is
		// scaled by imageFitIn to fit the 38x38 label.
		PropertyDescriptor prop = (PropertyDescriptor) label.getData();
		Object value = ControlUtils.getValue(prop, containerData);
		String imageValue = null;
		if (value != null) {
			imageValue = value.toString();
		}
		label.setImage(ControlUtils.imageFitIn(label,
				ObjectUtil.getImage(imageValue, prop)));
	}

	/**
	 * show dialog to user to browse an <code> Image </code>
	 * @param btn button which triggered action (&quot;Browse &quot; button)
	 */
	private void browseImageAction(Button btn) {

		PropertyData data = (PropertyData) btn.getData();
		// The chooser edits the container directly; the preview is reloaded and redrawn afterwards
		// whatever the dialog returned.
		new IconChooserPropertiesDialog(parent.getShell(), data.getProp(),
				containerData).open();
		setImage((Label) data.getSwtControl());
		data.getSwtControl().redraw();
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		// not implemented, not needed
	}

	public void widgetSelected(SelectionEvent event) {

		Object src = event.getSource();
		if (src.equals(extraParamsButton)) {
			openCntrSettingsDialog();
		} else if (src == iconBrowseBtn) {
			browseImageAction(iconBrowseBtn);
		}
	}

	public void openCntrSettingsDialog() {

		// container properties
		PropertyDescriptorGroup descriptor = containerData.getPropertyDescriptors();
		PropertiesDialog dialog = new PropertiesDialog(parent.getShell(), descriptor
				.getDialogSubGroups(), containerData);

		// A null result from open() counts as a cancel, so the fields are left as they are.
		if (dialog.open() != null) {
			updateData();
		}
	}

	public void focusGained(FocusEvent e) {

	}

	// too long name currently being reported, so the error is not shown twice
	private String longName = ""; //$NON-NLS-1$

	public void focusLost(FocusEvent e) {

		Object src = e.getSource();
		// Leaving the name field commits the typed name.
		if (src.equals(nameText)) {
			if (containerData != null) {
				changeName();
			}
		}
	}

	public void keyPressed(KeyEvent e) {

		Object src = e.getSource();
		if (src.equals(nameText)) {
			// Enter commits the name without leaving the field.
			if (e.character == SWT.CR) {
				changeName();
			}
		}
	}

	public void keyReleased(KeyEvent e) {
		// do nothing
	}

	/**
	 * <code> nameText </code> field has been edited, take the name from that field
	 * and set it as the container name
	 */
	private void changeName() {

		String name = nameText.getText();

		// A name that is too long is never stored: the error is shown and the field goes back to
		// the stored name.
		if (name.length() > MAX_NAME_LEN) {
			// The error dialog takes focus from nameText, which can run changeName again through
			// focusLost with the same text; longName matching it makes that nested call return
			// without a second dialog. It is cleared afterwards, so the same name is reported
			// again next time.
			if (!name.equals(longName)) {
				longName = name;
				MessageDialog.openErrorDialog(parent.getShell(), Messages
						.getString("PropertiesControlsManager.error"), //$NON-NLS-1$
						Messages.getString("Parameters.max.lenght") + MAX_NAME_LEN);

				// The field may have been disposed while the dialog was open.
				if (!nameText.isDisposed()) {
					nameText.setText(containerData.getName());
				}
				longName = ""; //$NON-NLS-1$
			}
			return;
		}

		// An empty name is not stored; the field reverts to the current name.
		if ("".equals(name)) {
			nameText.setText(containerData.getName());
		} else {
			containerData.setName(name);
		}
	}

	public void iObjectStateChanged(IObjectEvent evt) {

		IObject elem = evt.getElement();
		// Events for other objects, or arriving after the name field is gone, are ignored.
		if (elem == containerData && nameText != null && !nameText.isDisposed()) {
			// The text is set only when it differs, so a name this panel has just stored does not
			// rewrite the field.
			if (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE
					&& !nameText.getText().equals(elem.getName())) {
				nameText.setText(elem.getName());
			} else {
				if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST) {
					updateData();
				}
			}
		}
	}

	@Override
	public void dispose() {

		if (containerData != null) {
			// Moving focus off the name field before disposal fires its focusLost, so a pending
			// name edit is committed while the container is still referenced.
			if (iconBrowseBtn != null && !iconBrowseBtn.isDisposed()
					&& nameText.isFocusControl()) {
				iconBrowseBtn.setFocus();
			}
			containerData.removeIObjectChangeListener(this);
		}
		super.dispose();
	}

	@Override
	public void modifyText(ModifyEvent e) {

		Object src = e.getSource();
		if (src.equals(visibleCombo)) {
			// getSelectionIndex gives -1 with no selection, which the byte cast keeps. The stored
			// value is the index plus one, e.g. the second entry (index 1) is stored as 2.
			byte selIndex = (byte) visibleCombo.getSelectionIndex();
			if (selIndex != -1) {
				((PropertyDescriptor) visibleCombo.getData()).setValue(containerData,
						Byte.valueOf((byte) (selIndex + 1)));
			}
		}
	}
}
