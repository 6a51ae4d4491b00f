/*
 * Edits a list of up to eight level nodes, LEVEL1 to LEVEL8, plus a default volume and a ring tone
 * setting. The level nodes under ROOT_PATH are deep-copied into tmpNode. The level combo box lists
 * them, and the name and PIN text fields show and edit the level that is selected. The add and
 * remove buttons and the field edits change only tmpNode, and handleSubmit passes tmpNode on when
 * the form is submitted. updateDependentComponents relies on the components that initComponents
 * creates, so initComponents must run first.
 */
package com.zennotec.cp.impl.app.web.pin;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Enumeration;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.validator.ValidationException;

public class PinCPWebApplication extends BaseWebApplication  {

    public static final String LEVEL = "LEVEL";
    public static final String NAME = "NAME";

    private WTextField defaultVolumeTextField;

    private WComboBox ringToneComboBox;

    private WComboBox levelListComboBox;

    private WTextField nameTextField;

    private WTextField pinTextField;

    private LWButton addButton;

    private LWButton removeButton;

    /**
     * The name and PIN fields, in that order; they are enabled together and only while tmpNode
     * holds at least one level.
     */
    private WInput[] subNodeComponents;
    /**
     * Working copy of the level nodes; it is rebuilt by updateDependentComponents and dropped by
     * releaseComponents.
     */
    private ConfigNode tmpNode;
    /**
     * Lowest level index found by the last createTempConfig that saw a ROOT_PATH node; that level
     * is selected after each update.
     */
    private int min = 1;

    public PinCPWebApplication() {
    }

    public void initComponents(String appType, String webInstanceId) {
        // Component ids are startIndex plus an offset; with startIndex 46000, offsets 1 to 5, 95
        // and 96 give the ids 46001 to 46005, 46095 and 46096 that the Pin page requests.
        try {

            defaultVolumeTextField = new WTextField(startIndex + 1, webInstanceId);
            ((WResource)defaultVolumeTextField).setTooltip("[0..100]");
            // Defaults to 50 and accepts 0 to 100, matching the tooltip.
            initIntegerComponent("DEFAULT_VOL", new Byte("50"), 0, 100, defaultVolumeTextField);

            ringToneComboBox = new WComboBox(startIndex + 2, webInstanceId);
            WebProperty ringtoneWeb = new WebProperty("RINGTONE", "02_warn_master_stereo.wav");
            // Ring tone options take ids from startIndex + 101; additionalConfigurationUpadated
            // rebuilds them from the same base.
            initSoundListComboBox(ringToneComboBox, startIndex + 101);
            addComponent(ringToneComboBox, ringtoneWeb);
            levelListComboBox = new WComboBox(startIndex + 3, webInstanceId);
            ((WInput)levelListComboBox).setAutoUpdate(true);
            WebProperty webProp = initComponent("LIST", new Byte("1"), levelListComboBox);
            webProp.setRealProperty(false);
            nameTextField = new WTextField(startIndex + 4, webInstanceId);
            webProp = initTextComponent("$NAME", "", nameTextField);
            webProp.setRealProperty(false);
            webProp.setLocaleProperty(true);
            pinTextField = new WTextField(startIndex + 5, webInstanceId);
            // The PIN defaults to 0, is checked by PIN_VALIDATOR, may not be empty and is passed
            // through formatComponentValue and formatPropertyValue.
            webProp = initComponent("$PIN", new Integer(0), pinTextField, PIN_VALIDATOR);
            webProp.setRealProperty(false);
            webProp.setAllowEmpty(false);
            webProp.setFormatable(true);
            subNodeComponents = new WInput[] {nameTextField, pinTextField};
            addButton = new LWButton(startIndex + 95, webInstanceId);
            addButton.setResourceType(resourceType);
            addButton.setText("$add_button_label");
            addButton.addActionListener(this);
            removeButton = new LWButton(startIndex + 96, webInstanceId);
            removeButton.setResourceType(resourceType);
            removeButton.setText("$remove_button_label");
            removeButton.addActionListener(this);

            WebAppActivator.notifyChannel();
        } catch (ValidationException e) {
            // A ValidationException stops the rest of the setup, so the components after the
            // failing one stay null; releaseComponents null-checks the buttons.
            Logger.error("Error in initComponents!", e);
        }
    }

    /**
     * Drops any unsubmitted edits by rebuilding tmpNode from the stored configuration, then
     * refills the list before selecting, since initList reads tmpNode. For example, with LEVEL2
     * and LEVEL5 stored, min is 2 and level 2 is selected.
     */
    public void updateDependentComponents() {
        tmpNode = createTempConfig();
        initList(startIndex + 60);
        if (tmpNode.getChildrenCount() > 0) {
            setEnabledSubComponents(subNodeComponents, true, null);
            selectListItem(levelListComboBox, LEVEL, "" + min, tmpNode, subNodeComponents, null);
        } else {
            setEnabledSubComponents(subNodeComponents, false, null);
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Deep-copies each existing LEVEL1 to LEVEL8 child of ROOT_PATH into a new node in ascending
     * index order. If ROOT_PATH has no node, the result is empty and min keeps its previous value.
     */
    protected ConfigNode createTempConfig() {
        ConfigNode tempNode = new ConfigNode();
        ConfigNode parentNode = getConfigNode(ROOT_PATH, false);
        if (parentNode != null) {
            // lowest existing level index, 666 if none was found
            int thismin = 666;
            for (int i = 1; i < 9; i++) {
                ConfigNode child = parentNode.getChild(LEVEL + i);
                if (child!=null) {
                    if (i < thismin) {
                        thismin = i;
                    }
                    ConfigNode tempChild = new ConfigNode();
                    copyNode(child, tempChild);
                    tempNode.addChild(tempChild);
                }
            }
            min = thismin;
        }
        return tempNode;
    }

    /**
     * Releases the old options, then adds one option for each level in tmpNode in ascending order,
     * with option id optionsStartIndex + i. The text after the LEVEL prefix is used both on its
     * own and with LEVEL in front. For example, LEVEL3 with base 46060 gives id 46063 and the
     * suffix "3". Any exception is logged, and the list keeps the options added so far.
     */
    protected void initList(int optionsStartIndex) {
        try {
            releaseComboBoxOptions(levelListComboBox);
            for (int i = 1; i < 9; i++) {
                ConfigNode child = tmpNode.getChild(LEVEL + i);
                if (child!=null) {
                    String name = child.getName();
                    String value = name.substring(LEVEL.length(), name.length());
                    addOption(levelListComboBox, optionsStartIndex + i, LEVEL + value, "" + value);
                }
            }

        } catch (Exception e) {
            Logger.error("", e);
        }
    }

    /**
     * Copies the name and each property, then recurses into every child. The copy therefore has
     * its own node objects, and adding or removing levels in tmpNode leaves the source tree
     * unchanged.
     */
    private void copyNode(ConfigNode from, ConfigNode to) {
        to.setName(from.getName());
        int propsSize = from.propertiesSize();
        if (propsSize > 0) {
            for (Enumeration e = from.propertyKeys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                to.setProperty(key, from.getProperty(key));
            }
        }
        for (int i = 0; i < from.getChildrenCount(); i++) {
            ConfigNode fromChild = from.getChildAt(i);
            ConfigNode toChild = new ConfigNode();
            copyNode(fromChild, toChild);
            to.addChild(toChild);
        }
    }

    /**
     * super.stateChanged runs first. Choosing a level loads that level's node into the fields; for
     * example, the value "3" loads tmpNode's LEVEL3. An edit in the name or PIN field is written
     * into the level currently selected in the combo box. Exceptions are logged.
     */
    public void stateChanged(ChangeEvent event) {
        WInput cmp = (WInput)(Object)((WebEvent)event).getWComponent();
        String sessionId = ((WebEvent)event).getSessionId();
        super.stateChanged(event);
        try {
            if (cmp == levelListComboBox) {
                String selectedIndex = event.getValue();
                updateSubComponents(levelListComboBox, tmpNode.getChild(LEVEL + selectedIndex), subNodeComponents, sessionId);
            } else if (BaseWebApplication.isArrayContains(cmp, subNodeComponents)) {
                String selectedIndex = getFormValue(levelListComboBox, sessionId);
                updateSubComponentValue(LEVEL, selectedIndex, tmpNode, cmp, event.getValue(), sessionId);
            }
        } catch (Exception e) {
            WebAppActivator.notifyChannel();
            Logger.error("", e);
        }
        WebAppActivator.notifyChannel();
    }

    public void actionPerformed(ActionEvent event) {
        // Events from invalid sessions are ignored before any handling.
        if (!SessionHandler.isValidSession(event)) {
            return;
        }
        super.actionPerformed(event);
        Object cmp = ((WebEvent) event).getWComponent();
        String sessionId = ((WebEvent) event).getSessionId();
        if (cmp == addButton) {
            // Levels may have gaps, so the lowest free index of 1 to 8 is added.
            int i = 1;
            // Example: with LEVEL1, LEVEL2 and LEVEL4 present, the loop stops at 3. With all eight
            // present it reaches 9, and MAX_REACHED_ERROR_CODE is shown.
            while (i < 9 && tmpNode.getChild(LEVEL + i) != null) {
                i++;
            }
            if (i < 9) {
                addListItem(startIndex + 60, levelListComboBox, LEVEL, i, tmpNode, subNodeComponents, sessionId);
            } else {
                showErrorMsg(MAX_REACHED_ERROR_CODE);
            }
        } else if (cmp == removeButton && tmpNode.getChildrenCount() > 0) {
            // The selected level is removed and the list rebuilt; with gaps the level below it may
            // be missing, so the first remaining level is selected.
            tmpNode.remove(tmpNode.getChild(LEVEL + getFormValue(levelListComboBox, sessionId)));
            // Reuses the option base startIndex + 60 from updateDependentComponents.
            initList(startIndex + 60);
            if (tmpNode.getChildrenCount() > 0) {
                // The combo value is the child's name after the LEVEL prefix; for example, LEVEL4
                // gives "4".
                selectListItem(levelListComboBox, LEVEL, tmpNode.getChildAt(0).getName().substring(LEVEL.length()),
                        tmpNode, subNodeComponents, sessionId);
            } else {
                setEnabledSubComponents(subNodeComponents, false, sessionId);
            }
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * rootNode is not used; the levels are submitted from tmpNode under ROOT_PATH, so adds and
     * removes made since the last update are included.
     */
    protected void handleSubmit(ConfigNode rootNode) {
        handleSubmitListSubNodes(tmpNode, ROOT_PATH, LEVEL);
    }

    protected void releaseComponents() {
        // The buttons are released here in addition to the base components. Setting tmpNode to
        // null means the next updateDependentComponents builds a fresh copy.
        super.releaseComponents();
        if (addButton != null) {
            addButton.release();
        }
        if (removeButton != null) {
            removeButton.release();
        }
        if (tmpNode != null) {
            tmpNode = null;
        }
    }

    /**
     * An empty PIN field becomes null, and any other PIN text is returned unchanged. Other
     * properties go to the superclass.
     */
    protected String formatComponentValue(String property, String componentValue) {
        if (property.equals("$PIN")) {
            if ("".equals(componentValue)) {
                return null;
            }
            return componentValue;
        }
        return super.formatComponentValue(property, componentValue);
    }

    protected String formatPropertyValue(String property, String propertyValue) {
        if (property.equals("$PIN")) {
            // left-pad the pin with zeros to four digits
            String pin = propertyValue;
            // Examples: "7" becomes "0007" and "123" becomes "0123". The empty string and values
            // of four or more characters are returned unchanged.
            int pChars = propertyValue.length();
            if (pChars == 1) {
                pin = "000" + pin;
            }
            if (pChars == 2) {
                pin = "00" + pin;
            }
            if (pChars == 3) {
                pin = "0" + pin;
            }
            return pin;
        }
        return super.formatPropertyValue(property, propertyValue);
    }

    protected String[] getAdditionalConfigTopic() {
        // Requests SHELL_INITED notifications, which additionalConfigurationUpadated handles
        // below.
        return new String[] {SHELL_INITED};
    }

    protected void additionalConfigurationUpadated(String topic) {
        // On SHELL_INITED the ring tone list is rebuilt; any other topic goes to the superclass.
        if (topic.equals(SHELL_INITED)) {
            updateSoundListComboBox(ringToneComboBox, startIndex + 101);
        } else {
            super.additionalConfigurationUpadated(topic);
        }
    }
}
