/*
 * Shows an expandable parameter panel that links an operation to one numbered sub page of a screen
 * found under the operation's parent panel. The constructor stores the operation, builds the
 * widgets and registers as an object listener on the operation and its parent. A link is kept in
 * three properties: TEXT2 as "<linkid>.<roomid>", a byte room id and an int link id. The read-only
 * text field shows the sub page name, which getLinkName finds by searching the panel tree. The
 * browse dialog, the Delete key and a subtype change of the watched screen write or clear these
 * properties, and repaint or removal events refresh or dispose the panel.
 */
package com.zennotec.ipp.parameters.controlframes;

import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.parameters.LogUtils;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.common.PropertiesDialog;
import com.zennotec.ipp.parameters.dialogs.ListRoomViewDialog;

import org.eclipse.core.runtime.IStatus;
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

public class RoomViewComposite extends DefaultExpandComposite implements SelectionListener, FocusListener, KeyListener,
        IObjectListener {

    /** The common used controls */
    private Composite elementsComposite;
    /**
     * The operation being edited; every property read and write in this class goes through it.
     */
    private IOperation operationData;
    private Composite rightComposite;
    private Button extraParamsButton;
    private PropertyDescriptorGroup descriptor;
    private Button browseLink;
    private CTextField linkText;
    /**
     * Parent of the operation, registered as a listener in initData and unregistered in dispose.
     */
    private IGenericContainer operationParent;
    /**
     * Help context id, passed to the browse dialog.
     */
    private String helpId;
    /**
     * Screen chosen in the last browse, watched for subtype changes; it is only set in
     * browseLinkAction, so a link already stored when the panel is built is not watched.
     */
    private IScreen linkedScreen;

    public RoomViewComposite(Composite parent, IOperation operation) {
        super(parent);
        initData(operation);
        this.helpId = "modal_editPage";
    }

    /**
     * createComponents must run before listeners are added, because event handling reads
     * extraParamsButton and linkText.
     */
    private void initData(IOperation operation) {
        this.operationData = operation;
        this.operationParent = this.operationData.getParent();

        if (operation != null) {
            this.descriptor = operation.getPropertyDescriptors();
        }

        // add a background
        this.expandComposite.setBackground(ColorHolder.parametersBackgroundColor);

        createComponents(this.expandComposite);
        this.operationData.addIObjectChangeListener(this);

        if(operationParent != null){
            operationParent.addIObjectChangeListener(this);
        }
    }
    
    // Refreshes the link name shown in the text field

    private void updateData() {

        // Room id and link id are stored under these metadata keys rather than as general
        // operation descriptors.
        PropertyDescriptor roomProp = (PropertyDescriptor) (MetaDataManager.get("CP-RVLINK.$ROOM_ID"));
        PropertyDescriptor linkProp = (PropertyDescriptor) (MetaDataManager.get("CP-RVLINK.$LINK_ID"));

        Object roomValue = ControlUtils.getValue(roomProp, operationData);
        Object linkValue = ControlUtils.getValue(linkProp, operationData);
        // If either id is unset, the text field keeps whatever it shows now.
        if (roomValue == null || linkValue == null) {
            return;
        }

        // The casts rely on the value types written by browseLinkAction: a Byte for the room and
        // an Integer for the link.
        byte room = ((Byte) roomValue).byteValue();
        int link = ((Integer) linkValue).intValue();

        IPanel parentPanel = ObjectUtil.getParentPanel(operationData);

        try {
            // The parent panel is passed both as the scope for instance IDs and as the search
            // root. For example, room 2 and link 7 select the screen whose instance ID is 7 and
            // show its sub page name at position 1.
            String name = getLinkName(parentPanel, parentPanel, room, link);
            linkText.setText(name != null ? name : ""); //$NON-NLS-1$
        } catch (Exception e) {
            // Any failure during the lookup is logged and leaves the field empty instead of
            // stopping the refresh.
            LogUtils.log(IStatus.ERROR, "Error in updateData()", e);
            linkText.setText(""); //$NON-NLS-1$
        }
    }

    /**
     * Adds the necessary components to the various composites
     * 
     * @param parent
     *            The parent composite that contains the components
     */
    private void createComponents(Composite parent) {
        // The composite which will hold all the controls
        this.elementsComposite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();

        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginBottom = 6;
        // The left and right composites fill the first two cells of this three-column grid.
        layout.numColumns = 3;
        this.elementsComposite.setLayout(layout);

        GridData data = new GridData(GridData.FILL_BOTH);
        data.grabExcessHorizontalSpace = true;

        this.elementsComposite.setLayoutData(data);

        this.elementsComposite.setBackground(ColorHolder.parametersBackgroundColor);

        createLeftComposite(this.elementsComposite);
        createRightComposite(this.elementsComposite);
    }

    /**
     * Creates the left composite that holds the browse group
     * 
     * @param parent
     *            The parent composite
     */
    private void createLeftComposite(Composite parent) {
        Composite leftComposite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();

        layout.marginWidth = 0;
        layout.marginLeft = 10;
        layout.marginHeight = 0;
        layout.numColumns = 4;
        leftComposite.setLayout(layout);

        leftComposite.setBackground(ColorHolder.parametersBackgroundColor);

        GridData gridData = new GridData(GridData.FILL_VERTICAL | GridData.BEGINNING);

        gridData.heightHint = 3;
        // The fixed width keeps the label, text and browse button in a stable block, whatever
        // width the right side takes.
        gridData.widthHint = 345;
        leftComposite.setLayoutData(gridData);

        createBrowseGroup(leftComposite);
    }

    /**
     * Creates the right composite that contains the extra parameter button
     * 
     * @param parent
     *            The parent composite
     */
    private void createRightComposite(Composite parent) {
        this.rightComposite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();

        layout.verticalSpacing = 2;
        layout.marginWidth = 0;
        layout.marginLeft = 15;
        layout.marginRight = 12;
        layout.marginHeight = 0;
        layout.numColumns = 2;
        this.rightComposite.setLayout(layout);

        this.rightComposite.setBackground(ColorHolder.parametersBackgroundColor);

        // The right side grabs the spare space, so the advanced-settings button, aligned to the
        // end, sits at the far right.
        GridData gridData = new GridData(GridData.FILL_BOTH);

        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.heightHint = 3;
        this.rightComposite.setLayoutData(gridData);

        // The line that separates the group and the extra parameter button
        ControlUtils.createSeparator(this.rightComposite, SWT.VERTICAL, 3);

        // Selections on this button and on browseLink both go to widgetSelected, which tells them
        // apart by source.
        this.extraParamsButton = new Button(this.rightComposite, SWT.PUSH);
        this.extraParamsButton.setText(Messages.getString("ControlFrameParamComposite.AdvancedSettings")); //$NON-NLS-1$
        this.extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);

        GridData buttonData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END
                | GridData.VERTICAL_ALIGN_END);

        this.extraParamsButton.setLayoutData(buttonData);

        this.extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
        this.extraParamsButton.addSelectionListener(this);
    }

    // Create the browse link group - TEXT2 holds the link

    private void createBrowseGroup(Composite composite) {
        // The TEXT2 descriptor supplies the label text and is attached to linkText with setData,
        // so key, focus and browse handlers know which property the field stands for.
        PropertyDescriptor value1TextProp = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_2_PD);

        Label label = new Label(composite, SWT.RIGHT);

        label.setText(value1TextProp.getDescriptionKey(operationData));

        ControlUtils.setFontStyle(label, SWT.BOLD);

        GridData gridData = new GridData();

        gridData.grabExcessHorizontalSpace = true;
        gridData.widthHint = 120;
        label.setLayoutData(gridData);

        label.setBackground(ColorHolder.parametersBackgroundColor);

        this.linkText = ControlUtils.createText(composite, this);
        this.linkText.setData(value1TextProp);
        // The field cannot be typed into; its text changes only through browsing, the Delete key
        // or a refresh from the stored ids.
        this.linkText.setEditable(false);
        // Show the name of the currently linked sub page
        
        PropertyDescriptor roomProp = (PropertyDescriptor) (MetaDataManager.get("CP-RVLINK.$ROOM_ID"));
        PropertyDescriptor linkProp = (PropertyDescriptor) (MetaDataManager.get("CP-RVLINK.$LINK_ID"));

        Object roomValue = ControlUtils.getValue(roomProp, operationData);
        Object linkValue = ControlUtils.getValue(linkProp, operationData);
        
        if (roomValue != null && linkValue != null) {
            byte room = ((Byte) roomValue).byteValue();
            int link = ((Integer) linkValue).intValue();

            IPanel parentPanel = ObjectUtil.getParentPanel(operationData);

            try {
                String name = getLinkName(parentPanel, parentPanel, room, link);
                linkText.setText(name != null ? name : ""); //$NON-NLS-1$
            } catch (Exception e) {
                LogUtils.log(IStatus.ERROR, "Error in createBrowseGroup()", e);
                linkText.setText(""); //$NON-NLS-1$
            }
        }

        GridData value1Data = new GridData(GridData.FILL_HORIZONTAL);

        value1Data.widthHint = 120;
        this.linkText.setLayoutData(value1Data);

        this.browseLink = new Button(composite, SWT.PUSH);
        this.browseLink.setText(Messages.getString("ControlFrameParamComposite.BrowseApplication")); //$NON-NLS-1$
        this.browseLink.setFont(FontsHolder.BASIC_CONTROLS_FONT);

        GridData layoutGridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_END);

        layoutGridData.heightHint = 20;
        layoutGridData.widthHint = 140;
        // Spanning two columns lets the label, text field and button fill the four-column grid of
        // the left composite.
        layoutGridData.horizontalSpan = 2;
        this.browseLink.setLayoutData(layoutGridData);

        this.browseLink.addSelectionListener(this);
    }

    // Selection listener methods

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Handles the widget selected event
     * 
     * @param event
     *            The selection event
     */
    public void widgetSelected(SelectionEvent event) {
        Object src = event.getSource();

        // Only the two push buttons register this listener, so any other source is ignored.
        if (src.equals(this.extraParamsButton)) {
            performExtraParamsAction();
        } else if (src.equals(this.browseLink)) {
            browseLinkAction();
        }
    }

    /**
     * Opens up the Extra Parameters dialog
     */
    public void performExtraParamsAction() {
        // The dialog is given the descriptor's dialog sub-groups and edits the same operation.
        PropertiesDialog dialog = new PropertiesDialog(this.parent.getShell(), this.descriptor.getDialogSubGroups(),
                operationData);
        
        dialog.open();
        
        // updateData runs after open returns, so the shown name follows any change to the room or
        // link id made in the dialog.
        updateData();
    }

    protected void browseLinkAction() {
        IPanel parentPanel = ObjectUtil.getParentPanel(operationData);

        ListRoomViewDialog dialog = new ListRoomViewDialog(this.parent.getShell(),
                Messages.getString("ControlFrameParamComposite.BrowseApplication"), parentPanel, this.helpId); //$NON-NLS-1$

        dialog.open();
        // The result holds a 1-based sub page index at [0] and the chosen screen at [1]; a null
        // array or a null entry means nothing is changed.
        Object[] selectedObj = dialog.getSelectedRoomView();
        if (selectedObj != null && selectedObj[0] != null && selectedObj[1] != null) {

            int index = ((Integer) selectedObj[0]).intValue();
            IScreen screen = (IScreen) selectedObj[1];

            // The three property writes between startBackwardBatch and stopBackwardBatch are
            // grouped into one batch of the undo manager.
            DoManager.getInstance().startBackwardBatch();

            // The index is 1-based, so index 1 shows names[0].
            String name = screen.getSubPageNames()[index - 1];

            this.linkText.setText(name);

            // Grab textfield value
            PropertyDescriptor linkProp = (PropertyDescriptor) this.linkText.getData();

            PropertyDescriptor roomIdProp = (PropertyDescriptor) (MetaDataManager.get("CP-RVLINK.$ROOM_ID"));
            // The index is stored as a byte, which is the type updateData and getLinkName read
            // back.
            roomIdProp.setValue(operationData, Byte.valueOf((byte)index));

            PropertyDescriptor linkIdProp = (PropertyDescriptor) (MetaDataManager.get("CP-RVLINK.$LINK_ID"));
            linkIdProp.setValue(operationData, Integer.valueOf(screen.getInstanceID(parentPanel)));

            // Set this value to the prop
            // link prop needs to be the <linkid>.<roomid> format
            linkProp.setValue(operationData, screen.getInstanceID(parentPanel)+"."+index);

            DoManager.getInstance().stopBackwardBatch();

            // listen to changes of the linked screen
            if (this.linkedScreen != null) {
                // Only one screen is watched at a time, so the previous one stops sending events
                // here.
                this.linkedScreen.removeIObjectChangeListener(this);
            }
            this.linkedScreen = screen;
            screen.addIObjectChangeListener(this);

        }
    }

    // Focus listener
    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
        Object src = e.getSource();

        // Leaving any CTextField that uses this listener triggers the same refresh as pressing
        // Enter.
        if ((src instanceof CTextField) && (this.operationData != null)) {
            modifyTextField((CTextField) src);
        }
    }

    // Key Listener
    public void keyPressed(KeyEvent e) {
        Object src = e.getSource();

        if (src instanceof CTextField) {
            CTextField textField = (CTextField) src;

            // Enter re-derives the shown name; Delete on the link field clears the link.
            if (e.character == SWT.CR) {
                modifyTextField(textField);
            } else if (e.keyCode == SWT.DEL) {
                // Clear the link
                if (textField == this.linkText) {

                    // TEXT2, the room id and the link id are all set to null in one backward batch.
                    DoManager.getInstance().startBackwardBatch();
                    // The descriptor attached in createBrowseGroup is the TEXT2 property, so the
                    // stored link string is cleared together with both ids.
                    PropertyDescriptor pd = (PropertyDescriptor) textField.getData();
                    pd.setValue(operationData, null);
                    ((PropertyDescriptor) (MetaDataManager.get("CP-RVLINK.$ROOM_ID"))).setValue(operationData, null);
                    ((PropertyDescriptor) (MetaDataManager.get("CP-RVLINK.$LINK_ID"))).setValue(operationData, null);
                    DoManager.getInstance().stopBackwardBatch();
                    // The text is cleared after the stored values, so the field matches the
                    // now-empty link.
                    textField.setText(""); //$NON-NLS-1$

                }
            }
        }
    }

    private void modifyTextField(CTextField textField) {
        String name = textField.getText();

        PropertyDescriptor pd = (PropertyDescriptor) textField.getData();
        // Non-empty text is only the shown name, so nothing is stored. Empty text does not clear
        // anything: the name is rebuilt from the stored ids instead.
        if (!"".equals(name)) { //$NON-NLS-1$
            return;
        } else {
            
            PropertyDescriptor roomProp = (PropertyDescriptor) (MetaDataManager.get("CP-RVLINK.$ROOM_ID"));
            PropertyDescriptor linkProp = (PropertyDescriptor) (MetaDataManager.get("CP-RVLINK.$LINK_ID"));

            Object roomValue = ControlUtils.getValue(roomProp, operationData);
            Object linkValue = ControlUtils.getValue(linkProp, operationData);
            // When either id is unset, the empty text is left as it is.
            if (roomValue != null && linkValue != null) {
                byte room = ((Byte) roomValue).byteValue();
                int link = ((Integer) linkValue).intValue();
                IPanel parentPanel = ObjectUtil.getParentPanel(operationData);

                try {
                    String linkName = getLinkName(parentPanel, parentPanel, room, link);
                    linkText.setText(linkName != null ? linkName : ""); //$NON-NLS-1$
                } catch (Exception e) {
                    LogUtils.log(IStatus.ERROR, "Error in modifyTextField()", e);
                    linkText.setText(""); //$NON-NLS-1$
                }
            }
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void dispose() {
        // elementsComposite is set to null at the end, so a second call does nothing.
        if (this.elementsComposite != null) {
            if (!this.extraParamsButton.isDisposed()) {
                // Focus moves to the button first, so a focused text field receives focusLost
                // while the listeners are still attached.
                this.extraParamsButton.setFocus();
            }
            // Every listener added in initData and browseLinkAction is removed here, so no further
            // events reach the disposed widgets.
            this.operationData.removeIObjectChangeListener(this);

            if(this.operationParent !=null ){
                this.operationParent.removeIObjectChangeListener(this);
            }
            if (this.linkedScreen != null) {
                this.linkedScreen.removeIObjectChangeListener(this);
                this.linkedScreen = null;
            }
            // dispose the current composite
            this.elementsComposite.dispose();
            this.elementsComposite = null;
        }
    }

    public void iObjectStateChanged(IObjectEvent evt) {
        IObject elem = evt.getElement();
        // When the operation is a wrapper, events carry the wrapped object, so the comparison uses
        // getRealObject.
        boolean isSameObject = operationData instanceof IWrapper ? elem == ((IWrapper) operationData)
                .getRealObject() : elem == operationData;

        // The disposed-button check stops events from updating widgets after the panel has gone.
        if (isSameObject && (this.extraParamsButton != null) && !this.extraParamsButton.isDisposed()) {

            if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST) {
                updateData();
            } else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
                // Removing the operation tears this panel down through dispose.
                dispose();
            }
        } else if ( !isSameObject && elem == this.linkedScreen && evt.getType() == IObjectEvent.Type.IOBJECT_SUBTYPE_CHANGE) {
            // the linked screen changed its subtype: drop the link
            
            elem.removeIObjectChangeListener(this);
            // The link is cleared in the model only; linkText keeps its text until a refresh.
            this.linkedScreen = null;
            
            PropertyDescriptor linkProp = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_2_PD);

            linkProp.setValue(operationData, null);
            
            
            PropertyDescriptor roomIdProp = (PropertyDescriptor) (MetaDataManager
                    .get("CP-RVLINK.$ROOM_ID"));
            roomIdProp.setValue(operationData, null);

            PropertyDescriptor linkIdProp = (PropertyDescriptor) (MetaDataManager
                    .get("CP-RVLINK.$LINK_ID"));
            linkIdProp.setValue(operationData, null);
            
            
        } 
        
    }

    /**
     * Searches depth first through obj's children; screens are matched by instance ID relative to
     * panel, and containers are searched recursively, so the first match in child order wins.
     */
    private String getLinkName(IPanel panel, IObject obj, byte room, int link){
        for (IObject child : obj.getChildren()) {
            if (child instanceof IScreen) {
                if (child.getInstanceID(panel) == link) {
                    String[] subPageNames = ((IScreen) child).getSubPageNames();
                    // The room id is 1-based. A room of 0 gives index -1, which fails the range
                    // check, so that screen is skipped and the search goes on.
                    int index = room - 1;
                    if(subPageNames !=null && index>=0 && index < subPageNames.length){
                        return subPageNames[index];
                    }
                }
            } else if (child instanceof IContainer) {
                String res = getLinkName(panel, child, room, link);
                if (res != null) {
                    return res;
                }
            }
        }

        // Null means no screen with a usable sub page was found; callers then show an empty field.
        return null;
    }
}
