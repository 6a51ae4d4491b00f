/*
 * Builds an SWT parameters panel for one operation, laid out in three columns: the name field, the
 * icon-type combo and two icon pickers on the left, three more icon pickers in the center, and an
 * advanced-settings button on the right. Each editor widget keeps its PropertyDescriptor in its
 * data slot, and the listener methods read it back to write user edits into the operation through
 * that descriptor. The panel listens for changes on the operation and on its parent. It refreshes
 * the name and combo on repaint or rename events and disposes itself when either object is
 * removed. initData runs once from the constructor, after the superclass has created
 * expandComposite, because every create method reads operationData.
 */
package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IOperation.GeneralPDKeys;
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
 * Acts as its own selection, focus, key, modify and object listener, so each handler first checks
 * the event source to tell the widgets apart.
 */
public class SequenceComposite extends DefaultExpandComposite implements SelectionListener, FocusListener, KeyListener, ModifyListener, IObjectListener {
    
	/**
	 * Holds every widget in three columns; dispose uses it as the flag for whether teardown has
	 * already run and sets it to null afterwards.
	 */
	private Composite elementsComposite;
	/** Text field editing the operation name. */
    private CTextField nameText;
    
    /**
     * Operation being edited; every read and write of a shown value goes through one of its
     * property descriptors.
     */
    private IOperation operationData;
    
    /**
     * Parent captured when the panel is built; the panel listens on it so that removing the parent
     * also disposes the panel, and it may be null.
     */
    private IGenericContainer operationParent;
    
    /**
     * Combo for GENERAL_ICON_TYPE_PD; its data holds that descriptor, and selection index n is
     * stored as the byte value n + 1.
     */
    private Combo typeCombo;
    
    private Composite rightComposite;
    
    /**
     * Preview label whose data holds the STATE1 descriptor, read by setImage; the matching browse
     * button's data holds a PropertyData pairing that descriptor with this label.
     */
    private Label value1Icon;
    private Button value1Browse;
    
    private Label value2Icon;
    private Button value2Browse;
    
    private Label value3Icon;
    private Button value3Browse;
    
    private Label value4Icon;
    private Button value4Browse;
    
    private Label value5Icon;
    private Button value5Browse;
    
    /** Contains the button to display extra params. */
    private Button extraParamsButton;
    
    /**
     * Descriptor group of the operation; performExtraParamsAction takes the dialog sub-groups from
     * it.
     */
    private PropertyDescriptorGroup descriptor;
    
	public SequenceComposite(Composite parent, IOperation operation) {
        super(parent);
        
        initData(operation);
    }

    /**
     * Order matters here: the fields are set, then the widgets are built, then the combo is filled
     * because it only exists after createComponents, and the change listeners are added last, once
     * the widgets exist.
     */
    private void initData(IOperation operation) {
        operationData = operation;
        operationParent = operation.getParent();
        if (operation != null) {
            descriptor = operation.getPropertyDescriptors();
        }
		
        expandComposite.setBackground(ColorHolder.parametersBackgroundColor);

        createComponents(expandComposite);        

        PropertyDescriptor typePD = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_ICON_TYPE_PD);
        ControlUtils.setComboValues(typePD, operationData, typeCombo, true);
        
        operation.addIObjectChangeListener(this);
        // With no parent, only events on the operation itself reach the panel.
        if (operationParent != null) {
            operationParent.addIObjectChangeListener(this);
        }
    }

    /**
     * Re-reads the name and icon type from the operation into the widgets; it runs after the
     * advanced dialog closes and on repaint requests, and a null name is shown as an empty field.
     */
    private void updateData() {
        PropertyDescriptor namePD = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_NAME_PD);
        nameText.setData(namePD);
        Object value = ControlUtils.getValue(namePD, operationData);
        nameText.setText(value == null ? "" : value.toString());
        
        PropertyDescriptor typePD = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_ICON_TYPE_PD);
        ControlUtils.setComboValues(typePD, operationData, typeCombo, true);
    }
	
	/**
	 * The three-column grid has no spacing and no margins apart from 6 pixels at the bottom, so
	 * the left, center and right composites sit side by side in the order they are created.
	 */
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

		// Create left composite
		createLeftComposite(elementsComposite);
		
		// Create center composite
		createCenterComposite(elementsComposite);
		
		// Create right composite
		createRightComposite(elementsComposite);
	}
	
	/**
	 * Uses a three-column grid so each icon row is label, preview and browse button; the name
	 * field and the combo span two columns so their rows line up with the icon rows.
	 */
	private void createLeftComposite(Composite parent) {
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
        nameLabel.setText(Messages.getString("DimmingControlFrameComposite.Name"));
        ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
        nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
        nameLayoutData.widthHint = 85;
        nameLabel.setLayoutData(nameLayoutData);

        // The name descriptor goes into the text's data slot, and modifyTextField reads it back
        // when the field loses focus or Enter is pressed.
        nameText = ControlUtils.createText(leftComposite, this);
        GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
        nameData.horizontalSpan = 2;
        nameText.setLayoutData(nameData);
        PropertyDescriptor namePD = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_NAME_PD);
        nameText.setData(namePD);
        Object value = ControlUtils.getValue(namePD, operationData);
        nameText.setText(value == null ? "" : value.toString());
       
        Label layoutLabel = new Label(leftComposite, SWT.RIGHT);
        GridData lLayoutData = new GridData(GridData.FILL_HORIZONTAL);

        PropertyDescriptor pd = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_ICON_TYPE_PD);
        // The label shows the descriptor's description key for this operation, not a message
        // lookup like the name label above.
        layoutLabel.setText(pd.getDescriptionKey(operationData));

        ControlUtils.setFontStyle(layoutLabel, SWT.BOLD);
        layoutLabel.setBackground(ColorHolder.parametersBackgroundColor);
        lLayoutData.widthHint = 85;
        lLayoutData.verticalIndent = 8;
        layoutLabel.setLayoutData(lLayoutData);

        // The descriptor is stored on the combo so that modifyText can cast it back and write the
        // chosen type.
        typeCombo = ControlUtils.createCombo(leftComposite, this);
        typeCombo.setData(pd);
        GridData layoutComboGridData = new GridData(GridData.FILL_HORIZONTAL);
        layoutComboGridData.heightHint = 12;
        layoutComboGridData.verticalIndent = 8;
        layoutComboGridData.horizontalSpan = 2;
        typeCombo.setLayoutData(layoutComboGridData);

        createStartGroup(leftComposite);
        createResumeGroup(leftComposite);

	}
	
	/**
	 * Starts with a separator and a text-less help label spanning three columns, then adds the
	 * icon rows for states 3 to 5.
	 */
	private void createCenterComposite(Composite parent) {
        Composite centerComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginLeft = 16;
        layout.numColumns = 4;
        centerComposite.setLayout(layout);
        centerComposite.setBackground(ColorHolder.parametersBackgroundColor);
        
        GridData gridData = new GridData(GridData.FILL_VERTICAL);
        gridData.widthHint = 300;
        centerComposite.setLayoutData(gridData);
        
        ControlUtils.createSeparator(centerComposite, SWT.VERTICAL, 4);
        Label helpLabel = new Label(centerComposite, SWT.NONE);
        gridData = new GridData(GridData.FILL_VERTICAL);
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalSpan = 3;
        helpLabel.setLayoutData(gridData);
        
        createSaveGroup(centerComposite);
        createPauseGroup(centerComposite);
        createStopGroup(centerComposite);
    } 
	   
    /**
     * Holds a separator and the advanced-settings button, aligned to the bottom-right; the field
     * is kept so the column stays reachable after construction.
     */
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
        extraParamsButton.setText(Messages.getString("ControlFrameParamComposite.AdvancedSettings"));
        extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        GridData buttonData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
        extraParamsButton.setLayoutData(buttonData);
        extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
        extraParamsButton.addSelectionListener(this);
    }	

	/**
	 * Adds a row for the STATE1 descriptor: a bold label, a 27 by 27 bordered preview filled at
	 * once by setImage, and a Browse button. The button's PropertyData tells browseImageAction
	 * which property to edit and which label to refresh.
	 */
	private void createStartGroup(Composite composite) {
	    PropertyDescriptor value1TextProp = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_ICON_STATE1_PD);
	    Label label = new Label(composite, SWT.RIGHT);
        label.setText(value1TextProp.getDescriptionKey(operationData));
        ControlUtils.setFontStyle(label, SWT.BOLD);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.grabExcessHorizontalSpace = true;
        label.setLayoutData(gridData);
        label.setBackground(ColorHolder.parametersBackgroundColor);
        
        value1Icon = ControlUtils.createBorderLabel(composite, 27, 27, SWT.CENTER);
        PropertyDescriptor value1IconProp = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_ICON_STATE1_PD);
        value1Icon.setData(value1IconProp);
        setImage(value1Icon);
        
        value1Browse = new Button(composite, SWT.PUSH);
        value1Browse.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon"));
        value1Browse.setData(new PropertyData(value1IconProp, value1Icon));
        value1Browse.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        GridData layoutComboGridData = new GridData();
        layoutComboGridData.heightHint = 20;
        value1Browse.setLayoutData(layoutComboGridData);
        value1Browse.addSelectionListener(this);
    }
	
	/**
	 * Same row layout as createStartGroup, for the STATE2 descriptor, with a 28 by 28 preview.
	 */
	private void createResumeGroup(Composite composite) {
	    PropertyDescriptor value2TextProp = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_ICON_STATE2_PD);
	    Label label = new Label(composite, SWT.RIGHT | SWT.FILL);
        label.setText(value2TextProp.getDescriptionKey(operationData));
        ControlUtils.setFontStyle(label, SWT.BOLD);
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL);
        label.setLayoutData(gridData);
        label.setBackground(ColorHolder.parametersBackgroundColor);
        
        value2Icon = ControlUtils.createBorderLabel(composite, 28, 28, SWT.CENTER);
        PropertyDescriptor value2IconProp = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_ICON_STATE2_PD);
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
	
	/**
	 * Same row layout, for the STATE3 descriptor, placed in the center column.
	 */
	private void createSaveGroup(Composite composite) {
        PropertyDescriptor value1TextProp = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_ICON_STATE3_PD);
        Label label = new Label(composite, SWT.RIGHT);
        label.setText(value1TextProp.getDescriptionKey(operationData));
        ControlUtils.setFontStyle(label, SWT.BOLD);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.grabExcessHorizontalSpace = true;
        label.setLayoutData(gridData);
        label.setBackground(ColorHolder.parametersBackgroundColor);
        
        value3Icon = ControlUtils.createBorderLabel(composite, 27, 27, SWT.CENTER);
        PropertyDescriptor value1IconProp = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_ICON_STATE3_PD);
        value3Icon.setData(value1IconProp);
        setImage(value3Icon);
        
        value3Browse = new Button(composite, SWT.PUSH);
        value3Browse.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon"));
        value3Browse.setData(new PropertyData(value1IconProp, value3Icon));
        value3Browse.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        GridData layoutComboGridData = new GridData();
        layoutComboGridData.heightHint = 20;
        value3Browse.setLayoutData(layoutComboGridData);
        value3Browse.addSelectionListener(this);
    }
    
    /**
     * Same row layout, for the STATE4 descriptor, in the center column.
     */
    private void createPauseGroup(Composite composite) {
        PropertyDescriptor value1TextProp = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_ICON_STATE4_PD);
        Label label = new Label(composite, SWT.RIGHT);
        label.setText(value1TextProp.getDescriptionKey(operationData));
        ControlUtils.setFontStyle(label, SWT.BOLD);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.grabExcessHorizontalSpace = true;
        label.setLayoutData(gridData);
        label.setBackground(ColorHolder.parametersBackgroundColor);
        
        value4Icon = ControlUtils.createBorderLabel(composite, 27, 27, SWT.CENTER);
        PropertyDescriptor value1IconProp = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_ICON_STATE4_PD);
        value4Icon.setData(value1IconProp);
        setImage(value4Icon);
        
        value4Browse = new Button(composite, SWT.PUSH);
        value4Browse.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon"));
        value4Browse.setData(new PropertyData(value1IconProp, value4Icon));
        value4Browse.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        GridData layoutComboGridData = new GridData();
        layoutComboGridData.heightHint = 20;
        value4Browse.setLayoutData(layoutComboGridData);
        value4Browse.addSelectionListener(this);
    }
    
    /**
     * Same row layout, for the STATE5 descriptor, in the center column.
     */
    private void createStopGroup(Composite composite) {
        PropertyDescriptor value1TextProp = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_ICON_STATE5_PD);
        Label label = new Label(composite, SWT.RIGHT);
        label.setText(value1TextProp.getDescriptionKey(operationData));
        ControlUtils.setFontStyle(label, SWT.BOLD);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.grabExcessHorizontalSpace = true;
        label.setLayoutData(gridData);
        label.setBackground(ColorHolder.parametersBackgroundColor);
        
        value5Icon = ControlUtils.createBorderLabel(composite, 27, 27, SWT.CENTER);
        PropertyDescriptor value1IconProp = operationData.getPropertyDescriptor(GeneralPDKeys.GENERAL_ICON_STATE5_PD);
        value5Icon.setData(value1IconProp);
        setImage(value5Icon);
        
        value5Browse = new Button(composite, SWT.PUSH);
        value5Browse.setText(Messages.getString("ControlFrameParamComposite.BrowseIcon"));
        value5Browse.setData(new PropertyData(value1IconProp, value5Icon));
        value5Browse.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        GridData layoutComboGridData = new GridData();
        layoutComboGridData.heightHint = 20;
        value5Browse.setLayoutData(layoutComboGridData);
        value5Browse.addSelectionListener(this);
    }
    
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * The advanced button opens the properties dialog and any of the five browse buttons opens the
     * icon chooser; other sources are ignored, and combo changes arrive through modifyText
     * instead.
     */
    public void widgetSelected(SelectionEvent event) {
        Object src = event.getSource();
        if (src.equals(extraParamsButton)) {
            performExtraParamsAction();
        } else if (src.equals(value1Browse) || src.equals(value2Browse) ||
                src.equals(value3Browse) || src.equals(value4Browse) ||
                src.equals(value5Browse)) {
            browseImageAction((Button) src);
        } 
    }

    /**
     * Opens a PropertiesDialog over the descriptor's dialog sub-groups for the operation, then
     * calls updateData as soon as open returns so that the name and type shown here match any
     * edits made in the dialog.
     */
    public void performExtraParamsAction() {
        PropertiesDialog dialog = new PropertiesDialog(parent.getShell(), descriptor.getDialogSubGroups(), operationData);
        dialog.open();
        updateData();
    }

    public void focusGained(FocusEvent e) {
    }

    /**
     * Commits the text edit when focus leaves a Text; the null check skips the commit once no
     * operation is set.
     */
    public void focusLost(FocusEvent e) {
        
        Object src = e.getSource();
        if ((src instanceof Text) && operationData != null) {
            modifyTextField((Text) src);
        }
    }

    /**
     * Pressing Enter commits in the same way, so the user can apply a name without leaving the
     * field.
     */
    public void keyPressed(KeyEvent e) {
        Object src = e.getSource();
        if ((src instanceof Text) && e.character == SWT.CR) {
            modifyTextField((Text) src);
        }
    }
    
    /**
     * Non-empty text is written through the descriptor taken from the field's data. Empty text is
     * refused and the field is reset to the current value. For example, clearing the name and
     * tabbing away restores the previous name, or an empty field if the current value is null.
     */
    private void modifyTextField(Text textField) {
        String name = textField.getText();
        PropertyDescriptor pd = (PropertyDescriptor) textField.getData();
        if (!"".equals(name)) {
            pd.setValue(operationData, name);
        } else {
            Object current = pd.getCurrentValue(operationData);
            textField.setText(current == null ? "" : current.toString());
        }
    }

    public void keyReleased(KeyEvent e) {
    }    
    
    /**
     * Opens the icon chooser for the button's descriptor, then reloads the preview from the
     * operation and redraws it. Whatever the dialog stored is shown even if nothing changed.
     */
    private void browseImageAction(Button btn) {
        PropertyData data = (PropertyData) btn.getData();

        IconChooserPropertiesDialog resourceChooser = new IconChooserPropertiesDialog(parent.getShell(), data.getProp(), operationData);
        resourceChooser.open();
        setImage((Label) data.getSwtControl());
        data.getSwtControl().redraw();

    }
    
    /**
     * Reads the label's descriptor value and turns it into a string, keeping null as null. It
     * resolves the image with ObjectUtil.getImage, then scales it to the label with
     * ControlUtils.imageFitIn.
     */
    private void setImage(Label label) {
        PropertyDescriptor prop = (PropertyDescriptor) label.getData();
        Object value = ControlUtils.getValue(prop, operationData);
        String imageValue = null;
        if (value != null) {
            imageValue = value.toString();
        }
        label.setImage(ControlUtils.imageFitIn(label, ObjectUtil.getImage(imageValue, prop)));
    }

    public void modifyText(ModifyEvent e) {
        Object src = e.getSource();
        if (src.equals(typeCombo)) {
            // getSelectionIndex gives -1 when nothing is selected, which stays -1 after the byte
            // cast. For example, the second entry (index 1) is stored as Byte 2, while the first
            // entry (index 0) also disables the icon widgets.
            byte selIndex = (byte) typeCombo.getSelectionIndex();
            if (selIndex != -1) {
                ((PropertyDescriptor) typeCombo.getData()).setValue(operationData, new Byte((byte) (selIndex + 1)));        
                setEnableComponents(selIndex == 0);
            }            
        }               
    }

    /**
     * A true argument disables all five previews and browse buttons, and false enables them; each
     * preview is reloaded as well. The null check skips the work while value1Icon has not been
     * created yet, since the combo is built before the icon rows.
     */
    private void setEnableComponents(boolean textSelected) {
        if (value1Icon != null) {
            value1Icon.setEnabled(!textSelected);
            setImage(value1Icon);

            value2Icon.setEnabled(!textSelected);
            setImage(value2Icon);

            value3Icon.setEnabled(!textSelected);
            setImage(value3Icon);
            
            value4Icon.setEnabled(!textSelected);
            setImage(value4Icon);
            
            value5Icon.setEnabled(!textSelected);
            setImage(value5Icon);
            
            value1Browse.setEnabled(!textSelected);
            value2Browse.setEnabled(!textSelected);
            value3Browse.setEnabled(!textSelected);
            value4Browse.setEnabled(!textSelected);
            value5Browse.setEnabled(!textSelected);
        }
    }

    /**
     * Runs its body only once, because elementsComposite is null after the first call. Moving
     * focus from nameText to the combo lets nameText's focus-lost handling run while the widgets
     * and listeners are still in place.
     */
    @Override
    public void dispose() {
        if (elementsComposite != null) {
            if (!typeCombo.isDisposed() && nameText.isFocusControl()) {
                typeCombo.setFocus();
            }
            // Removing both listeners stops later object events from reaching the disposed panel.
            operationData.removeIObjectChangeListener(this);
            if (operationParent != null) {
                operationParent.removeIObjectChangeListener(this);
            }
            elementsComposite.dispose();
            elementsComposite = null;
        }
    }
    
    /**
     * When the operation is an IWrapper, the event element is compared with the wrapped real
     * object, otherwise with the operation itself; both tests check identity. A repaint request
     * reloads the widgets, a rename copies the new name only if the text differs, and a remove
     * disposes the panel. Removing the parent also disposes the panel, and all other events are
     * ignored.
     */
    public void iObjectStateChanged(IObjectEvent evt) {
        IObject elem = evt.getElement();
        boolean isSameObject = (operationData instanceof IWrapper) ? (elem == ((IWrapper) operationData).getRealObject()) : (elem == operationData);
        if (isSameObject && nameText != null && !nameText.isDisposed()) {
            if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST) {
                updateData();
            } else if (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE) {
                if (!nameText.getText().equals(elem.getName())) {
                    nameText.setText(elem.getName());
                }
            } else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
                dispose();
            }
        } else if (elem == operationParent) {
            if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
                dispose();
            }
        } 
    }

}
