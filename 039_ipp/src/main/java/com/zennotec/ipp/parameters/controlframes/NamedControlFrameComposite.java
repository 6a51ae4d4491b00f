/*
 * Builds an expandable parameter panel that edits one operation's name property and has a button
 * that opens a dialog for its other properties. The constructor runs initData, which stores the
 * operation, builds the widgets into expandComposite and registers this object as a change
 * listener on the operation and on its parent container. Edits go from the name field into the
 * property descriptor on Enter or on focus loss. Model events come back through
 * iObjectStateChanged to refresh the field or close the panel, and dispose detaches both listeners
 * again.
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
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.common.PropertiesDialog;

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
 * This class allows to edit the parameter for General operations (like the name of the element)
 * When pressing the button "Advanced" or "Extra parameters" a properties dialog is
 * opened to modify the remaining properties
 */
public class NamedControlFrameComposite extends DefaultExpandComposite implements SelectionListener, FocusListener, KeyListener, IObjectListener
{
	/**
	 * Holds the left, center and right columns; dispose treats null here as the sign that the
	 * panel is already torn down.
	 */
	protected Composite elementsComposite;
	protected Composite rightComposite;
	protected Composite leftComposite;
	protected CTextField nameText;
	protected GridData nameLayoutData;
	/**
	 * operationData is the edited model object, descriptor holds its property descriptors whose
	 * dialog subgroups fill the advanced dialog, and operationParent is its container, which is
	 * also listened to.
	 */
	protected IOperation operationData;
	protected Button extraParamsButton;
	protected PropertyDescriptorGroup descriptor;
	protected IGenericContainer operationParent;

	public NamedControlFrameComposite(Composite parent, IOperation operation)
	{
		super(parent);
		initData(operation);
	}

	/**
	 * Order matters: the fields must be set before createComponents, because createLeftComposite
	 * reads operationData to fill the name field. Listeners are added only after the widgets
	 * exist, so iObjectStateChanged finds nameText built.
	 */
	protected void initData(IOperation operation)
	{
        operationData = operation;
        operationParent = operation.getParent();
		if (operation != null)
			descriptor = operation.getPropertyDescriptors();
		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
		createComponents(expandComposite);
        operationData.addIObjectChangeListener(this);
		if(operationParent != null)
			operationParent.addIObjectChangeListener(this);
	}

	/**
	 * Re-reads the name through the GENERAL_NAME descriptor and rebinds it to the field, as
	 * createLeftComposite does at setup; a null value shows as an empty field.
	 */
	protected void updateData()
	{
		PropertyDescriptor namePD = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_NAME_PD);
		nameText.setData(namePD);
		Object value = ControlUtils.getValue(namePD, operationData);
		nameText.setText(value == null ? "" : value.toString());
	}

	/**
	 * Zero spacing and margins keep the three columns flush, with 6 pixels below the row; the
	 * center column is filled between left and right, so it lands in the middle grid cell.
	 */
	private void createComponents(Composite parent)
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
		createCenterComposite(elementsComposite);
		createRightComposite(elementsComposite);
	}

	/**
	 * Hook for subclasses that want a middle column.
	 */
	protected void createCenterComposite(Composite parent)
	{ //By default nothing here
	}

	/**
	 * The four grid columns hold the bold label in one cell and the name field spanning the other
	 * three, inside a column 345 pixels wide.
	 */
	protected void createLeftComposite(Composite parent)
	{
		leftComposite = new Composite(parent, SWT.NONE);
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

        Label nameLabel = new Label(leftComposite, SWT.RIGHT);
        this.nameLayoutData = new GridData(GridData.FILL_HORIZONTAL);
        nameLabel.setText(Messages.getString("DimmingControlFrameComposite.Name"));
        ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
        nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
        nameLabel.setLayoutData(nameLayoutData);

        // The field gets this object as its listener argument. Its descriptor is stored with
        // setData, so modifyTextField can tell which property to write.
        nameText = ControlUtils.createText(leftComposite, this);
        GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
        nameData.horizontalSpan = 3;
        nameData.widthHint = 185;
        nameText.setLayoutData(nameData);

        PropertyDescriptor namePD = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_NAME_PD);
        nameText.setData(namePD);
        Object value = ControlUtils.getValue(namePD, operationData);
        nameText.setText(value == null ? "" : value.toString());
        
	}

	/**
	 * A vertical separator sits in the first of two columns, and the advanced button sits
	 * bottom-right in the second; only this button reports to widgetSelected.
	 */
	private void createRightComposite(Composite parent)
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

	public void widgetDefaultSelected(SelectionEvent e)
	{
		// Default implementation
	}

	public void widgetSelected(SelectionEvent event)
	{
		Object src = event.getSource();
		if(src.equals(extraParamsButton))
		{
			performExtraParamsAction();
		}
	}

	public void performExtraParamsAction()
	{
		PropertiesDialog dialog = new PropertiesDialog(parent.getShell(), descriptor.getDialogSubGroups(), operationData);
		dialog.open();

		//The property values may have changed, update this dialog
		this.updateData();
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
			modifyTextField((CTextField)src);
		}
	}

	/**
	 * Only Enter ('\r') commits; other keys just edit the text.
	 */
	public void keyPressed(KeyEvent e)
	{
		Object src = e.getSource();
		if(src instanceof CTextField)
		{
			if(e.character == '\r')
			{
				modifyTextField((CTextField)src);      
			}
		}
	}

	/**
	 * Non-empty text is written through the field's descriptor. The name field stores the string,
	 * and any other CTextField reporting here is converted with new Integer, so it must hold a
	 * decimal integer. Empty text is never stored: the field is reset to the current value, so
	 * clearing the name and pressing Enter brings the old name back.
	 */
	private void modifyTextField(CTextField textField)
	{
		String value = textField.getText();
        PropertyDescriptor pd = (PropertyDescriptor) textField.getData();
		if(!"".equals(value))
		{
			pd.setValue(operationData, textField == this.nameText ? value : new Integer(value));
		}
		else
		{
			Object current = pd.getCurrentValue(operationData);
			textField.setText(current == null ? "" : current.toString());
		}

	}

	public void keyReleased(KeyEvent e)
	{
      // Default implementation
	}

	/**
	 * Only events about the edited operation count. If operationData is a wrapper, the element is
	 * compared by identity with the wrapped real object, otherwise with operationData itself.
	 * Events that arrive after the name field is disposed are ignored.
	 */
	public void iObjectStateChanged(IObjectEvent evt)
	{
        IObject elem = evt.getElement();
        boolean isSameObject = (operationData instanceof IWrapper) ? elem == ((IWrapper) operationData).getRealObject() : elem == operationData;
		if(isSameObject && this.nameText != null && !this.nameText.isDisposed())
		{
			if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST)
			{
				updateData();
			}
			else if (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE)
			{
                // Sets the text only when it differs, so an event that repeats the field's own
                // text leaves the field untouched.
                if (!nameText.getText().equals(elem.getName()))
					nameText.setText(elem.getName());
			}
			else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE)
			{
				dispose(); // close the composite
			}
		}
	}
	
	/**
	 * The body runs once: after the first call elementsComposite is null, and later calls do
	 * nothing.
	 */
	@Override
	public void dispose()
	{
		if(elementsComposite != null)
		{
			// Moving focus away from a focused name field fires its focusLost, which commits
			// pending text while the listeners and operationData are still in place.
			if(!extraParamsButton.isDisposed() && nameText.isFocusControl())
				extraParamsButton.setFocus();

			operationData.removeIObjectChangeListener(this);
			if(operationParent != null)
				operationParent.removeIObjectChangeListener(this);
			elementsComposite.dispose();
			elementsComposite = null;
		}
	}
}
