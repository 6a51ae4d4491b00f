/*
 * Builds and runs a settings page for voice messages: an editable list of recipient names, plus
 * default volume, microphone level and a user level choice. Recipient names live in an in-memory
 * Vector while the page is in use. initRecipientList fills that Vector from the $RECIPIENT_COUNT
 * and $RECIPIENTi_NAME config values. The add and remove buttons and the combo box edit the Vector
 * and rebuild the combo box options, whose values are Vector indexes. handleSubmit writes the
 * Vector back to the config node, using the count loaded earlier to clear stale entries. Each UI
 * change is followed by WebAppActivator.notifyChannel().
 */
package com.zennotec.cp.impl.app.web.voicemsg;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Vector;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WCommand;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WOption;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WSelect;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * Voice message CP web application
 */
public class VoiceMessageCPWebApplication extends BaseWebApplication implements ActionListener {

  private static final String DEFAULT_VOL = "DEFAULT_VOL";
  private static final String USER_LEVEL = "USER_LEVEL";
  private static final String MIC_LEVEL = "MIC_LEVEL";

  private WComboBox recipientListComboBox;
  private WTextField recipientTextField;
  private WTextField defaultVolumeTextField;
  private WTextField micLevelTextField;
  private LWButton addRecipientButton;
  private LWButton removeRecipientButton;

  /**
   * Recipient names, where each position matches the option value of the same index in
   * recipientListComboBox; a null entry means the name comes from the config and localized
   * defaults, and "" means a newly added blank recipient.
   */
  private Vector recipientList = null;
  /**
   * Count read by the last initRecipientList; setRecipientList deletes that many name keys before
   * writing, so names beyond a shortened list do not survive.
   */
  private byte oldRecipientCount = 0;
  private String webInstanceId = null;


  /**
   * Component ids are startIndex plus 1 to 7 here, plus 9 for the user level options, and
   * startIndex+100+n for the recipient options, so these offsets must not collide.
   */
  public void initComponents(String appType, String webInstanceId) {

    this.webInstanceId = webInstanceId;
    
    try {

      // recipient list
      recipientListComboBox = new WComboBox(startIndex+1, webInstanceId);
      
      WebProperty recipientListWeb = 
          initTextComponent("RECIPIENT_LIST","",recipientListComboBox);
      recipientListComboBox.setAutoUpdate(true);
      // The list and name field are not real properties; recipient names reach the config only
      // through recipientList and setRecipientList.
      recipientListWeb.setRealProperty(false);


      // add recipient button
      addRecipientButton = new LWButton(startIndex+2, instanceId + "");
      addRecipientButton.setResourceType(resourceType); 
      addRecipientButton.setText("$add_button_label");
      addRecipientButton.addActionListener(this);

      // remove recipient button
      removeRecipientButton = new LWButton(startIndex+3, instanceId + "");
      removeRecipientButton.setResourceType(resourceType); 
      removeRecipientButton.setText("$remove_button_label");
      removeRecipientButton.addActionListener(this);

      // recipient text field
      recipientTextField = new WTextField(startIndex+4, webInstanceId);
      recipientTextField.setAutoUpdate(true);
      WebProperty recipientTextWeb = 
          initComponent("RECIPIENT", "", recipientTextField);
      recipientTextWeb.setRealProperty(false);

      
      // default volume txt fld
      defaultVolumeTextField = new WTextField(startIndex+5, webInstanceId);
      defaultVolumeTextField.setTooltip("[0..100]%");
      // Volume and microphone level both default to 50 and are limited to the 0 to 100 range given
      // in their tooltips.
      initIntegerComponent(DEFAULT_VOL, new Byte((byte)50), 0, 100, defaultVolumeTextField);
      
      // mic level sensitivity text fld
      micLevelTextField = new WTextField(startIndex+6, webInstanceId);
      micLevelTextField.setTooltip("[0..100]%");
      initIntegerComponent(MIC_LEVEL, new Byte((byte)50), 0, 100, micLevelTextField);

      // User level
      userLevelComboBox = new WComboBox(startIndex+7, webInstanceId);
      
      initUserLevelComboBox(userLevelComboBox, startIndex+9);
      
      WebAppActivator.notifyChannel();
      
    } catch (ValidationException vex) {

      Logger.error("Error in initComponents!", vex);
    }
  }
  
  
  /**
   * Rebuilds the recipient list from the config, dropping any unsubmitted edits held in
   * recipientList.
   */
  protected void updateDependentComponents() {

    initRecipientList();
  }
  
  
  /**
   * Only the recipient list is written here; the other fields are left to the base class.
   */
  protected void handleSubmit(ConfigNode rootNode) {

    // Update recipient list
    setRecipientList(rootNode);
  }

  
  public void actionPerformed(ActionEvent e) {
    
    // Events from an invalid session are dropped before the base class sees them.
    if (!SessionHandler.isValidSession(e)) {
      
      if (Logger.isDebugOn()) System.out.println("Event from invalid session. Skip.");
      return;
    }
    
    super.actionPerformed(e);
    
    WComponent cmp = ((WebEvent)e).getWComponent();
    String sessionId = ((WebEvent)e).getSessionId();

    try {
      
      // The remove branch takes the selected index from the combo box form value for this session,
      // which is a position in recipientList.
      if (cmp == addRecipientButton) { // Add recipient
        
        // Add new recipient and select it
        addRecipient();
        
      } else if (cmp == removeRecipientButton) { // Remove selected recipient
        
        // Get selected recipient index
        int selectedIndex = 
            Integer.parseInt(getFormValue(recipientListComboBox, sessionId));
        
        // Last recipient index
        int lastIndex = recipientList.size() - 1;

        
        // Remove recipient at selected index
        removeRecipient(selectedIndex);
      } 
      
    } catch (Exception ex) {
      
      // A bad index or a non-numeric form value is only printed, and the channel is still notified
      // below.
      ex.printStackTrace();
    }
    
    WebAppActivator.notifyChannel();
  }
  
  /**
   * Keeps recipientList in step with the UI: a combo box change shows another recipient, and a
   * text field change renames the one currently selected.
   */
  public void stateChanged(ChangeEvent e) {
    
    if (!SessionHandler.isValidSession(e)) {
      
      if (Logger.isDebugOn()) System.out.println("Event from invalid session. Skip.");
      return;
    }
    
    super.stateChanged(e);
    
    WComponent cmp = ((WebEvent)e).getWComponent();
    String sessionId = ((WebEvent)e).getSessionId();
    String value = e.getValue();

    if (cmp == recipientListComboBox) { // Recipient list changed
      
      // Set selected recipient
      int selectedIndex = Integer.parseInt(value);
      selectRecipient(selectedIndex);
      
    } else if (cmp == recipientTextField) { // Recipient name changed
      
      // Update selected recipient name from recipient text field
      int selectedIndex = Integer.parseInt(getFormValue(recipientListComboBox, sessionId));
      // Example: with [A, B] and option 1 selected, typing C leaves [A, C]; nothing reaches the
      // config until submit.
      recipientList.setElementAt(value, selectedIndex);
    }
    
    WebAppActivator.notifyChannel();
  }
  
  /**
   * Releases the two buttons, which initComponents created directly rather than through an init
   * helper.
   */
  protected void releaseComponents() {

    super.releaseComponents();

    removeRecipientButton.release();
    addRecipientButton.release();
  }
  
  
  private void initRecipientList() {

    // Clear recipient list combo box
    releaseComboBoxOptions(recipientListComboBox);
    
    // Reset recipient list
    recipientList = new Vector();
    
    // Recipient count
    byte count = getConfigByteValue("$RECIPIENT_COUNT", (byte)0);
  
    // Remember recipient count
    oldRecipientCount = count;
    
    // With no recipients, the name field and remove button are disabled; otherwise the first
    // recipient is shown.
    if (count > 0) {
      
      enableList();
      
      for (int i = 0; i < count; i++) {
        
        // A missing name is stored as null, which selectRecipient resolves through the config and
        // the localized default.
        String recipient = getConfigStringValue("$RECIPIENT" + i + "_NAME",null);
        recipientList.addElement(recipient);
        
        // Add recipient option
        addRecipientOption(i);
      }
      
      // Select first recipient
      selectRecipient(0);
      
    } else {
      
      disableList();
    }
  }
  
  
  private void addRecipient() {

    int size = recipientList.size();
    
    // The first recipient re-enables the name field and remove button that disableList turned off.
    if (size == 0) enableList();
    
    // Set new recipient index
    int nextIndex = size;
    
    // Add recipient option to the combo box
    addRecipientOption(nextIndex);

    // New recipient starts with a blank name
    String recipient = "";
    
    // Add recipient name in recipient list
    recipientList.addElement(recipient);
    
    // Select the new (last) recipient
    selectRecipient(nextIndex);
  }
  
  
  /**
   * Options are rebuilt for indexes 0 to size-1 so that option values stay equal to Vector
   * positions. Example: [A, B, C] with index 1 removed gives [A, C], options 0 and 1, and option 0
   * selected.
   */
  private void removeRecipient(int index) {

    // Remove recipient from recipient list
    recipientList.removeElementAt(index);
    
    // Clean combo box
    releaseComboBoxOptions(recipientListComboBox);
    
    // Recipient list size
    int size = recipientList.size();
    
    if (size == 0) {
      
      disableList();
      
    } else {
      
      // Reload combo box
      for (int i = 0; i < size; i++) {
        
        String recipient = (String) recipientList.elementAt(i);
        addRecipientOption(i);
      }
      
      // Select first recipient
      selectRecipient(0);
    }
  }
  
  
  /**
   * The option label is the $recipient_list_item resource with the index as its argument, and its
   * value is the index as a string, which the event handlers parse back with Integer.parseInt.
   */
  private void addRecipientOption(int index) {

    // Add new recipient option
    WOption option = new WOption(startIndex+100+index, webInstanceId);
    recipientListComboBox.addOption(option);
    
    WebAppActivator.notifyChannel();

    // recipient option
    option.setCssClass("option");
    option.setResourceType(resourceType); 
    option.setText("$recipient_list_item");
    option.setArgs(new String[]{index + ""});

    try {

      option.setValue(index + "");
      
    } catch (Exception e) {

      e.printStackTrace();
    }
    
    WebAppActivator.notifyChannel();
  }
  
  
  /**
   * Example: 3 names loaded and one removed gives deletes of $RECIPIENT0_NAME to $RECIPIENT2_NAME,
   * then a count of 2 and names 0 and 1. Blank names get no key, though the count still includes
   * them.
   */
  private void setRecipientList(ConfigNode rootNode) {

    int count = recipientList.size();

    // Delete old recipient list
    for (int i = 0; i < oldRecipientCount; i++) {

      rootNode.remove("$RECIPIENT" + i + "_NAME");
    }
    
    if (count == 0) {
      
      rootNode.remove("$RECIPIENT_COUNT");
      
    } else {
      
      // The (byte) cast keeps only the low eight bits, so a count of 128 would be stored as -128.
      rootNode.setProperty("$RECIPIENT_COUNT", new Byte((byte)count));

      for (int i = 0; i < count; i++) {
        
        // Recipient name
        String recipient = (String) recipientList.elementAt(i);
        
        // Set recipient name
        if (recipient != null && !recipient.equals("")) {
          
          rootNode.setProperty("$RECIPIENT" + i + "_NAME", recipient);
        }
      }
    }
  }
  
  
  /**
   * The session values are cleared before each setValue so that the value set here is the one
   * applied; the index must be valid for recipientList or elementAt throws.
   */
  private void selectRecipient(int index) {

    // Remove combo box session values
    recipientListComboBox.removeValueSessionValues();
    
    try {
      
      // Set selected recipient index in recipient list combo box
      recipientListComboBox.setValue(index + "");
      
    } catch (ValidationException vex) {
    }
    
    // Remove recipient text field session values
    recipientTextField.removeValueSessionValues();

    // Get recipient name from recipient list and add it to the text field
    String recipient = (String) recipientList.elementAt(index);
    
    if (Logger.isDebugOn()) System.out.println("Select recipient[" + index + "]='" + recipient + "'");

    // A null entry takes its text from the stored config value, falling back to the
    // RECIPIENT_LIST_n resource, then "Default", then the literal text.
    if (recipient == null) {
      
      // Get recipient name from config
      String property = "$RECIPIENT" + index + "_NAME";
      String value = getConfigStringValue(null, property, null);
      
      // Recipient name resource key
      String resourceKey = "RECIPIENT_LIST_" + index;
      String defaultResouceKey = "Default";
      String defaultText = "<Recipient" + index + ">";

      // Init recipient text field
      initComponentLocaleValue(recipientTextField, property, value, "CP-VOICEMSG", resourceKey, defaultResouceKey, defaultText);
      
    } else if (recipient.equals("")) {
      
      // Blank recipient
      String property = "$RECIPIENT" + index + "_NAME";
      // A blank new recipient passes no stored value, so the field shows the localized default
      // text such as <Recipient2> for index 2.
      String value = null;
      
      // Recipient name resource key
      String resourceKey = "RECIPIENT_LIST_" + index;
      String defaultResouceKey = "Default";
      String defaultText = "<Recipient" + index + ">";

      // Init recipient text field
      initComponentLocaleValue(recipientTextField, property, value, "CP-VOICEMSG", resourceKey, defaultResouceKey, defaultText);
      
    } else {

      try {
        
        // A named recipient is shown as typed; a validation failure is ignored and the field keeps
        // its previous value.
        recipientTextField.setValue(recipient);
        
      } catch (ValidationException vex) {
      }
    }
  }
  
  
  private void enableList() {

    setEnabled(recipientTextField, true);
    removeRecipientButton.setEnabled(true);
    
    WebAppActivator.notifyChannel();
  }
  
  
  /**
   * The field is emptied first so no stale name stays visible while it is disabled; the add button
   * stays enabled.
   */
  private void disableList() {

    recipientTextField.removeValueSessionValues();
    
    try {
      
      recipientTextField.setValue("");
      
    } catch (ValidationException vex) {
    }
    
    setEnabled(recipientTextField, false);
    removeRecipientButton.setEnabled(false);
    
    WebAppActivator.notifyChannel();
  }
  
  /**
   * Asks the base class to also read the CP_PIN_CONFIG topic along with this application's own
   * config.
   */
  protected String[] getAdditionalConfigTopic() {
    
    return new String[] { CP_PIN_CONFIG };
  }
}
