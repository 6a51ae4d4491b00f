/*
 * Builds an expandable parameter panel for a page control that edits two text properties of one
 * operation: a free text (GENERAL_TEXT_1) and a read-only link target (GENERAL_TEXT_2) picked from
 * a browse dialog. The constructor runs initData, which builds the widgets and registers this
 * object as a change listener on the operation and its parent. Picking a target writes the name
 * together with two companion properties whose ids are the link descriptor's id plus _TYPE and
 * _ID, and the DEL key clears all three. Model events refresh both fields or close the panel, and
 * dispose detaches the listeners.
 */
package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.MetaDataManager;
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
import com.zennotec.ipp.parameters.dialogs.ListObjectsDialogImpl;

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

/**
 * This class provides the parameters when inserting/editing a page control
 */
public class PageComposite extends DefaultExpandComposite implements SelectionListener, FocusListener, KeyListener, IObjectListener
{
	private Composite elementsComposite;
	private Composite rightComposite;
	/**
	 * The operation whose properties are edited; both text fields keep their descriptor in
	 * setData, so the handlers can find the property to write.
	 */
	private IOperation operationData;
	private CTextField value1Text;
	private Button extraParamsButton;
	private PropertyDescriptorGroup descriptor;
	private Button browseLink;
	private CTextField linkText;
	private IGenericContainer operationParent;

    /**
     * Help id passed to the browse dialog.
     */
    private String helpId;

	public PageComposite (Composite parent, IOperation operation)
	{
		super(parent);
		initData(operation);
        // Set after initData; it is read only by browseLinkAction, which runs on a button press
        // after construction.
        helpId = "modal_editPage";
	}

	/**
	 * Fields come first, then the widgets, which read operationData, then the listeners, so events
	 * only arrive once value1Text and linkText exist.
	 */
	private void initData(IOperation operation)
	{
        operationData = operation;
        operationParent = operation.getParent();
		if (operation != null)
			descriptor = operation.getPropertyDescriptors();
		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
		createComponents(expandComposite);
        operationData.addIObjectChangeListener(this);
		if (operationParent != null)
			operationParent.addIObjectChangeListener(this);
	}

	/**
	 * Runs after the advanced dialog closes and on repaint requests; null values show as empty
	 * text.
	 */
	private void updateData ()
	{
		PropertyDescriptor value1TextProp = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_1_PD);
		Object value2 = ControlUtils.getValue(value1TextProp, operationData);
		value1Text.setText(value2 == null ? "" : value2.toString());

		PropertyDescriptor linkProp = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_2_PD);
		// The field is refreshed from GENERAL_TEXT_2 itself, the same descriptor createBrowseGroup
		// fills it from and the DEL key clears.
		Object value3 = ControlUtils.getValue(linkProp, operationData);
		linkText.setText(value3 == null ? "" : value3.toString());
	}

	/**
	 * Zero spacing and margins keep the columns flush, with 6 pixels below; only the left column
	 * and the right column with the advanced button are created.
	 */
	private void createComponents (Composite parent)
	{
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

	/**
	 * Both groups share a four-column grid. The text row is a label plus a field spanning 3; the
	 * link row is a label (1), the read-only field (1) and the browse button spanning 2. Each row
	 * fills exactly 4 cells.
	 */
	private void createLeftComposite (Composite parent)
	{
		Composite leftComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginLeft = 10;
		layout.marginHeight = 0;
		layout.numColumns = 4;
		leftComposite.setLayout(layout);
		leftComposite.setBackground(ColorHolder.parametersBackgroundColor);
		GridData gridData = new GridData(GridData.BEGINNING | GridData.FILL_VERTICAL);
		gridData.heightHint = 3;
		gridData.widthHint = 345;
		leftComposite.setLayoutData(gridData);
		createValue1Group(leftComposite);
		createBrowseGroup(leftComposite);
	}

	/**
	 * A vertical separator sits in the first of two columns, and the advanced button is aligned
	 * bottom-right in the second.
	 */
	private void createRightComposite (Composite parent)
	{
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
		GridData buttonData = new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_END | GridData.HORIZONTAL_ALIGN_END);
		extraParamsButton.setLayoutData(buttonData);
		extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
		extraParamsButton.addSelectionListener(this);
	}

	/**
	 * The caption is the descriptor's description key for this operation, so it follows the
	 * property metadata.
	 */
	private void createValue1Group (Composite composite)
	{
		PropertyDescriptor value1TextProp = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_1_PD);
		Label label = new Label(composite, SWT.RIGHT);
		label.setText(value1TextProp.getDescriptionKey(operationData));
		ControlUtils.setFontStyle(label, SWT.BOLD);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 120;
		label.setLayoutData(gridData);
		label.setBackground(ColorHolder.parametersBackgroundColor);

		value1Text = ControlUtils.createText(composite, this);
		value1Text.setData(value1TextProp);
		Object value = ControlUtils.getValue(value1TextProp, operationData);
		value1Text.setText(value == null ? "" : value.toString());
		GridData value1Data = new GridData(GridData.FILL_HORIZONTAL);
		value1Data.horizontalSpan = 3;
		value1Text.setLayoutData(value1Data);
	}

	/**
	 * value1TextProp here holds the GENERAL_TEXT_2 descriptor, which backs the link field.
	 */
	private void createBrowseGroup (Composite composite)
	{
		PropertyDescriptor value1TextProp = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_2_PD);
		Label label = new Label(composite, SWT.RIGHT);
		label.setText(value1TextProp.getDescriptionKey(operationData));
		ControlUtils.setFontStyle(label, SWT.BOLD);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 120;
		label.setLayoutData(gridData);
		label.setBackground(ColorHolder.parametersBackgroundColor);

		linkText = ControlUtils.createText(composite, this);
		linkText.setData(value1TextProp);
		// Read-only: the value changes only through the browse dialog or the DEL key in
		// keyPressed.
		linkText.setEditable(false);
		Object value = ControlUtils.getValue(value1TextProp, operationData);
		linkText.setText(value == null ? "" : value.toString());
		GridData value1Data = new GridData(GridData.FILL_HORIZONTAL);
		value1Data.widthHint = 120;
		linkText.setLayoutData(value1Data);

		browseLink = new Button(composite, SWT.PUSH);
		browseLink.setText(Messages.getString("ControlFrameParamComposite.BrowseApplication"));
		browseLink.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData layoutGridData = new GridData(GridData.VERTICAL_ALIGN_END | GridData.FILL_HORIZONTAL);
		layoutGridData.heightHint = 20;
		layoutGridData.widthHint = 140;
		layoutGridData.horizontalSpan = 2;
		browseLink.setLayoutData(layoutGridData);
		browseLink.addSelectionListener(this);
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	/**
	 * The advanced button opens the properties dialog; the browse button opens the target chooser.
	 */
	public void widgetSelected(SelectionEvent event)
	{
		Object src = event.getSource();
		if(src.equals(extraParamsButton))
		{
			performExtraParamsAction();
		}
		else if(src.equals(browseLink))
		{
			browseLinkAction();
		}
	}

	public void performExtraParamsAction()
	{
		PropertiesDialog dialog = new PropertiesDialog(parent.getShell(), descriptor.getDialogSubGroups(), operationData);
		dialog.open();

		this.updateData(); //The property values may have changed, update this dialog
	}

	/**
	 * Lists screens and applications with pages under the operation's parent panel, and stores the
	 * one the user picked.
	 */
	protected void browseLinkAction()
	{
		IPanel parentPanel = ObjectUtil.getParentPanel(operationData);
		ListObjectsDialogImpl dialog = new ListObjectsDialogImpl(parent.getShell(), Messages
				.getString("ControlFrameParamComposite.BrowseApplication"), false, parentPanel,
				ParamUtils.SCREENS_AND_APPLICATIONS_WITH_PAGES, true, helpId);
		dialog.open();
		IObject selectedObj = dialog.getSelectedElement();
		// A null selection leaves the field and all three properties unchanged.
		if(selectedObj != null)
		{ // Perform modification only if selectedElement != null
			// The three writes sit in one DoManager backward batch, so they are recorded together.
			// The companion descriptors are found by suffix: for a link descriptor with id X,
			// X_TYPE receives the node name and X_ID the instance id relative to the parent panel.
			DoManager.getInstance().startBackwardBatch();
			String name = selectedObj.getNode().getName();
			// The field shows the node name, which is also the value written to the link property
			// itself.
			linkText.setText(name);
			PropertyDescriptor pageProp = (PropertyDescriptor) linkText.getData();
			PropertyDescriptor typeProp = (PropertyDescriptor) MetaDataManager.get(pageProp.getId() + "_TYPE");
			typeProp.setValue(operationData, name);
			PropertyDescriptor idProp = (PropertyDescriptor) MetaDataManager.get(pageProp.getId() + "_ID");
			idProp.setValue(operationData, selectedObj.getInstanceID(parentPanel));
			pageProp.setValue(operationData, name);
			DoManager.getInstance().stopBackwardBatch();
		}
	}

	public void focusGained(FocusEvent e)
	{
		// Nothing to do
	}

	/**
	 * Leaving a text field commits its content, unless no operation is bound.
	 */
	public void focusLost(FocusEvent e)
	{
		Object src = e.getSource();
		if(src instanceof CTextField && operationData != null)
		{
			modifyTextField((CTextField) src);
		}
	}

	/**
	 * Enter commits any text field. DEL on the link field clears X_TYPE, X_ID and the link
	 * property in one batch, then empties the field; since the field is read-only, this is the
	 * keyboard way to remove a target.
	 */
	public void keyPressed(KeyEvent e)
	{
		Object src = e.getSource();
		if(src instanceof CTextField)
		{
			CTextField textField = (CTextField) src;
			if(e.character == '\r')
			{
				modifyTextField(textField);
			}
			else if(e.keyCode == SWT.DEL && textField == linkText)
			{
				PropertyDescriptor pageProp = (PropertyDescriptor) textField.getData();
				DoManager.getInstance().startBackwardBatch();
				((PropertyDescriptor) MetaDataManager.get(pageProp.getId() + "_TYPE")).setValue(operationData, null);
				((PropertyDescriptor) MetaDataManager.get(pageProp.getId() + "_ID")).setValue(operationData, null);
				pageProp.setValue(operationData, null);
				DoManager.getInstance().stopBackwardBatch();
				textField.setText("");
			}
		}
	}

	/**
	 * Stores any non-empty text as a string. For the link field this writes the shown name back to
	 * the link property only and leaves _TYPE and _ID as they are. Empty text is not stored; the
	 * field is reset to the current value, or to empty text if that is null.
	 */
	private void modifyTextField (CTextField textField)
	{
		String name = textField.getText();
		PropertyDescriptor pd = (PropertyDescriptor) textField.getData();
		if(!"".equals(name))
		{
			pd.setValue(operationData, name);
		}
		else
		{
			Object value = pd.getCurrentValue(operationData);
			if(value == null)
				value = "";
			textField.setText(value.toString());
		}

	}

	public void keyReleased(KeyEvent e)
	{
		// Default implementation
	}

	/**
	 * The body runs once; setting elementsComposite to null marks the panel as torn down.
	 */
	@Override
	public void dispose()
	{
		if(elementsComposite != null)
		{
			// Focus moves to the advanced button whenever it is alive, so a text field that holds
			// focus gets focusLost and commits its text before the listeners are removed.
			if(!extraParamsButton.isDisposed())
				extraParamsButton.setFocus();

			operationData.removeIObjectChangeListener(this);
			if (operationParent != null)
				operationParent.removeIObjectChangeListener(this);
			elementsComposite.dispose();
			elementsComposite = null;
		}
	}

	/**
	 * Events are matched to the operation by identity, using the wrapped real object when
	 * operationData is a wrapper. The guard checks the advanced button, and name changes are not
	 * handled here.
	 */
	public void iObjectStateChanged(IObjectEvent evt)
	{
        IObject elem = evt.getElement();
        boolean isSameObject = (operationData instanceof IWrapper) ? elem == ((IWrapper) operationData).getRealObject() : elem == operationData;
		if(isSameObject && this.extraParamsButton != null && !this.extraParamsButton.isDisposed())
		{
			if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST)
			{
				updateData();
			}
			else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE)
			{
				dispose(); // close the composite
			}
		}
	}
}
