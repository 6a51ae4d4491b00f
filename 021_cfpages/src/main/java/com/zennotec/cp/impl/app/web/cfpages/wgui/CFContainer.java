/*
 * Builds the wgui page for a list of CFProperty objects. An outer container has one 77-pixel row
 * per property, and a form holds reset and submit buttons. Each property gets a cell containing a
 * headline label and a combo box of user levels. Every component, options included, takes its id
 * from one counter that follows the outer container's 20100. On submit, each combo's session value
 * is handed to its property through a name-keyed table, and the page is told to reload. destroy
 * releases every component kept in the list.
 */
package com.zennotec.cp.impl.app.web.cfpages.wgui;

import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.impl.app.web.cfpages.Activator;
import com.zennotec.cp.impl.app.web.cfpages.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.wgui.ContainerModel;
import org.welnetra.services.wgui.Dimension;
import org.welnetra.services.wgui.Measure;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WContainer;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WOption;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.FormActionListener;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.lw.LWForm;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * The container that is registered in the WebContainer and is seen in the web page.
 * It also represents a store for all the cf specific wgui components.
 * 
 */
public class CFContainer implements FormActionListener {	
  //starting index for the widgets
  public static final int START_COMPONENT_INDEX = 20100;
  
  // wgui components
  private Vector components = new Vector(50);
  /**
   * Each component created later takes the next value. For example, reset gets 20101, submit
   * 20102, the form 20103 and the first cell 20104, so creation order fixes every id.
   */
  private int id = START_COMPONENT_INDEX + 1; 
  private LWForm form;
  private String instanceId;
  
  //hashtable with the cf pages
  private Hashtable cfPropertiesTable;
  
  /**
   * Creates the GUI representation of the cf pages manager.
   */
  public CFContainer(Vector cfProperties, String instanceId) { 
    this.instanceId = instanceId;
    
    cfPropertiesTable = new Hashtable();
    
    // All rows share one 77-pixel measure. An empty property list gives a container with no rows.
    Measure rowMeasure = new Measure(77, Measure.PIXEL);
    Measure colMeasure = new Measure();
    
    Measure [] rows = new Measure[cfProperties.size()];
    for (int i = 0; i < cfProperties.size(); i++){
      rows[i] = rowMeasure;
    }
    Measure [] cols = new Measure[] {colMeasure};
    
    ContainerModel containerModel = new ContainerModel(
        new Dimension( 
           new Measure(), 
           new Measure()
        ), 
        new Dimension( 
            new Measure(), 
            new Measure()
        ),
        rows,
        cols
     ); 
     
     // Uses the fixed start index, one below the counter's first value.
     WContainer container = new WContainer(START_COMPONENT_INDEX, instanceId, containerModel);
     container.setChannelSupport(false);
     container.setCssClass("CFContainer");
     components.addElement(container);
     
     LWButton resetButton = new LWButton(id++, instanceId);
     resetButton.setText("Reset");
     // The scripts address the form by the name myform, so they depend on the setName call below.
     resetButton.setOnmouseclick("top.w.main.content.document.myform.reset();");
     resetButton.setTabindex("100");
     components.addElement(resetButton);
     
     LWButton submitButton = new LWButton(id++, instanceId);
     submitButton.setText("Submit");
     submitButton.setOnmouseclick("top.w.main.content.document.myform.submit();");
     submitButton.setTabindex("0");
     components.addElement(submitButton);
     
     
     // The form must exist before the cells are built, because createCellContainer adds each combo
     // to it.
     form = new LWForm(id++, instanceId);
     form.setTarget("submitFrame");
     form.setName("myform");
     
     form.addInput(resetButton);
     form.addInput(submitButton);
     // Registers this object so that formSubmitted runs when the form is posted.
     form.addFormActionListener(this);
     components.addElement(form);
     
     CFProperty cfProperty = null;
     for (int i = 0; i < cfProperties.size(); i++){
       cfProperty = (CFProperty)cfProperties.elementAt(i);
       
       WContainer cellContainer = createCellContainer(cfProperty, instanceId);
       
       cellContainer.setChannelSupport(false);
       cellContainer.setCssClass("userLevelContainer");
       
       // Property i goes into row i of the single column.
       container.addComponent(cellContainer, i, 0);
       
       components.addElement(cellContainer);
     }
  }
  
  /*
   * Creates the gui components for a specific cf property
   */
  private WContainer createCellContainer(CFProperty cfProperty, String instanceId){
    try {
      Measure rowMeasure = new Measure(50, Measure.PERCENT);
      Measure colMeasure = new Measure(100, Measure.PERCENT);
      Measure [] cols = new Measure[] { colMeasure, colMeasure };
      Measure [] rows = new Measure[] {  rowMeasure };
      
      ContainerModel cellContainerModel = new ContainerModel(
          new Dimension(
             new Measure(), 
             new Measure()
          ), 
          new Dimension(
              new Measure(), 
              new Measure()
          ),
          rows,
          cols
      );
      // With two columns each sized at 100 percent, overflow is hidden.
      cellContainerModel.setOverflow("hidden");
      
      WContainer cellContainer = new WContainer(id++, instanceId, cellContainerModel);
      
      //create the headline
      WLabel headline = new WLabel(id++, instanceId);
      headline.setCssClass("userLevelHeadline");
      cfProperty.setUserLevelHeadline(headline);
      headline.setChannelSupport(false);
      
      WComboBox combo = new WComboBox(id++, instanceId);
      // The combo's name is the key that formSubmitted uses to find the property. A duplicate
      // property name replaces the earlier table entry.
      combo.setName(cfProperty.getName());
      combo.setChannelSupport(false);
      combo.setCssClass("userLevel");   

      String[][] userLevels = Activator.getUserLevels();
      // Labels become option texts and level numbers become values. The id++ in the argument uses
      // up one id before the options take theirs, so in the first cell the options start at 20108.
      createComboboxItemsKeys(combo, "pin", id++, instanceId, userLevels[1], userLevels[0]);  
     
      
      cfProperty.updateUserLevelValue(combo);
      
      combo.setAutoUpdate(false);
      cfPropertiesTable.put(cfProperty.getName(), cfProperty);
      
      cellContainer.addComponent(headline, 0, 0);
      cellContainer.addComponent(combo, 0, 1);
      
      // Joining the form's inputs is what makes the combo visible to formSubmitted.
      form.addInput(combo);
      
      components.addElement(combo);
      components.addElement(headline);
      components.addElement(cellContainer);
     
      return cellContainer;
    } 
    catch (Exception e) {
      // On any failure the trace is printed and null is returned.
      e.printStackTrace();
    }
    return null;
  }
  
  /*
   * (non-Javadoc)
   * @see org.welnetra.services.wgui.event.FormActionListener#formSubmitted(
   * org.welnetra.services.wgui.event.ActionEvent)
   */
  public void formSubmitted(ActionEvent event) {
    // Events from a session that fails validation are ignored.
    if (!SessionHandler.isValidSession(event)) {
      return;
    }
    
    WInput input = null;
    String value = null;
    
    try {
      WResource[] inputs = form.getInputs();
      for (int i = 0; i < inputs.length; i++) {
        // Only combo boxes carry values; the two buttons are skipped.
        if (inputs[i] instanceof WComboBox) {
          input = (WComboBox)inputs[i];
          
          // Reads the value that the submitting session chose, using the session id from the
          // event.
          value = input.getValue(((WebEvent)event).getSessionId()).toString();
          //clean the session values
          input.removeValueSessionValues();
          // After the per-session values are dropped, the submitted value becomes the combo's own
          // value.
          input.setValue(value);
          
          String cfPropertyName = input.getName();

          CFProperty cfProperty = 
              (CFProperty)cfPropertiesTable.get(cfPropertyName);
          
          cfProperty.setUserLevel(value);            
        }
      }
    } 
    catch (Exception e) {
      // A failure stops the loop and skips the reload, but properties handled earlier in the loop
      // keep their new levels.
      Logger.error("Failed to get component [" + input + "] userlavel value [" + value + "]!", e);
      return;
    }
    // Sent only after every combo has been applied.
    SessionHandler.sendToChannel("<script>top.main.content.location.reload();</script>");
  }  

  /*
   * (non-Javadoc)
   * @see org.welnetra.services.wgui.event.FormActionListener#formReset(
   * org.welnetra.services.wgui.event.ActionEvent)
   */
  public void formReset(ActionEvent event) {
  } 

  /*
   * (non-Javadoc)
   * @see org.welnetra.services.wgui.event.FormActionListener#getEventFilter()
   */
  public int getEventFilter() {
    return 0;
  }  
  
  /*
   * Releases all the wgui components of this container
   */
  protected void destroy() {
    if (Logger.isDebugOn()) System.out.println("Destroy container");
    // Releases every component in the order it was added.
    Enumeration comps = components.elements();
    while (comps.hasMoreElements()) {
      ((WComponent)comps.nextElement()).release();
    }    
    form = null;
    cfPropertiesTable = null;
  }  
  
  /*
   * Creates the drop-down items in the combo box
   */
  protected void createComboboxItemsKeys(WComboBox combo, String resType, int startComponentIndex, String webInstanceId, String[] choices, String[] values) throws ValidationException {
    // Choices and values are parallel arrays; each option's id comes from the counter field.
    for (int i = 0; i < values.length; i++) {
      WOption option = new WOption(id++, webInstanceId);
      option.setResourceType(resType);
      option.setText(choices[i]);
      option.setValue(values[i]);
      combo.addOption(option);
    }    
  }  
}
