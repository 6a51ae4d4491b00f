/*
 * Builds and drives a web configuration page for a camera component. It has general settings
 * (snapshot interval and count with their checkboxes, thumbnail interval, standby, default volume,
 * user level) and an editable list of camera entries, each with name, type, address, username,
 * password and port. initComponents creates every widget and binds it to a property with a default
 * and, for numbers, a range. updateDependentComponents then builds tmpNode, fills the camera list
 * and loads the first entry. Change events write into tmpNode, the add and remove buttons grow or
 * shrink the list at its end, and handleSubmit saves tmpNode; all of these share tmpNode, so
 * updateDependentComponents must run first.
 */
package com.zennotec.cp.impl.app.web.camera;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import org.welnetra.services.wgui.WCheckBox;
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
 * The application which drives the web gui.
 */

public class CameraCPWebApplication extends BaseWebApplication implements
        ActionListener {
    /**
     * Base for the widget ids: each widget gets this value plus a fixed offset (1..9, 40, 51..56,
     * 61, 62, 95, 96), so a new widget needs an offset not already used here.
     */
    public static final int START_COMPONENT_INDEX = 11800;

    private WCheckBox b_noSnapshotIntvCheck;
    private WTextField b_snapshotIntvTextField;
    private WCheckBox b_noSnapshotCntCheck;
    private WTextField b_snapshotCntTextField;
    private WCheckBox b_noThumbnailIntvlCheck;
    private WTextField b_thumbnailIntvlTextField;
    private WCheckBox b_standbyCheck;
    private WTextField b_defaultVolTextField;
    private WOption b_optionCameraType1;
    private WOption b_optionCameraType2;
    private WComboBox b_camreaTypeComboBox;

    private WTextField b_nameTextField; // cpw instance specific sub element
    private WTextField b_addressTextField; // cpw instance specific sub element
    private WTextField b_usernameTextField; // cpw instance specific sub element
    private WTextField b_passwordTextField; // cpw instance specific sub element
    private WTextField b_portTextField; // cpw instance specific sub element
    private WComboBox b_cameraListComboBox;
    private LWButton b_addButton;
    private LWButton b_removeButton;
    private String webInstanceId;
    /**
     * The six per-camera inputs; enabling, loading and change routing all go through this array,
     * so a new per-camera field has to be added to it.
     */
    private WInput[] subNodeComponents;
    /**
     * Working tree holding one child per camera, named CAMERA plus its index (CAMERA1, CAMERA2,
     * ...); edits stay here until handleSubmit.
     */
    private ConfigNode tmpNode;
    /**
     * First list index; with min 1 and max 10 the list holds at most ten entries, CAMERA1 to
     * CAMERA10.
     */
    private int min = 1;
    private int max = 10;

    // component ids start from START_COMPONENT_INDEX
    public void initComponents(String a_appType, String a_webInstanceId) {
        appType = a_appType;
        webInstanceId = a_webInstanceId;
        try {
            b_noSnapshotIntvCheck = new WCheckBox(START_COMPONENT_INDEX + 1,
                    a_webInstanceId);
            // Each disabling checkbox is flagged as a control checkbox and its paired text field
            // as a control input; the thumbnail pair below is flagged the same way through kept
            // WebProperty references.
            initComponent("SNAPSHOT_INTVL_CHECK", Boolean.FALSE,
                    b_noSnapshotIntvCheck).setControlCheckBox(true);
            b_snapshotIntvTextField = new WTextField(START_COMPONENT_INDEX + 2,
                    a_webInstanceId);
            b_snapshotIntvTextField.setTooltip("[1..60]");
            // The range 1..60 given here is what is checked; the tooltip is separate text, so
            // changing the range needs both updated.
            initIntegerComponent("SNAPSHOT_INTVL", new Byte("5"), 1, 60,
                    b_snapshotIntvTextField).setControlInput(true);
            b_noSnapshotCntCheck = new WCheckBox(START_COMPONENT_INDEX + 3,
                    a_webInstanceId);
            initComponent("SNAPSHOT_CNT_CHECK", Boolean.FALSE,
                    b_noSnapshotCntCheck).setControlCheckBox(true);
            b_snapshotCntTextField = new WTextField(START_COMPONENT_INDEX + 4,
                    a_webInstanceId);
            b_snapshotCntTextField.setTooltip("[1..100]");
            initIntegerComponent("SNAPSHOT_CNT", new Byte("10"), 1, 100,
                    b_snapshotCntTextField).setControlInput(true);

            b_noThumbnailIntvlCheck = new WCheckBox(START_COMPONENT_INDEX + 5,
                    a_webInstanceId);
            WebProperty noThumbnailIntvlCheckWeb = initComponent(
                    "THUMBNAIL_INTVL_CHECK", Boolean.FALSE,
                    b_noThumbnailIntvlCheck);
            noThumbnailIntvlCheckWeb.setControlCheckBox(true);
            b_thumbnailIntvlTextField = new WTextField(START_COMPONENT_INDEX + 6,
                    a_webInstanceId);
            b_thumbnailIntvlTextField.setTooltip("[1..60]");
            WebProperty thumbnailIntvlWeb = initIntegerComponent(
                    "THUMBNAIL_INTVL", new Byte("5"), 1, 60,
                    b_thumbnailIntvlTextField);
            thumbnailIntvlWeb.setControlInput(true);
            b_standbyCheck = new WCheckBox(START_COMPONENT_INDEX + 7,
                    a_webInstanceId);
            initComponent("STANDBY", Boolean.FALSE, b_standbyCheck);

            b_defaultVolTextField = new WTextField(START_COMPONENT_INDEX + 8,
                    a_webInstanceId);
            b_defaultVolTextField.setTooltip("[0..100%]");
            // Volume is the only general number allowed to be 0, range 0..100 with default 50.
            initIntegerComponent("DEFAULT_VOL", new Byte("50"), 0, 100,
                    b_defaultVolTextField);

            userLevelComboBox = new WComboBox(START_COMPONENT_INDEX + 9,
                    a_webInstanceId);
            // The options for this combo box are numbered from the base-class startIndex plus 11,
            // not from START_COMPONENT_INDEX.
            initUserLevelComboBox(userLevelComboBox, startIndex + 11);

            // cp instance specific section
            b_cameraListComboBox = new WComboBox(START_COMPONENT_INDEX + 40,
                    a_webInstanceId);
            // The list selector and every per-camera field below are set with
            // setRealProperty(false); their edits are written into tmpNode by stateChanged and
            // saved by handleSubmit.
            WebProperty cameraListWeb = initComponent("CAMERA_LIST",
                    new Byte("1"), b_cameraListComboBox);
            b_cameraListComboBox.setAutoUpdate(true);
            cameraListWeb.setRealProperty(false);

            // name
            b_nameTextField = new WTextField(START_COMPONENT_INDEX + 51,
                    a_webInstanceId);
            WebProperty nameWeb = initTextComponent("NAME", "", b_nameTextField);
            nameWeb.setRealProperty(false);
            nameWeb.setLocaleProperty(true);

            // camera type combo box
            b_camreaTypeComboBox = new WComboBox(START_COMPONENT_INDEX + 52,
                    a_webInstanceId);
            WebProperty camreaTypeWeb = initComponent("TYPE", new Byte("1"),
                    b_camreaTypeComboBox);
            camreaTypeWeb.setRealProperty(false);
            camreaTypeWeb.setRequired(true);
            // Option values "1" and "2" are the values TYPE takes; the labels are resource keys
            // resolved through resourceType.
            b_optionCameraType1 = new WOption(START_COMPONENT_INDEX + 61,
                    a_webInstanceId);
            b_optionCameraType1.setResourceType(resourceType);
            ((WSelect) b_optionCameraType1).setText("$type1_label");
            ((WInput) b_optionCameraType1).setValue("1");
            b_camreaTypeComboBox.addOption(b_optionCameraType1);

            b_optionCameraType2 = new WOption(START_COMPONENT_INDEX + 62,
                    a_webInstanceId);
            b_optionCameraType2.setResourceType(resourceType);
            ((WSelect) b_optionCameraType2).setText("$type2_label");
            ((WInput) b_optionCameraType2).setValue("2");
            b_camreaTypeComboBox.addOption(b_optionCameraType2);
            // address
            b_addressTextField = new WTextField(START_COMPONENT_INDEX + 53,
                    a_webInstanceId);
            WebProperty addressWeb = initComponent("ADDRESS", "",
                    b_addressTextField);
            addressWeb.setRealProperty(false);
            addressWeb.setAllowEmpty(false); // disallow empty address
            // username
            b_usernameTextField = new WTextField(START_COMPONENT_INDEX + 54,
                    a_webInstanceId);
            WebProperty usernameWeb = initComponent("$USERNAME", "",
                    b_usernameTextField);
            usernameWeb.setRealProperty(false);
            // password
            b_passwordTextField = new WTextField(START_COMPONENT_INDEX + 55,
                    a_webInstanceId, true);
            WebProperty passwordWeb = initComponent("$PASSWORD", "",
                    b_passwordTextField);
            passwordWeb.setRealProperty(false);
            // port
            b_portTextField = new WTextField(START_COMPONENT_INDEX + 56,
                    a_webInstanceId);
            b_portTextField.setTooltip("[0..65535]");
            // The default is an Integer rather than a Byte as elsewhere, since the upper bound
            // 65535 is beyond Byte's maximum of 127.
            WebProperty portWeb = initIntegerComponent("$PORT",
                    new Integer(80), 0, 65535, b_portTextField);
            portWeb.setRealProperty(false);

            // buttons
            b_addButton = new LWButton(START_COMPONENT_INDEX + 95,
                    a_webInstanceId);
            b_addButton.setResourceType(resourceType);
            b_addButton.setText("$add_button_label");
            // Both buttons report to this class's actionPerformed, which tells them apart by
            // identity.
            b_addButton.addActionListener(this);
            b_removeButton = new LWButton(START_COMPONENT_INDEX + 96,
                    a_webInstanceId);
            b_removeButton.setResourceType(resourceType);
            b_removeButton.setText("$remove_button_label");
            b_removeButton.addActionListener(this);

            // Order is name, type, address, username, password, port; this same array is passed to
            // every list and sub-component helper.
            subNodeComponents = new WInput[] { b_nameTextField,
                    b_camreaTypeComboBox, b_addressTextField,
                    b_usernameTextField, b_passwordTextField, b_portTextField, };
        } catch (ValidationException ve) {
            ve.printStackTrace();
        }
    }

    /**
     * With no camera children all six fields are disabled until add is pressed; otherwise entry
     * min (the string "1") is selected and its values loaded. notifyChannel is called in both
     * cases.
     */
    public void updateDependentComponents() {
        tmpNode = createTempConfig(ROOT_PATH, CAMERA, min);
        initList(startIndex + 41, b_cameraListComboBox, min, CAMERA, tmpNode);
        if (tmpNode.getChildrenCount() > 0) {
            setEnabledSubComponents(subNodeComponents, true, null);
            selectListItem(b_cameraListComboBox, CAMERA, min + "", tmpNode,
                    subNodeComponents, null);
        } else {
            setEnabledSubComponents(subNodeComponents, false, null);
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Uses tmpNode, so it relies on updateDependentComponents having run for this page.
     */
    protected void handleSubmit(ConfigNode rootNode) { // save what we changed on
                                                       // tmpNode
        handleSubmitListSubNodes(tmpNode, ROOT_PATH, CAMERA);
    }

    /**
     * Base components are released first, then the two buttons; tmpNode is cleared so the next
     * page build starts from a new tree made by updateDependentComponents.
     */
    protected void releaseComponents() {
        super.releaseComponents();

        if (b_addButton != null)
            b_addButton.release();
        if (b_removeButton != null)
            b_removeButton.release();

        if (tmpNode != null) {
            tmpNode = null;
        }
    }

    /**
     * Events from an invalid session return before any state is read or changed. Otherwise the
     * base handler runs first, then this one does one of two things. A list change carries the
     * entry index as its value: "3" loads child CAMERA3 into the fields. A field change reads the
     * list's current selection for that session and writes the new value into that entry.
     * Exceptions are logged, not thrown on.
     */
    public void stateChanged(ChangeEvent a_event) {
        if (!SessionHandler.isValidSession(a_event)) {
            if (Logger.isDebugOn())
                System.out.println("Event from invalid session. Skip.");
            return;
        }

        WInput cmp = (WInput) ((WebEvent) a_event).getWComponent();
        String sessionId = ((WebEvent) a_event).getSessionId();
        super.stateChanged(a_event);
        try {
            if (cmp == b_cameraListComboBox) {
                String selectedIndex = a_event.getValue();
                updateSubComponents(b_cameraListComboBox, tmpNode
                        .getChild(CAMERA + selectedIndex),
                        subNodeComponents, sessionId);
            } else if (isArrayContains(cmp, subNodeComponents)) {
                String selectedIndex = getFormValue(b_cameraListComboBox,
                        sessionId);
                updateSubComponentValue(CAMERA, selectedIndex, tmpNode, cmp,
                        a_event.getValue(), sessionId);
            }
        } catch (Exception e) {
            WebAppActivator.notifyChannel();
            Logger.error("", e);
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Invalid sessions are skipped as in stateChanged; the base handler runs before the button
     * checks.
     */
    public void actionPerformed(ActionEvent a_ae) {
        if (!SessionHandler.isValidSession(a_ae)) {
            if (Logger.isDebugOn())
                System.out.println("Event from invalid session. Skip.");
            return;
        }

        super.actionPerformed(a_ae);

        WComponent cmp = ((WebEvent) a_ae).getWComponent();
        String sessionId = ((WebEvent) a_ae).getSessionId();
        if (Logger.isDebugOn()) {
            System.out.println("**** ACTION EVENT FROM "
                    + cmp.getComponentId() + " id: " + ((WebEvent) a_ae).getID()
                    + " sId: " + sessionId);
        }

        if (cmp == b_addButton) {
            // Entries are kept contiguous from min, so the next index is min plus the count: with
            // three cameras it is 4 and CAMERA4 is added; with ten it is 11, above max, and an
            // error is shown.
            int nextIndex = min + tmpNode.getChildrenCount();
            if (nextIndex <= max) {
                addListItem(startIndex + 40, b_cameraListComboBox, CAMERA, nextIndex,
                        tmpNode, subNodeComponents, sessionId);
                ConfigNode cameraNode = tmpNode.getChild(CAMERA + nextIndex);
                // The new entry's TYPE is set from createConfigProperty("TYPE", null).
                cameraNode.setProperty("TYPE", createConfigProperty("TYPE", null));
                // Address is re-validated because the new entry's address starts empty and empty
                // addresses are disallowed.
                validate("ADDRESS", sessionId);
            } else {
                showErrorMsg(MAX_REACHED_ERROR_CODE);
            }
        } else if (cmp == b_removeButton) {
            int currentSize = tmpNode.getChildrenCount();
            if (currentSize > 0) {
                int selected = Integer.parseInt(getFormValue(b_cameraListComboBox,
                        sessionId));
                // Only the last entry may go, which keeps indices contiguous: with three cameras,
                // selecting "3" removes CAMERA3, while selecting "2" shows an error. A lone entry
                // can't be removed, so once any exists at least one remains. With no entries the
                // remove button does nothing.
                if (currentSize == selected) {
                    if (currentSize == 1) {
                        showErrorMsg(CAN_NOT_REMOVE_ERROR_CODE);
                    } else {
                        removeListItem(b_cameraListComboBox, CAMERA, selected,
                                tmpNode, subNodeComponents, sessionId);
                        validate("ADDRESS", sessionId);
                    }
                } else { // not the last one, not allowed
                    showErrorMsg(CAN_NOT_REMOVE_ERROR_CODE);
                }
            }
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Adds CP_PIN_CONFIG to the config topics handled for this application.
     */
    protected String[] getAdditionalConfigTopic() {
        return new String[] { CP_PIN_CONFIG };
    }

    /**
     * Name prefix for camera children and the list key passed to the list helpers.
     */
    public static final String CAMERA = "CAMERA";
}
