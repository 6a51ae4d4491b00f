/*
 * Builds the e-mail settings page and reacts to its events. initComponents creates each widget at
 * a fixed offset from startIndex and binds it to its property. updateDependentComponents then
 * takes temporary INCLUDE and EXCLUDE nodes into includeNode and excludeNode and fills the two
 * lists from them. stateChanged and actionPerformed find the source widget by identity and edit
 * those nodes, and handleSubmit writes them back under ROOT_PATH. releaseComponents frees the
 * buttons and drops both nodes.
 */
package com.zennotec.cp.impl.app.web.email;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * [CP-WEB IMPLEMENTATION] E-mail CP Web Application: the mail account (POP3 and SMTP servers,
 * account name, user id and password), the poll cycle, the maximum age of the mails (MAX_AGE,
 * its control checkbox MAX_AGE_CHECK for no limit), the user level, and two lists: the senders
 * whose mails are taken (INCLUDE1.., BUDDY) and the phrases whose mails are left out (EXCLUDE1..,
 * PHRASE). The lists are edited in temporary copies of the stored nodes that handleSubmit writes
 * back; only the last item of a list is removed.
 * 
 * @see BaseWebApplication
 */
public class EmailCPWebApplication extends BaseWebApplication {

    /**
     * Name prefixes of the list entries, numbered from min (INCLUDE1, INCLUDE2, ...), also passed
     * as the node name to createTempConfig.
     */
    public static final String INCLUDE = "INCLUDE";
    public static final String EXCLUDE = "EXCLUDE";

    /**
     * Entries are numbered from min to max, so a list holds at most 10. With 10 entries, addItem
     * computes 1 + 10 = 11 > 10 and shows the max-reached error.
     */
    private int min = 1;
    private int max = 10;

    private WComboBox includeListComboBox;
    private WComboBox excludeListComboBox;
    /**
     * The inputs that show and edit the selected list entry; each list has just its one text
     * field.
     */
    private WInput[] includeComponents;
    private WInput[] excludeComponents;
    private LWButton addIncludeButton;
    private LWButton removeIncludeButton;
    private LWButton addExcludeButton;
    private LWButton removeExcludeButton;
    private ConfigNode includeNode;
    private ConfigNode excludeNode;

    public void initComponents(String appType, String webInstanceId) {
        try {
            // Ids are startIndex plus a fixed offset; with 32000 the POP3 server field is 32001.
            WTextField pop3ServerTextField = new WTextField(startIndex + 1, webInstanceId);
            initTextComponent("POP3_SERVER", "", pop3ServerTextField).setAllowEmpty(false);

            WTextField pop3PortTextField = new WTextField(startIndex + 2, webInstanceId);
            pop3PortTextField.setTooltip("[1..65535]");
            // Values outside 1..65535 fail validation; 110 is the default.
            initIntegerComponent("POP3_PORT", new Integer(110), 1, 65535, pop3PortTextField);

            WTextField smtpServerTextField = new WTextField(startIndex + 3, webInstanceId);
            initTextComponent("SMTP_SERVER", "", smtpServerTextField).setAllowEmpty(false);

            WTextField accountNameTextField = new WTextField(startIndex + 4, webInstanceId);
            initTextComponent("ACCOUNT_NAME", "", accountNameTextField).setAllowEmpty(false);

            WTextField userIdTextField = new WTextField(startIndex + 5, webInstanceId);
            initTextComponent("USER_ID", "", userIdTextField).setAllowEmpty(false);

            WTextField userPasswordTextField = new WTextField(startIndex + 6, webInstanceId, true);
            initTextComponent("USER_PASSWORD", "", userPasswordTextField);

            WComboBox pollCycleComboBox = new WComboBox(startIndex + 7, webInstanceId);
            createComboboxItems(pollCycleComboBox, resourceType, startIndex + 8, webInstanceId, "$poll_cycle_option", 1, 5);
            // The poll cycle is a Byte from 1 to 5, the same range as the options created for the
            // combo starting at id startIndex + 8.
            initIntegerComponent("POLL_CYCLE", new Byte("1"), 1, 5, pollCycleComboBox);

            WCheckBox maxAgeCheckBox = new WCheckBox(startIndex + 16, webInstanceId);
            initComponent("MAX_AGE_CHECK", Boolean.FALSE, maxAgeCheckBox).setControlCheckBox(true);
            WTextField maxAgeTextField = new WTextField(startIndex + 17, webInstanceId);
            maxAgeTextField.setTooltip("[1..365]");
            initIntegerComponent("MAX_AGE", new Integer(30), 1, 365, maxAgeTextField).setControlInput(true);

            WComboBox userLevelComboBox = new WComboBox(startIndex + 21, webInstanceId);
            initUserLevelComboBox(userLevelComboBox, startIndex + 22);

            // The list, BUDDY and PHRASE are marked not real. The entries reach the configuration
            // through includeNode and excludeNode in handleSubmit.
            includeListComboBox = initList("INCLUDE_LIST", startIndex + 13, webInstanceId);
            WTextField buddyTextField = new WTextField(startIndex + 14, webInstanceId);
            initTextComponent("BUDDY", "", buddyTextField).setRealProperty(false);
            includeComponents = new WInput[] {buddyTextField};
            addIncludeButton = initButton(startIndex + 301, "$add_button_label", webInstanceId);
            removeIncludeButton = initButton(startIndex + 302, "$remove_button_label", webInstanceId);

            excludeListComboBox = initList("EXCLUDE_LIST", startIndex + 18, webInstanceId);
            WTextField phraseTextField = new WTextField(startIndex + 19, webInstanceId);
            initTextComponent("PHRASE", "", phraseTextField).setRealProperty(false);
            excludeComponents = new WInput[] {phraseTextField};
            addExcludeButton = initButton(startIndex + 303, "$add_button_label", webInstanceId);
            removeExcludeButton = initButton(startIndex + 304, "$remove_button_label", webInstanceId);
        } catch (ValidationException e) {
            Logger.error("Error in initComponents!", e);
        }
    }

    /**
     * Auto-updating combo with 1 as its default, marked not real.
     */
    private WComboBox initList(String name, int componentId, String webInstanceId) {
        WComboBox list = new WComboBox(componentId, webInstanceId);
        list.setAutoUpdate(true);
        initComponent(name, new Byte("1"), list).setRealProperty(false);
        return list;
    }

    /**
     * The button text is a $ key set together with resourceType. The application listens to its
     * own buttons, so their clicks arrive in actionPerformed.
     */
    private LWButton initButton(int componentId, String text, String webInstanceId) {
        LWButton button = new LWButton(componentId, webInstanceId);
        ((WResource) button).setResourceType(resourceType);
        ((WLabel) button).setText(text);
        button.addActionListener(this);
        return button;
    }

    /**
     * Builds fresh temporary nodes for both lists and refills them, then notifies the channel.
     * Replacing the fields drops any unsubmitted edits held in the previous nodes.
     */
    public void updateDependentComponents() {
        includeNode = createTempConfig(ROOT_PATH, INCLUDE, min);
        updateList(includeListComboBox, startIndex + 100, INCLUDE, includeNode, includeComponents);
        excludeNode = createTempConfig(ROOT_PATH, EXCLUDE, min);
        updateList(excludeListComboBox, startIndex + 120, EXCLUDE, excludeNode, excludeComponents);
        WebAppActivator.notifyChannel();
    }

    /**
     * With entries, the fields are enabled and entry min is selected and shown. With none, the
     * fields are disabled.
     */
    private void updateList(WComboBox list, int optionsStartIndex, String prefix, ConfigNode tempNode, WInput[] components) {
        initList(optionsStartIndex + min, list, min, prefix, tempNode);
        if (tempNode.getChildrenCount() > 0) {
            setEnabledSubComponents(components, true, null);
            selectListItem(list, prefix, min + "", tempNode, components, null);
        } else {
            setEnabledSubComponents(components, false, null);
        }
    }

    /**
     * Routes by identity. A list change shows the newly selected entry in the list's field, and a
     * field change stores its value in the entry the list currently selects. super.stateChanged
     * runs first, errors are only logged, and the channel is notified either way.
     */
    public void stateChanged(ChangeEvent event) {
        WInput cmp = (WInput) (Object) ((WebEvent) event).getWComponent();
        String sessionId = ((WebEvent) event).getSessionId();
        super.stateChanged(event);
        try {
            if (cmp == includeListComboBox) {
                updateSubComponents(includeListComboBox, INCLUDE, event.getValue(), includeNode, includeComponents, sessionId);
            } else if (cmp == excludeListComboBox) {
                updateSubComponents(excludeListComboBox, EXCLUDE, event.getValue(), excludeNode, excludeComponents, sessionId);
            } else if (isArrayContains(cmp, includeComponents)) {
                updateSubComponentValue(INCLUDE, getFormValue(includeListComboBox, sessionId), includeNode, cmp, event.getValue(), sessionId);
            } else if (isArrayContains(cmp, excludeComponents)) {
                updateSubComponentValue(EXCLUDE, getFormValue(excludeListComboBox, sessionId), excludeNode, cmp, event.getValue(), sessionId);
            }
        } catch (Exception e) {
            Logger.error("", e);
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Events from an invalid session are dropped before the base class sees them.
     */
    public void actionPerformed(ActionEvent event) {
        if (!SessionHandler.isValidSession(event)) {
            return;
        }
        super.actionPerformed(event);
        WComponent cmp = ((WebEvent) event).getWComponent();
        String sessionId = ((WebEvent) event).getSessionId();
        try {
            if (cmp == addIncludeButton) {
                addItem(includeListComboBox, startIndex + 100, INCLUDE, includeNode, includeComponents, sessionId);
            } else if (cmp == removeIncludeButton) {
                removeItem(includeListComboBox, INCLUDE, includeNode, includeComponents, sessionId);
            } else if (cmp == addExcludeButton) {
                addItem(excludeListComboBox, startIndex + 120, EXCLUDE, excludeNode, excludeComponents, sessionId);
            } else if (cmp == removeExcludeButton) {
                removeItem(excludeListComboBox, EXCLUDE, excludeNode, excludeComponents, sessionId);
            }
        } catch (Exception e) {
            Logger.error("", e);
        }
        WebAppActivator.notifyChannel();
    }

    private void addItem(WComboBox list, int optionsStartIndex, String prefix, ConfigNode tempNode, WInput[] components,
            String sessionId) {
        // Entries are numbered without gaps from min, so the next number is min plus the count:
        // with 3 entries it is 4.
        int nextIndex = min + tempNode.getChildrenCount();
        if (nextIndex <= max) {
            addListItem(optionsStartIndex, list, prefix, nextIndex, tempNode, components, sessionId);
        } else {
            showErrorMsg(MAX_REACHED_ERROR_CODE);
        }
    }

    private void removeItem(WComboBox list, String prefix, ConfigNode tempNode, WInput[] components, String sessionId) {
        int size = tempNode.getChildrenCount();
        if (size > 0) {
            // Only the highest-numbered entry may be removed, which keeps the numbering without
            // gaps. Comparing with the count works because min is 1: with 3 entries, selecting 3
            // removes it and selecting 2 shows the can-not-remove error. A non-numeric form value
            // throws, and actionPerformed logs it.
            int selected = Integer.parseInt(getFormValue(list, sessionId));
            if (selected == size) {
                removeListItem(list, prefix, selected, tempNode, components, sessionId);
            } else {
                showErrorMsg(CAN_NOT_REMOVE_ERROR_CODE);
            }
        }
    }

    /**
     * Writes the edited include list and then the exclude list back under ROOT_PATH.
     */
    protected void handleSubmit(ConfigNode rootNode) {
        handleSubmitListSubNodes(includeNode, ROOT_PATH, INCLUDE);
        handleSubmitListSubNodes(excludeNode, ROOT_PATH, EXCLUDE);
    }

    /**
     * The buttons are released after the base release, and the null checks cover an initComponents
     * that stopped early. Dropping the temporary nodes discards any unsubmitted list edits.
     */
    protected void releaseComponents() {
        super.releaseComponents();
        LWButton[] buttons = {addIncludeButton, removeIncludeButton, addExcludeButton, removeExcludeButton};
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null) {
                buttons[i].release();
            }
        }
        includeNode = null;
        excludeNode = null;
    }
}
