/*
 * Builds an expandable parameter panel for one operation: an editable name field, a read-only link
 * field that shows the name of the screen whose instance ID is stored in the operation's second
 * text property, a browse button and an advanced-settings button. The name is committed on focus
 * loss or Enter, and an empty entry is undone. Browse opens a screen list for the operation's
 * parent panel and stores the chosen screen's instance ID; Delete in the link field clears it. A
 * stored ID is turned back into a name by checking the panel's welcome screen first, then
 * searching the panel's children depth-first. Repaint events reload both fields and removal
 * disposes the panel.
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
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.objects.screens.Room;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.ParamUtils;
import com.zennotec.ipp.parameters.common.ControlUtils;
import com.zennotec.ipp.parameters.common.PropertiesDialog;
import com.zennotec.ipp.parameters.dialogs.ListObjectsDialogImpl;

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
import org.eclipse.swt.widgets.Text;

public class RoomComposite extends DefaultExpandComposite  implements SelectionListener, KeyListener, FocusListener, IObjectListener{

    /**
     * Non-null while the panel is live; dispose sets it to null so a second dispose does nothing.
     */
    private Composite elementsComposite;
    
    private IOperation operationData;
    
    private Composite rightComposite;
    
    private Button extraParamsButton;
    
    private PropertyDescriptorGroup descriptor;
    
    /**
     * Opens the screen list that sets the link.
     */
    private Button browseLink;
    
    /**
     * Shows a screen name, while its data slot holds the descriptor that stores the screen's
     * instance ID.
     */
    private CTextField linkText; 
    
    private IGenericContainer operationParent;
    
    private CTextField nameText;
    
    /**
     * Help context id handed to the screen list dialog.
     */
    private String helpId;
    
    public RoomComposite(Composite parent, IOperation _operation) {
        super(parent);
        
        initData(_operation);
        // Set after the widgets are built; it is read only in browseLinkAction, which runs on a
        // later click.
        helpId = "modal_editPage";//$NON-NLS-1$
    }
    
    /**
     * Listeners are registered before the widgets exist; iObjectStateChanged ignores events until
     * extraParamsButton has been created.
     */
    private void initData(IOperation _operation) {
        operationData = _operation;
        operationParent = _operation.getParent();
        
        if(_operation != null){
            descriptor = _operation.getPropertyDescriptors();
            
            _operation.addIObjectChangeListener(this);
        }
        
        if(operationParent != null){
            operationParent.addIObjectChangeListener(this);
        }
        
        expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
        createComponents(expandComposite);
    }
    
    /**
     * Reads the name through the descriptor bound to nameText; for a Room the name is also pushed
     * to its GUI object, which needs the value to be a String or null.
     */
    private void updateData() {
        Object name = ControlUtils.getValue((PropertyDescriptor)nameText.getData(), operationData);
        if(operationData instanceof Room){
            Room room = (Room)operationData;
            room.getRoomGUI().setName((String)name);
        }
        
        nameText.setText(name == null ? "" : name.toString());
        
        PropertyDescriptor linkProp = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_2_PD);
        
        Object value = ControlUtils.getValue(linkProp, operationData);
        // The stored value is an instance ID, so it is turned back into a screen name before
        // display.
        linkText.setText(getScreenName(value == null ? null : value.toString()));
        
        operationData.addIObjectChangeListener(this);
        if(operationParent != null){
            operationParent.addIObjectChangeListener(this);
        }
    }
    
    /**
     * Returns "" when nothing is stored or the operation has no parent. Example: stored "12" with
     * a welcome screen whose ID in this panel is 12 returns the welcome screen's name without
     * searching the children.
     */
    private String getScreenName(String instance) {
        String name = "";
        if(instance == null || operationData.getParent() == null) {
            return name;
        }
        
        // Parses the stored text as an int; non-numeric text throws NumberFormatException.
        int instanceId = new Integer(instance.toString());
        IPanel parentPanel = ObjectUtil.getParentPanel(operationData);
        IScreen screen = parentPanel.getWelcomeScreen();
        if (instanceId == screen.getInstanceID(parentPanel)) {
            return screen.getName();
        }

        Vector<IObject> children = parentPanel.getChildren();
        screen = getContainerObjectsForType(children, parentPanel,
                instanceId);
        // No screen with that ID gives an empty name.
        name = screen == null ? "" : screen.getName();
        return name;
    }

    /**
     * Depth-first, pre-order search returning the first IScreen whose ID in this panel matches, or
     * null. A child that is both a screen and a container is checked as a screen first, then its
     * children are searched; null child lists are skipped.
     */
    private IScreen getContainerObjectsForType(Vector<IObject> children, IPanel parentPanel,
            int instanceId) {
        IScreen result = null;
        if (children != null) {
            for (IObject cntrChild : children) {
                if (cntrChild instanceof IScreen) {
                    if (instanceId == cntrChild.getInstanceID(parentPanel)){
                        return (IScreen) cntrChild;
                    }
                }
                if (cntrChild instanceof IContainer) {
                    result = getContainerObjectsForType(((IContainer)cntrChild).getChildren(), parentPanel, instanceId);
                    // Stops at the first match found in a subtree instead of going on to later
                    // siblings.
                    if(result != null) return result;
                }
            }
        }
        return result;
    }

    private void createComponents(Composite parent) {
        elementsComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginBottom = 6;
        // Zero spacing and margins except a 6 px bottom margin; the left and right composites fill
        // two of the three columns.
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
        // Four columns: the name row is label plus field spanning three, and the browse row is
        // label, link field and a button spanning two.
        layout.numColumns = 4;
        leftComposite.setLayout(layout);
        leftComposite.setBackground(ColorHolder.parametersBackgroundColor);
        
        GridData gridData = new GridData(GridData.BEGINNING | GridData.FILL_VERTICAL);
        gridData.heightHint = 3;
        gridData.widthHint = 345;
        leftComposite.setLayoutData(gridData);
        
        Label nameLabel= new Label(leftComposite, SWT.RIGHT);
        GridData nameLayoutData = new GridData(GridData.FILL_HORIZONTAL);
        nameLabel.setText(Messages.getString("SceneControlFrameComposite.Name")); //$NON-NLS-1$
        ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
        nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
        nameLayoutData.widthHint = 88;
        nameLabel.setLayoutData(nameLayoutData);
        
        nameText=ControlUtils.createText(leftComposite, this);
        
        GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
        nameData.horizontalSpan = 3;
        nameText.setLayoutData(nameData);
        
        PropertyDescriptor namePD = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_NAME_PD);
        nameText.setData(namePD);
        
        Object value = ControlUtils.getValue(namePD, operationData);
        nameText.setText(value == null ? "" : value.toString());
        
        // Adds the link row under the name row in the same grid.
        createBrowseGroup(leftComposite);
    }

    /**
     * Two columns: a vertical separator, then the advanced-settings button pushed to the
     * bottom-right corner.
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
        
        extraParamsButton = new Button(rightComposite,SWT.PUSH);
        extraParamsButton.setText(Messages.getString("ControlFrameParamComposite.AdvancedSettings")); //$NON-NLS-1$
        extraParamsButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        GridData buttonData = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
        extraParamsButton.setLayoutData(buttonData);
        extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
        extraParamsButton.addSelectionListener(this);
    }
    
    private void createBrowseGroup(Composite composite) {
        PropertyDescriptor value1TextProp = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_TEXT_2_PD);
        Label label = new Label(composite, SWT.RIGHT);
        // The label text comes from the descriptor's description key for this operation.
        label.setText(value1TextProp.getDescriptionKey(operationData));
        ControlUtils.setFontStyle(label, SWT.BOLD);
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.widthHint = 88;
        label.setLayoutData(gridData);
        label.setBackground(ColorHolder.parametersBackgroundColor);
        
        linkText = ControlUtils.createText(composite, this);
        linkText.setData(value1TextProp);
        // Read-only, so the link changes only through the browse button or the Delete key.
        linkText.setEditable(false);
        Object value = ControlUtils.getValue(value1TextProp, operationData);
        // Same ID-to-name conversion that updateData uses, so both show the same text.
        linkText.setText(getScreenName(value == null ? null : value.toString()));

        GridData value1Data = new GridData(GridData.FILL_HORIZONTAL);
        value1Data.widthHint = 130;
        linkText.setLayoutData(value1Data);
        
        browseLink = new Button(composite, SWT.PUSH);
        browseLink.setText(Messages.getString("ControlFrameParamComposite.BrowseScreen")); //$NON-NLS-1$
        browseLink.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        GridData layoutGridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_END);
        layoutGridData.heightHint = 20;
        layoutGridData.horizontalSpan = 2;
        browseLink.setLayoutData(layoutGridData);
        browseLink.addSelectionListener(this);
    }

    public void widgetDefaultSelected(SelectionEvent e) {}

    public void widgetSelected(SelectionEvent event) {
        Object src=event.getSource();
        // Both buttons share this listener, so the source decides which action runs.
        if(src.equals(extraParamsButton)){
            performExtraParamsAction();
        } else if (src.equals(browseLink)){
            browseLinkAction();
        }
    }
    
    public void focusGained(FocusEvent e) {}
    
    public void focusLost(FocusEvent e) {
        Object src = e.getSource();
        // Only the name field commits on focus loss; the read-only link field is ignored.
        if (src == nameText && operationData != null){
            modifyTextField((Text)src);
        }
    }
    
    public void keyPressed(KeyEvent e) {
        Object src = e.getSource();
        if (src instanceof Text){
            Text textField = (Text)src;
            
            // Enter commits the name; Delete in the link field clears the shown text and stores
            // null, which getScreenName later shows as "".
            if(e.character == SWT.CR && textField == nameText){
                modifyTextField((Text)src);
            }else if(e.keyCode == SWT.DEL && textField == linkText){
                textField.setText("");
                ((PropertyDescriptor)textField.getData()).setValue(operationData, null);
            }
        }
        
    }

    public void keyReleased(KeyEvent e) {}

    private void modifyTextField(Text textField){
        String name=textField.getText();
        PropertyDescriptor pd=(PropertyDescriptor)textField.getData();
        // A non-empty name is written; an empty one is never written and the field is reset to the
        // current value, or to "" when that is null.
        if(!"".equals(name))
            pd.setValue(operationData,name);
        else
            textField.setText(pd.getCurrentValue(operationData) != null ? pd.getCurrentValue(operationData).toString() : "");
    }
    
    public void performExtraParamsAction(){
        // Uses the plain PropertiesDialog with the descriptor's dialog subgroups, then reloads
        // both fields after open returns.
        PropertiesDialog dialog = new PropertiesDialog(parent.getShell(),descriptor.getDialogSubGroups(),operationData);
        dialog.open();
        
        updateData();
    }
    
    protected void browseLinkAction(){
        IPanel parentPanel = ObjectUtil.getParentPanel(operationData);
        
        // Lists objects of the ParamUtils.SCREENS kind under the operation's parent panel.
        ListObjectsDialogImpl dialog = new ListObjectsDialogImpl(parent.getShell(),
                Messages.getString( "ControlFrameParamComposite.BrowseScreen"), false, parentPanel, ParamUtils.SCREENS, false, helpId);
        dialog.open();
        IObject selectedObj;
        selectedObj = dialog.getSelectedElement();
        // A null selection leaves the link unchanged.
        if ( selectedObj != null ) {
            linkText.setText(selectedObj.getName());
            
            (( PropertyDescriptor )linkText.getData()).setValue(operationData,selectedObj.getInstanceID(parentPanel));
        }
    }
    
    public void iObjectStateChanged(IObjectEvent evt){
        IObject elem = evt.getElement();
        
        //handle the same object case
        if (elem == operationData && extraParamsButton != null && !extraParamsButton.isDisposed()){
            // Only repaint and removal events act here; every other type, name changes included,
            // is ignored.
            if ( evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST ) {
                updateData();
                
            } else if(evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
                dispose();
            } 
        }
    }
    
    @Override
    public void dispose(){
      
        // Skipped once elementsComposite is null, so listeners are removed and widgets disposed
        // only once.
        if(elementsComposite != null){
            //change the focus to non-text field
            if (!extraParamsButton.isDisposed() && linkText.isFocusControl()){
               extraParamsButton.setFocus();
            }
            
            operationData.removeIObjectChangeListener(this);
            if(operationParent != null){
                operationParent.removeIObjectChangeListener(this);
            }
            
            elementsComposite.dispose();
            elementsComposite = null;
        }    
    }
    
}
