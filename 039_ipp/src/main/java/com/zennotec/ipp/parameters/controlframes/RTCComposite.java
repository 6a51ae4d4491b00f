/*
 * Builds an expandable parameter panel for one operation, with a bold name label and an editable
 * name field on the left and a separator plus an advanced-settings button on the right. A typed
 * name is written back through the operation's name property descriptor when the field loses focus
 * or Enter is pressed, and an empty entry is undone. The panel listens to the operation and its
 * parent: repaint requests reload the name, name-change events copy the new name into the field,
 * and removal disposes the panel. The button opens a properties dialog built from the descriptor's
 * dialog subgroups, then reloads the name when it returns.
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

import java.util.List;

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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RTCComposite extends DefaultExpandComposite implements SelectionListener,FocusListener, KeyListener, IObjectListener{
    /**
     * Three-column holder for the left and right parts; non-null means the panel is still live,
     * and dispose sets it to null so a second dispose does nothing.
     */
    private Composite elementsComposite;
    
    /**
     * Its data slot holds the name PropertyDescriptor, which modifyTextField reads back to know
     * which property to write.
     */
    private CTextField nameText;
    
    /**
     * May be an IWrapper, in which case events are matched against the wrapped real object instead
     * of this reference.
     */
    private IOperation operationData;
    
    private Composite rightComposite;
    private Button extraParamsButton;
    
    /**
     * Supplies the dialog subgroups shown by the advanced-settings dialog.
     */
    private PropertyDescriptorGroup descriptor;
    
    /**
     * Listened to as well, but iObjectStateChanged only acts on events whose element is the
     * operation itself.
     */
    private IGenericContainer operationParent;
    
    public RTCComposite(Composite parent, IOperation _operation) {
        // The superclass must create expandComposite before initData fills it.
        super(parent);
        
        initData(_operation);
    }

    /**
     * Stores the operation, fetches its descriptors, builds the widgets and only then registers
     * listeners, so events arrive after nameText exists.
     */
    private void initData(IOperation _operation) {
        operationData = _operation;
        
        operationParent = _operation.getParent();
        
        if(_operation != null){
            descriptor = _operation.getPropertyDescriptors();
        }
        
        expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
        createComponents(expandComposite);
        
        operationData.addIObjectChangeListener(this);
        if(operationParent != null){
            operationParent.addIObjectChangeListener(this);
        }
    }
    
    /**
     * Fetches the name descriptor again, rebinds it to the field and shows its value, with null
     * shown as an empty string.
     */
    private void updateData() {
        PropertyDescriptor namePD = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_NAME_PD);
        
        nameText.setData(namePD);
        Object value = ControlUtils.getValue(namePD, operationData);
        nameText.setText(value == null ? "" : value.toString());        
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

    /**
     * Fixed 345 px wide area holding the name label (90 px hint) and the text field spanning the
     * other two of its three columns.
     */
    private void createLeftComposite(Composite parent) {
        Composite leftComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginLeft = 10;
        layout.marginHeight = 0;
        layout.numColumns = 3;
        leftComposite.setLayout(layout);
        leftComposite.setBackground(ColorHolder.parametersBackgroundColor);
        
        GridData gridData = new GridData(GridData.BEGINNING | GridData.FILL_VERTICAL);
        gridData.heightHint = 3;
        gridData.widthHint = 345;
        leftComposite.setLayoutData(gridData);
        
        Label nameLabel= new Label(leftComposite, SWT.RIGHT);
        GridData nameLayoutData = new GridData(GridData.FILL_HORIZONTAL);
        nameLabel.setText(Messages.getString("DimmingControlFrameComposite.Name")); //$NON-NLS-1$
        ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
        nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
        nameLayoutData.widthHint = 90;
        nameLabel.setLayoutData(nameLayoutData);
        
        // This composite is passed to the helper; focusLost and keyPressed act on Text sources,
        // and this is the only text field created here.
        nameText=ControlUtils.createText(leftComposite, this);
        
        GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
        nameData.horizontalSpan = 2;
        nameText.setLayoutData(nameData);
        
        PropertyDescriptor namePD = operationData.getPropertyDescriptor(IOperation.GeneralPDKeys.GENERAL_NAME_PD);
        // Binding the descriptor to the widget lets modifyTextField find the property from the
        // event source alone.
        nameText.setData(namePD);
        
        Object value = ControlUtils.getValue(namePD, operationData);
        nameText.setText(value == null ? "" : value.toString());
    }

    /**
     * Two columns: a vertical separator, then the button pushed to the bottom-right corner.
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
        GridData buttonData=new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
        extraParamsButton.setLayoutData(buttonData);
        extraParamsButton.setBackground(ColorHolder.parametersBackgroundColor);
        extraParamsButton.addSelectionListener(this);
    }
    
    public void widgetDefaultSelected(SelectionEvent e) {}

    public void widgetSelected(SelectionEvent event) {
        Object src=event.getSource();
        // Only the advanced-settings button registers this listener here, so other sources are
        // ignored.
        if(src.equals(extraParamsButton)){
            performExtraParamsAction();
        }
    }
    
    public void performExtraParamsAction()
    {
        RTCPropertiesDialog dialog = new RTCPropertiesDialog(
                parent.getShell(),descriptor.getDialogSubGroups(),operationData);
        dialog.open();
        
        // Runs after open returns, so the field shows any name the dialog changed.
        updateData();
    }
    
    public void focusGained(FocusEvent e) {}
    
    public void focusLost(FocusEvent e) {
        Object src = e.getSource();
        // Commits the typed name when the field loses focus; nothing is written if there is no
        // operation.
        if (src instanceof Text && operationData != null){
            modifyTextField((Text)src);
        }
    }

    public void keyPressed(KeyEvent e) {
        Object src = e.getSource();
        // Enter commits at once; every other key is left to the field.
        if (src instanceof Text && e.character == SWT.CR){
            modifyTextField((Text)src);
        }
    }
    
    private void modifyTextField(Text textField){
        String name=textField.getText();
        PropertyDescriptor pd=(PropertyDescriptor)textField.getData();

        // A non-empty name is written through the descriptor; an empty one is never written and
        // the field is reset to the current value, e.g. clearing "Kitchen" and tabbing away shows
        // "Kitchen" again.
        if(!"".equals(name))
            pd.setValue(operationData,name);
        else
        {
            Object current = pd.getCurrentValue(operationData);
            textField.setText(current == null ? "" : current.toString());
        }
    }

    public void keyReleased(KeyEvent e) {
    }
    
    public void iObjectStateChanged(IObjectEvent evt){
        IObject elem = evt.getElement();
        boolean isSameObject=false;
        // For a wrapped operation the event element is compared with the real object, since events
        // refer to that object, not the wrapper.
        if(operationData instanceof IWrapper)
            isSameObject = (elem == ((IWrapper) operationData).getRealObject());
        else
            isSameObject = (elem == operationData);
        
        // Events after the field is disposed are dropped so no widget call hits a disposed
        // control.
        if(isSameObject && nameText != null && !nameText.isDisposed())
        {
            if ( evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST ) {
                updateData();
                
            } else if ( evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE ) {
                // setText is skipped when the field already shows the new name.
                if ( !nameText.getText().equals(elem.getName()) ) {
                    nameText.setText(elem.getName());
                }
            } 
            else if(evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE)
            {
                dispose();
            } 
        }
    }

    @Override
    public void dispose(){
      
        // Moving focus off the name field fires its focusLost, which commits any pending text
        // before the listeners are removed.
        if(elementsComposite != null){
            //change the focus to non-text field
            if (!extraParamsButton.isDisposed() && nameText.isFocusControl()){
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
    
    /**
     * Same properties dialog, changing only the width of its shell.
     */
    private class RTCPropertiesDialog extends PropertiesDialog{

        public RTCPropertiesDialog(Shell parent,
                List<PropertyDescriptorGroup> dialogProps, IObject operationData) {
            super(parent, dialogProps, operationData);
        }
        
        @Override
        protected void resizeShell(){
            // Width is the smaller of 1900 px and the primary monitor's client-area width, falling
            // back to the whole display width when there is no primary monitor; height stays as it
            // is. Example: a 1366 px screen gives 1366, a 2560 px screen gives 1900.
            int initWidth = 1900;
            int screenWidth;
            Display display = shell.getDisplay();
            Monitor monitor= display.getPrimaryMonitor();
            if (monitor != null){
               screenWidth = monitor.getClientArea().width;
            } else {
               screenWidth = display.getBounds().width;
            }
            
            if (screenWidth < initWidth){
               initWidth = screenWidth;
            }
            shell.setSize(initWidth, shell.getBounds().height);
        }
    }

}
