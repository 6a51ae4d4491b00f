package com.zennotec.ipp.impl.sonos.operations;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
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
import com.zennotec.ipp.parameters.ParamUtils;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.common.DefCFParametersComposite;
import com.zennotec.ipp.parameters.common.PropertiesDialog;
import com.zennotec.ipp.sonos.Messages;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Sonos Control parameters Composite
 */
public class SonosCtrlComposite extends DefCFParametersComposite implements IObjectListener, FocusListener, KeyListener {

    /** The Composite containing the left composite and rightComposite. */
    private Composite elementsComposite;

    /** The Text field to store a name. */
    protected CTextField nameText;

    /** The Composite containing the separator and the advanced settings button. */
    private Composite rightComposite;

    /** The Button to display extended properties. */
    private Button extraParamsButton;

    /** The property group descriptor. */
    private PropertyDescriptorGroup descriptor;

    /** Button to browse Sonos room. */
    private Button browseRoom;

    /** Text field containing the Sonos room link. */
    private CTextField linkText;

    /** The operation parent. */
    private IGenericContainer operationParent;

    /**
     * Help id, (<code>String</code>) related to this composite (<code>SonosCtrlComposite</code>)
     */
    private String helpId = "modal_editPage";

    /** GridData for the name label. */
    protected GridData nameLayoutData;

    /**
     * Build a <code>SonosCtrlComposite</code>
     * 
     * @param parent
     *            the control specifying the area of the composite.
     * @param operation
     *            the operation this property editor composite will edit.
     * @param wrapper
     *            the wrapped operation (Template for example).
     */
    public SonosCtrlComposite(final Composite parent, final IOperation operation, final IObject wrapper) {
        // When the wrapper is itself an operation, such as a template, it is edited instead of the
        // operation. The instanceof test already rejects null.
        super(parent, wrapper != null && wrapper instanceof IOperation ? (IOperation) wrapper : operation);
    }

    /**
     * Initializes the UI object.
     */
    protected void init() {
        expandComposite = new Composite(parent, SWT.NONE) {
            @Override
            public Point computeSize(final int wHint,
                    final int hHint) {
                // Computing a size on a disposed composite prints the caller's stack and still
                // delegates to the superclass.
                if (isDisposed()) {
                    Thread.dumpStack();
                }
                return super.computeSize(wHint, hHint);
            }

            @Override
            public Point computeSize(final int wHint,
                    final int hHint,
                    final boolean changed) {
                if (isDisposed()) {
                    Thread.dumpStack();
                }
                return super.computeSize(wHint, hHint, changed);
            }
        };

        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        expandComposite.setLayout(layout);

        GridData data = new GridData(GridData.FILL_BOTH);
        data.grabExcessHorizontalSpace = true;
        expandComposite.setLayoutData(data);
    }

    /**
     * Initialize custom composite with the operation data.
     * 
     * @param operation
     *            the operation.
     */
    protected void initData(final IOperation operation) {
        super.initData(operation);
        operationParent = operation.getParent();
        if (operation != null) {
            descriptor = operation.getPropertyDescriptors();
        }
        // create and initialize the UI objects
        expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
        // Listeners are added only after the controls exist. iObjectStateChanged also skips events
        // while extraParamsButton is null or disposed.
        createComponents(expandComposite);
        operationData.addIObjectChangeListener(this);
        if (operationParent != null) {
            // The parent is listened to as well, so dispose must remove both registrations.
            operationParent.addIObjectChangeListener(this);
        }
    }

    /**
     * Update Name Text field.
     */
    private void updateData() {
        PropertyDescriptor namePD = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_NAME_PD);
        nameText.setData(namePD);
        Object value = ControlUtils.getValue(namePD, operationData);
        nameText.setText(value == null ? "" : value.toString());
    }

    /**
     * Creates the UI graphical objects.
     * 
     * @param parent
     *            the parent composite.
     */
    protected void createComponents(final Composite parent) {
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
     * Creates the contents of the left composite part of this <code>SonosCtrlComposite</code>.
     * 
     * @param parent
     *            the parent composite.
     */
    private void createLeftComposite(final Composite parent) {
        Composite leftComposite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginLeft = 10;
        layout.marginHeight = 0;
        // The four columns hold two rows. The first row is the name label with the name field
        // spanning three columns; the second is the link label, the link field and the browse
        // button spanning two.
        layout.numColumns = 4;
        leftComposite.setLayout(layout);
        leftComposite.setBackground(ColorHolder.parametersBackgroundColor);

        GridData gridData = new GridData(GridData.FILL_VERTICAL | SWT.BEGINNING);
        gridData.heightHint = 3;
        gridData.widthHint = 345;
        leftComposite.setLayoutData(gridData);

        createHeadlineGroup(leftComposite);

        createBrowseGroup(leftComposite);
    }

    /**
     * Creates the contents of the right side of this <code>SonosCtrlComposite</code>. This includes the button to display the extended properties.
     * 
     * @param parent
     *            the parent composite.
     */
    private void createRightComposite(final Composite parent) {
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

        // The separator fills the first of the two columns and the advanced settings button fills
        // the second.
        ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 3);

        extraParamsButton = new Button(rightComposite, SWT.PUSH);
        extraParamsButton.setText(Messages.getString("SonosCtrlComposite.AdvancedSettings"));
        extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        GridData buttonData = new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_END | GridData.HORIZONTAL_ALIGN_END);
        extraParamsButton.setLayoutData(buttonData);
        extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
        extraParamsButton.addSelectionListener(this);
    }

    /**
     * Creates the General Parameters group.
     * 
     * @param composite
     *            the parent composite.
     */
    private void createHeadlineGroup(final Composite composite) {
        Label nameLabel = new Label(composite, SWT.RIGHT);
        nameLayoutData = new GridData(GridData.FILL_HORIZONTAL);
        nameLabel.setText(Messages.getString("SonosCtrlComposite.Name"));
        ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
        nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
        nameLabel.setLayoutData(nameLayoutData);

        // Creates and sets the name text field.
        nameText = ControlUtils.createText(composite, this);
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
     * Creates the room browse group.
     * 
     * @param composite
     *            the parent composite.
     */
    private void createBrowseGroup(final Composite composite) {

        PropertyDescriptor value1TextProp = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_2_PD);

        // label for the general text 2
        Label label = new Label(composite, SWT.RIGHT);
        label.setText(value1TextProp.getDescriptionKey(operationData));
        ControlUtils.setFontStyle(label, SWT.BOLD);

        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.widthHint = 120;
        label.setLayoutData(gridData);
        label.setBackground(ColorHolder.parametersBackgroundColor);

        // Creates and sets the text field to store a property value.
        linkText = ControlUtils.createText(composite, this);
        // The link field is read-only. It changes only through the browse dialog or through DEL,
        // which clears it.
        linkText.setEditable(false);
        linkText.setData(value1TextProp);
        Object value = ControlUtils.getValue(value1TextProp, operationData);
        linkText.setText(value == null ? "" : value.toString());

        GridData value1Data = new GridData(GridData.FILL_HORIZONTAL);
        value1Data.widthHint = 120;
        linkText.setLayoutData(value1Data);

        // Creates the Browse Room Properties Dialog button.
        browseRoom = new Button(composite, SWT.PUSH);
        browseRoom.setText(Messages.getString("SonosCtrlComposite.BrowseRoom"));
        browseRoom.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        GridData layoutGridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_END);
        layoutGridData.heightHint = 20;
        layoutGridData.widthHint = 140;
        layoutGridData.horizontalSpan = 2;
        browseRoom.setLayoutData(layoutGridData);
        browseRoom.addSelectionListener(this);
    }

    public void widgetDefaultSelected(final SelectionEvent e) {
        // Nothing to do.
    }

    public void widgetSelected(final SelectionEvent event) {
        Object src = event.getSource();
        if (src.equals(extraParamsButton)) {
            performExtraParamsAction();
        } else if (src.equals(browseRoom)) {
            browseSonosRooms();
        }
    }

    /**
     * Runs the dialog to display all of the properties associated with the <code>PropertyDescriptorGroup</code> associated with this operation.
     */
    public void performExtraParamsAction() {
        PropertiesDialog dialog = new PropertiesDialog(parent.getShell(), descriptor.getDialogSubGroups(), operationData);
        dialog.open();
        // The fields are refreshed after the dialog closes, because it may have changed the name
        // property.
        updateData();
    }

    /**
     * Action which displays the associated sonos room list dialog, allowing the selection of a room from the sonos main property.<br>
     * Assume that the displayed list is constant, and so the room id.
     */
    protected void browseSonosRooms() {
        IPanel parentPanel = ObjectUtil.getParentPanel(operationData);
        IObject sonos = null;
        // search for the sonos in the current panel
        Vector<IObject> allPossibleObjects = ParamUtils.getAllObjectsForType(parentPanel, ParamUtils.APPLICATIONS, false);
        {
            IObject next;
            for (int i = 0; i < allPossibleObjects.size(); i++) {
                next = allPossibleObjects.elementAt(i);
                if (next.getNode().getName().equals("CP-SONOS")) {
                    sonos = next;
                    break;
                }
            }
        }

        // inform the user when no sonos is found in the panel
        if (sonos == null) {
            MessageDialog.openInformationDialog(parent.getShell(), Messages.getString("SonosCtrlComposite.sonos.missing.title"),
                    Messages.getString("SonosCtrlComposite.sonos.missing.msg"));
            return;
        }

        ListSonosRoomsDialog dialog = new ListSonosRoomsDialog(parent.getShell(), Messages.getString("SonosCtrlComposite.BrowseRoom"), parentPanel, sonos,
                helpId);
        dialog.open();
        byte selectedIndex = dialog.getSelectedRoomIndex();
        // The dialog returns -1 when it was closed without confirming a selected row.
        if (selectedIndex != -1) {
            // Storing the value and updating the field happen between the start and stop of one
            // backward batch in DoManager.
            DoManager.getInstance().startBackwardBatch();
            byte roomIndex = dialog.getSelectedRoomIndex();
            PropertyDescriptor pageProp = (PropertyDescriptor) linkText.getData();
            // The room number is passed as a byte, and isValid reads this property back as a Byte.
            pageProp.setValue(operationData, roomIndex);
            linkText.setText(Byte.toString(roomIndex));
            DoManager.getInstance().stopBackwardBatch();
        }
    }

    /**
     * Called when the focus is gained in a <code>CTextField</code> of this composite; nothing is done.
     * 
     * @param e
     *            the focus event.
     */
    public void focusGained(final FocusEvent e) {
        // Nothing to do.
    }

    /**
     * When the focus is lost in a <code>CTextField</code> of the <code>SonosCtrlComposite</code>, the text is validated.
     * 
     * @param e
     *            the focus event.
     */
    public void focusLost(final FocusEvent e) {
        Object src = e.getSource();
        if ((src instanceof CTextField) && (operationData != null)) {
            modifyTextField((CTextField) src);
        }
    }

    /**
     * This method is called when a key is pressed.
     * 
     * @param e
     *            the <code>KeyEvent</code> containing the key which was pressed.
     */
    public void keyPressed(final KeyEvent e) {
        Object src = e.getSource();
        if (src instanceof CTextField) {
            CTextField textField = (CTextField) src;
            // Enter commits the text the same way that losing focus does.
            if (e.character == SWT.CR) {
                modifyTextField(textField);
            } else if (e.keyCode == SWT.DEL) {
                if (textField == linkText) {
                    ((PropertyDescriptor) textField.getData()).setValue(operationData, null);
                    textField.setText("");
                }
            }
        }
    }

    /**
     * Performs necessary operations on a text field that has been modified.
     * 
     * @param textField
     *            the field that was modified.
     */
    private void modifyTextField(final CTextField textField) {
        // The read-only link field holds a Byte stored by the browse dialog, so its text is not committed.
        if (textField == linkText) {
            return;
        }
        String name = textField.getText();
        PropertyDescriptor pd = (PropertyDescriptor) textField.getData();
        // An empty entry is never stored. The field reverts to the current stored value, or to
        // empty text when that value is null.
        if (!"".equals(name)) {
            pd.setValue(operationData, name);
        } else { // put back old value
            Object value = pd.getCurrentValue(operationData);
            if (value == null) {
                value = "";
            }
            textField.setText(value.toString());
        }
    }

    public void keyReleased(final KeyEvent e) {
        // Nothing to do.
    }

    @Override
    public void dispose() {
        if (elementsComposite != null) {
            // Moving the focus fires focusLost on the name field, which commits its pending text
            // through modifyTextField while the controls still exist.
            if (!extraParamsButton.isDisposed() && nameText.isFocusControl()) {
                // Move the focus away from the name text field before disposing.
                extraParamsButton.setFocus();
            }
            operationData.removeIObjectChangeListener(this);
            if (operationParent != null) {
                operationParent.removeIObjectChangeListener(this);
            }
            elementsComposite.dispose();
            // Setting this to null makes a repeated dispose call do nothing.
            elementsComposite = null;
        }
    }

    public void iObjectStateChanged(final IObjectEvent evt) {
        IObject elem = evt.getElement();
        // For a wrapper, events name the wrapped real object, so the comparison is made against
        // that object rather than the wrapper.
        boolean isSameObject = operationData instanceof IWrapper ? elem == ((IWrapper) operationData).getRealObject() : elem == operationData;
        if (isSameObject && (extraParamsButton != null) && !extraParamsButton.isDisposed()) {
            if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST) {
                updateData();
            } else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
                // Removal of the edited operation tears down this composite.
                this.dispose();
            }
        }
    }
}
