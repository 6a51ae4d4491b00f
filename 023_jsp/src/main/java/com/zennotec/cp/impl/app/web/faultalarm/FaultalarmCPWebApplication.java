/*
 * Builds the fault and alarm form and keeps its channel list in step with the per-channel fields.
 * initComponents creates the components and binds them to properties. updateDependentComponents
 * copies the stored channels into tmpNode and fills the list. stateChanged and actionPerformed
 * edit tmpNode as the user selects, types, adds or removes, and handleSubmit writes tmpNode back
 * with the channel count. tmpNode is set only in updateDependentComponents, so that call has to
 * come before the events and the submit.
 */
package com.zennotec.cp.impl.app.web.faultalarm;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * [CP-WEB IMPLEMENTATION] Fault and alarm messaging CP Web Application: the export of the
 * messages (EXPORT_ENABLE, EXPORT_PATH share, FILENAME), the default volume and, per channel
 * (CHANNEL0, CHANNEL1, ... as the configuration tool creates them with their data points), the
 * e-mail address and whether e-mail, blip and scene are sent. The channels are edited in
 * tmpNode, a copy of the stored nodes that handleSubmit writes back.
 * 
 * @see BaseWebApplication
 */
public class FaultalarmCPWebApplication extends BaseWebApplication {

    /**
     * Name prefix of the channel nodes; the appended index gives CHANNEL0, CHANNEL1 and so on.
     */
    public static final String CHANNEL = "CHANNEL";

    private WComboBox exportPathComboBox;
    private WComboBox channelListComboBox;
    private LWButton addButton;
    private LWButton removeButton;

    /**
     * The per-channel fields in one array, so the list helpers can enable, fill and write them
     * together; stateChanged also uses it to tell a channel field from the others.
     */
    private WInput[] subNodeComponents;
    /**
     * Working copy of the channel nodes; edits stay here until handleSubmit writes them back.
     */
    private ConfigNode tmpNode;
    private String[][] shareList;
    /** Highest channel index: the channel options take ids startIndex + 20 to + 59, below the share options. */
    private int max = 39;

    public void initComponents(String appType, String webInstanceId) {
        try {
            WCheckBox exportEnableCheckBox = new WCheckBox(startIndex + 2, webInstanceId);
            initComponent("EXPORT_ENABLE", Boolean.FALSE, exportEnableCheckBox);

            exportPathComboBox = new WComboBox(startIndex + 3, webInstanceId);
            shareList = getShareList();
            // Export path options take ids from startIndex + 60, above the channel options.
            initShareListComboBox(shareList, exportPathComboBox, startIndex + 60);
            initTextComponent("EXPORT_PATH", "", exportPathComboBox);

            WTextField fileNameTextField = new WTextField(startIndex + 4, webInstanceId);
            initTextComponent("FILENAME", "", fileNameTextField);

            WTextField defaultVolTextField = new WTextField(startIndex + 5, webInstanceId);
            defaultVolTextField.setTooltip("[0..100]");
            // Values outside 0 to 100 are refused; the default is a Byte, and the test expects the
            // stored volume as a Byte as well.
            initIntegerComponent("DEFAULT_VOL", new Byte("50"), 0, 100, defaultVolTextField);

            channelListComboBox = new WComboBox(startIndex + 6, webInstanceId);
            channelListComboBox.setAutoUpdate(true);
            WebProperty webProp = initComponent("CHANNEL_LIST", new Byte("0"), channelListComboBox);
            // The list selection and the channel fields hold values of the selected channel in
            // tmpNode, not of the root node.
            webProp.setRealProperty(false);

            WTextField emailAddrTextField = new WTextField(startIndex + 1, webInstanceId);
            webProp = initTextComponent("EMAIL_ADDR", "", emailAddrTextField);
            webProp.setRealProperty(false);

            WCheckBox emailEnableCheckBox = new WCheckBox(startIndex + 7, webInstanceId);
            webProp = initComponent("EMAIL_ENABLE", Boolean.FALSE, emailEnableCheckBox);
            webProp.setRealProperty(false);

            WCheckBox blipEnableCheckBox = new WCheckBox(startIndex + 8, webInstanceId);
            webProp = initComponent("BLIP_ENABLE", Boolean.FALSE, blipEnableCheckBox);
            webProp.setRealProperty(false);

            WCheckBox sceneEnableCheckBox = new WCheckBox(startIndex + 9, webInstanceId);
            webProp = initComponent("SCENE_ENABLE", Boolean.FALSE, sceneEnableCheckBox);
            webProp.setRealProperty(false);

            subNodeComponents = new WInput[] {emailAddrTextField, emailEnableCheckBox, blipEnableCheckBox,
                sceneEnableCheckBox};

            // The add and remove buttons sit at +95 and +96 and both report to actionPerformed of
            // this object.
            addButton = new LWButton(startIndex + 95, webInstanceId);
            addButton.setResourceType(resourceType);
            addButton.setText("$add_button_label");
            addButton.addActionListener(this);
            removeButton = new LWButton(startIndex + 96, webInstanceId);
            removeButton.setResourceType(resourceType);
            removeButton.setText("$remove_button_label");
            removeButton.addActionListener(this);
        } catch (ValidationException e) {
            // A validation failure is logged and ends the setup where it happened, so later
            // components, the buttons included, stay null.
            Logger.error("Error in initComponents!", e);
        }
    }

    public void updateDependentComponents() {
        // Copies the stored CHANNEL nodes into a new tmpNode, dropping edits that were never
        // submitted, and fills the list with option ids from startIndex + 20; the 0 is the first
        // index, so the first entry is CHANNEL0.
        tmpNode = createTempConfig(ROOT_PATH, CHANNEL, 0);
        initList(startIndex + 20, channelListComboBox, 0, CHANNEL, tmpNode);
        // With no channel the fields are disabled, as there is nothing to edit; otherwise channel
        // 0 is selected and its values are shown.
        if (tmpNode.getChildrenCount() > 0) {
            setEnabledSubComponents(subNodeComponents, true, null);
            selectListItem(channelListComboBox, CHANNEL, "0", tmpNode, subNodeComponents, null);
        } else {
            setEnabledSubComponents(subNodeComponents, false, null);
        }
        WebAppActivator.notifyChannel();
    }

    public void stateChanged(ChangeEvent event) {
        WInput cmp = (WInput) (Object) ((WebEvent) event).getWComponent();
        String sessionId = ((WebEvent) event).getSessionId();
        // The base class handles the event first; then a list change loads the chosen channel into
        // the fields, and a field change writes its value into the selected channel of tmpNode.
        super.stateChanged(event);
        try {
            if (cmp == channelListComboBox) {
                updateSubComponents(channelListComboBox, CHANNEL, event.getValue(), tmpNode, subNodeComponents, sessionId);
            } else if (isArrayContains(cmp, subNodeComponents)) {
                // The selected channel comes from the list's current form value for this session.
                String selectedIndex = getFormValue(channelListComboBox, sessionId);
                updateSubComponentValue(CHANNEL, selectedIndex, tmpNode, cmp, event.getValue(), sessionId);
            }
        } catch (Exception e) {
            Logger.error("", e);
        }
        WebAppActivator.notifyChannel();
    }

    public void actionPerformed(ActionEvent event) {
        // Events from a session that is not valid are ignored before the base class sees them.
        if (!SessionHandler.isValidSession(event)) {
            return;
        }
        super.actionPerformed(event);
        Object cmp = ((WebEvent) event).getWComponent();
        String sessionId = ((WebEvent) event).getSessionId();
        if (cmp == addButton) {
            // Channels are numbered without gaps from 0, so a new one is appended.
            int nextIndex = tmpNode.getChildrenCount();
            // Example: with 40 channels nextIndex is 40, above max 39, so MAX_REACHED_ERROR_CODE
            // is shown.
            if (nextIndex <= max) {
                addListItem(startIndex + 20, channelListComboBox, CHANNEL, nextIndex, tmpNode, subNodeComponents, sessionId);
            } else {
                showErrorMsg(MAX_REACHED_ERROR_CODE);
            }
        } else if (cmp == removeButton && tmpNode.getChildrenCount() > 0) {
            // The list value is the channel index as text; with channels 0 and 1, selecting 0
            // shows CAN_NOT_REMOVE_ERROR_CODE, while selecting 1 removes CHANNEL1.
            int selected = Integer.parseInt(getFormValue(channelListComboBox, sessionId));
            // Only the last channel may be removed, so the numbering keeps no gaps.
            if (selected == tmpNode.getChildrenCount() - 1) {
                removeListItem(channelListComboBox, CHANNEL, selected, tmpNode, subNodeComponents, sessionId);
            } else {
                showErrorMsg(CAN_NOT_REMOVE_ERROR_CODE);
            }
        }
        WebAppActivator.notifyChannel();
    }

    protected void handleSubmit(ConfigNode rootNode) {
        // Writes the channels of tmpNode back under ROOT_PATH before the count is set; two
        // channels give CHANNELS 2.
        handleSubmitListSubNodes(tmpNode, ROOT_PATH, CHANNEL);
        // the channel count the configuration tool keeps beside the channels
        rootNode.setProperty("CHANNELS", new Integer(tmpNode.getChildrenCount()));
    }

    protected void releaseComponents() {
        super.releaseComponents();
        // The buttons are checked for null because a validation failure in initComponents can
        // leave them unset.
        if (addButton != null) {
            addButton.release();
        }
        if (removeButton != null) {
            removeButton.release();
        }
    }

    protected String[] getAdditionalConfigTopic() {
        // Asks for updates of the file configuration so that the export path options follow
        // changes to the shares.
        return new String[] {CP_FILE_CONFIG};
    }

    protected void additionalConfigurationUpadated(String topic) {
        // Only CP_FILE_CONFIG is handled here: the share list is read again and the options are
        // rebuilt with the same ids from startIndex + 60; other topics go to the base class.
        if (topic.equals(CP_FILE_CONFIG)) {
            shareList = getShareList();
            updateShareListComboBox(shareList, exportPathComboBox, startIndex + 60);
        } else {
            super.additionalConfigurationUpadated(topic);
        }
    }
}
