/*
 * Builds a web form laid out as a grid, with one cell per configured application holding a
 * headline and a user-level combo box, and writes the chosen levels back to each application's
 * configuration on submit. The constructor creates the outer container, the reset and submit
 * buttons and the form, then calls createCellContainer for each CFProperties entry. That method
 * registers each combo with the form and maps its component id to its application, and
 * formSubmitted uses that map. All components and options take ids from one shared counter and are
 * recorded in components so destroy can release them.
 */
package com.zennotec.cp.impl.app.web.cf.wgui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.impl.app.web.cf.Activator;
import com.zennotec.cp.impl.app.web.cf.Logger;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.wgui.ContainerModel;
import org.welnetra.services.wgui.Dimension;
import org.welnetra.services.wgui.Measure;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WContainer;
import org.welnetra.services.wgui.WForm;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WOption;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WSelect;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.FormActionListener;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.lw.LWForm;
import org.welnetra.services.wgui.validator.ValidationException;

public class CFContainer implements FormActionListener {
    /**
     * Id of the outer container; every other component takes ids starting one above it, at 10101.
     */
    public static final int START_COMPONENT_INDEX=10100;
    

    /**
     * Every component created here, outer container first, so destroy can release each of them.
     */
    private Vector components = new Vector(50);
    /**
     * Next free component id, advanced by each new component and option: reset button 10101,
     * submit button 10102, form 10103, then the cells and their options.
     */
    private int id=START_COMPONENT_INDEX+1;
    private LWForm form;
    /**
     * Maps a combo's component id (as Integer) to the KApplication whose USER_LEVEL it edits;
     * formSubmitted reads it.
     */
    private Hashtable componentId_AppConfig_Map;
    private String instanceId;
    
    
    /**
     * Rows are always four of 82 pixels in a fixed 665 by 410 pixel area; columnFlag true gives
     * three 25 percent columns, false gives four. Cells are placed with cellY as the row and cellX
     * as the column, matching createCellContainer, where the combo goes in row 1 of a two-row,
     * one-column grid.
     */
    public CFContainer(CFProperties[] cfPropsArr, String instanceId, boolean columnFlag) {
        this.instanceId=instanceId;

        Measure rowMeasure=new Measure(82, Measure.PIXEL);
        Measure colMeasure=new Measure(25, Measure.PERCENT);
        Measure[] cols;
        
        if(columnFlag) {
            cols=new Measure[]{colMeasure,colMeasure,colMeasure};
        } else {
            cols=new Measure[]{colMeasure,colMeasure,colMeasure,colMeasure};
        }
        
        Measure[]   rows=new Measure[]{rowMeasure,rowMeasure,rowMeasure,rowMeasure};
        
        ContainerModel model=new ContainerModel(new Dimension(new Measure(), new Measure()),
                                                new Dimension(new Measure(665, Measure.PIXEL), new Measure(410, Measure.PIXEL)),
                                                rows,
                                                cols);
        
        WContainer container = new WContainer(START_COMPONENT_INDEX,instanceId,model);
        container.setChannelSupport(false);
        container.setCssClass("CFContainer");
        components.addElement(container);
        
        LWButton resetButton = new LWButton(id++,instanceId);
        resetButton.setText("Reset");
        resetButton.setTabindex("100");
        // The script targets the client-side form by the name "myform", so it depends on the form
        // name set below.
        resetButton.setOnmouseclick("top.w.main.content.document.myform.reset();");
        components.addElement(resetButton);
        
        LWButton submitButton = new LWButton(id++,instanceId);
        submitButton.setText("Submit");
        submitButton.setOnmouseclick("top.w.main.content.document.myform.submit();");
        submitButton.setTabindex("0");
        components.addElement(submitButton);
        
        // The form posts into the frame named submitFrame, and its name must stay "myform" for the
        // button scripts to find it.
        form = new LWForm(id++,instanceId);
        form.setTarget("submitFrame");
        form.setName("myform");
        form.addInput(resetButton);
        form.addInput(submitButton);
        
        // Registering this object makes the form call formSubmitted and formReset here.
        form.addFormActionListener(this);
        components.addElement(form);
        
        componentId_AppConfig_Map = new Hashtable(cfPropsArr.length+5);
        
        for(int i=0; i<
        cfPropsArr.length;i++) {
            WContainer cellContainer = createCellContainer(cfPropsArr[i],instanceId);
            cellContainer.setChannelSupport(false);
            cellContainer.setCssClass("userLevelContainer");
            container.addComponent(cellContainer,cfPropsArr[i].cellY,cfPropsArr[i].cellX);
        }
    }

    
    
    
    /**
     * Builds a one-column cell with the headline in row 0 and the combo in row 1, and registers
     * the combo with the form and the id map. Ids are drawn in order: for example, cell 10104,
     * headline 10105 and combo 10106. The combo's name is then the next free id, "10107". The call
     * below passes 10107, and the options start at 10108.
     */
    private WContainer createCellContainer(CFProperties cfProps, String instanceId) {
        try {
            
            Measure rowMeasure=new Measure(50, Measure.PERCENT);
             Measure colMeasure=new Measure(100, Measure.PERCENT);
            
            Measure[] cols=new Measure[]{colMeasure};
            Measure[] rows=new Measure[]{rowMeasure,rowMeasure};
            
            ContainerModel cellContainerModel=new ContainerModel(new Dimension(new Measure(), new Measure()),
                                                                 new Dimension(new Measure(), new Measure()),
                                                                 rows,
                                                                 cols);
            
            // Content larger than the cell is clipped rather than expanding the 82 pixel row.
            cellContainerModel.setOverflow("hidden");

            
            WContainer cellContainer = new WContainer(id++,instanceId, cellContainerModel);

            WLabel headline=new WLabel(id++,instanceId);
            headline.setResourceType(cfProps.cfType);
            headline.setText(cfProps.headLine);
            headline.setChannelSupport(false);
            headline.setCssClass("userLevelHeadline");
            
            WComboBox combo=new WComboBox(id++,instanceId);
            combo.setName(String.valueOf(id));
            combo.setChannelSupport(false);
            combo.setCssClass("userLevel");
            
          
            String[][] userLevels = Activator.getUserLevels();
            
            // userLevels[1] holds the labels, userLevels[0] the values
            createComboboxItemsKeys(combo, "pin", id++,instanceId,userLevels[1],userLevels[0]);
            
            // Preselects the application's current level, given as a string such as "0".
            combo.setValue(cfProps.userLevel);
            combo.setAutoUpdate(false);
            componentId_AppConfig_Map.put(new Integer(combo.getComponentId()),cfProps.application);
            
            cellContainer.addComponent(headline, 0, 0);
            cellContainer.addComponent(combo, 1, 0);
            
            // Adding the combo to the form is what makes formSubmitted find it among the form
            // inputs.
            form.addInput(combo);
            
            components.addElement(combo);
            components.addElement(headline);
            components.addElement(cellContainer);

            return cellContainer;
            
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }




    /**
     * Ignores events from invalid sessions. It handles each combo input in form order and skips
     * the buttons. It reads the value for the event's session, clears the per-session cache,
     * stores the value as the component's own value, and writes it as a Byte USER_LEVEL on the
     * mapped application. A value outside -128..127 or not numeric throws, which is logged, and
     * the method returns without the reload. Combos handled before the failure keep their saved
     * levels.
     */
    public void formSubmitted(ActionEvent event) {
        if(!SessionHandler.isValidSession(event)) {
            return;
        }
        
        WInput input = null;
        String value = null;
        try {
            WResource[] inputs = form.getInputs();
            for(int i=0; i<inputs.length;i++) {
                if(inputs[i] instanceof WComboBox) {
                    input = (WComboBox)inputs[i];
                    value = input.getValue(((WebEvent)event).getSessionId()).toString();
    
    // CLEAR INPUT SESSION VALUES CACHE        
                    input.removeValueSessionValues();
                    
                    input.setValue(value);
                    
                    // Looks up the application by the combo's component id, the key put in
                    // createCellContainer.
                    KApplication application = (KApplication)componentId_AppConfig_Map.get(new Integer(input.getComponentId())); 
                    ((DefaultCPConfigurable)application).setProperty(new String[]{application.getName()},"USER_LEVEL",new Byte(value));
                }
            }
        } catch(Exception e) {
            Logger.error("Failed to get component ["+input+"] userlavel value ["+value+"]!", e);
            return;
        }
        
        // Reached only when every combo was saved; tells the client to reload the main content
        // frame.
        SessionHandler.sendToChannel("<script>top.main.content.location.reload();</script>");
    }




    /**
     * No server-side work; the reset button resets the form in the browser by script.
     */
    public void formReset(ActionEvent event) {
    }




    public int getEventFilter() {
        return 0;
    }








    /**
     * Releases every recorded component and then drops the form and the id map. ContainerManager
     * calls it before replacing or removing this container.
     */
    protected void destroy() {
        Enumeration comps = components.elements();
        while(comps.hasMoreElements()) {
            ((WComponent)comps.nextElement()).release();
        }
        
        form = null;
        componentId_AppConfig_Map = null;
        
    }

    

    /**
     * Adds one option per entry of values, with labels[i] as its text and values[i] as its value.
     * labels must be at least as long as values. Option ids come from the shared id counter.
     */
    protected void createComboboxItemsKeys(WComboBox combo, String resType,int startComponentIndex, String webInstanceId, String[] labels, String[] values) throws ValidationException {
        WOption option;
        for(int i=0;i<values.length;i++) {
            option = new WOption(id++, webInstanceId);
            option.setResourceType(resType);
            option.setText(labels[i]);
            option.setValue(values[i]);
            combo.addOption(option);
        }
    }
    

}
