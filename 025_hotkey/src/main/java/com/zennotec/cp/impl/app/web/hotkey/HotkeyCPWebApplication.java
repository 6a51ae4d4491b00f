/*
 * Builds the hotkey form, a key list with the link type and link id of the selected key, and holds
 * the edits in tmpNode until submit. updateDependentComponents copies the KEY nodes into tmpNode
 * and fills the list. stateChanged loads a key into the fields on a list change, or writes a field
 * change into that key of tmpNode. handleSubmit writes tmpNode back. tmpNode is set only by
 * updateDependentComponents, so that call has to come before the events and the submit.
 */
package com.zennotec.cp.impl.app.web.hotkey;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;

/**
 * [CP-WEB IMPLEMENTATION] Hotkey CP Web Application: the screen each configured hotkey
 * (KEY1, KEY2, ...) shows, given by its link type ($LINK_TYPE) and link id ($LINK_ID).
 * The keys are edited in tmpNode, a copy of the stored nodes that handleSubmit writes back.
 * 
 * @see BaseWebApplication
 */
public class HotkeyCPWebApplication extends BaseWebApplication {

    public static final String KEY = "KEY";

    private WComboBox keyListComboBox;
    private WTextField linkTypeTextField;
    private WTextField linkIdTextField;

    /**
     * The fields of one key, handled together by the list helpers; stateChanged also uses the
     * array to spot a key field.
     */
    private WInput[] subNodeComponents;
    private ConfigNode tmpNode;

    public void initComponents(String appType, String webInstanceId) {
        keyListComboBox = new WComboBox(startIndex + 1, webInstanceId);
        ((WInput) keyListComboBox).setAutoUpdate(true);
        // The list starts on key 1 and, like the fields, holds values of the selected key in
        // tmpNode rather than of the root node.
        WebProperty webProp = initComponent("LIST", new Byte("1"), keyListComboBox);
        webProp.setRealProperty(false);

        linkTypeTextField = new WTextField(startIndex + 2, webInstanceId);
        webProp = initTextComponent("$LINK_TYPE", "", linkTypeTextField);
        webProp.setRealProperty(false);

        linkIdTextField = new WTextField(startIndex + 3, webInstanceId);
        // Accepts -1 up to Integer.MAX_VALUE; the test shows that text which is no number is
        // refused.
        webProp = initIntegerComponent("$LINK_ID", new Integer(-1), -1, Integer.MAX_VALUE, linkIdTextField);
        webProp.setRealProperty(false);
        // the hotkey needs the id also when it is the default (-1, a single instance screen)
        webProp.setRequired(true);

        subNodeComponents = new WInput[] {linkTypeTextField, linkIdTextField};
    }

    public void updateDependentComponents() {
        // Key indexes start at 1, so the first node is KEY1; the list options take ids from
        // startIndex + 60.
        tmpNode = createTempConfig(ROOT_PATH, KEY, 1);
        initList(startIndex + 60, keyListComboBox, 1, KEY, tmpNode);
        // Without keys the fields are disabled; otherwise key 1 is selected and shown.
        if (tmpNode.getChildrenCount() > 0) {
            setEnabledSubComponents(subNodeComponents, true, null);
            selectListItem(keyListComboBox, KEY, "1", tmpNode, subNodeComponents, null);
        } else {
            setEnabledSubComponents(subNodeComponents, false, null);
        }
        WebAppActivator.notifyChannel();
    }

    public void stateChanged(ChangeEvent event) {
        WInput cmp = (WInput) (Object) ((WebEvent) event).getWComponent();
        String sessionId = ((WebEvent) event).getSessionId();
        // The base class sees the event before the key list or a key field is handled.
        super.stateChanged(event);
        try {
            if (cmp == keyListComboBox) {
                updateSubComponents(keyListComboBox, KEY, event.getValue(), tmpNode, subNodeComponents, sessionId);
            } else if (isArrayContains(cmp, subNodeComponents)) {
                String selectedIndex = getFormValue(keyListComboBox, sessionId);
                updateSubComponentValue(KEY, selectedIndex, tmpNode, cmp, event.getValue(), sessionId);
            }
        } catch (Exception e) {
            Logger.error("", e);
        }
        WebAppActivator.notifyChannel();
    }

    protected void handleSubmit(ConfigNode rootNode) {
        // Writes the keys of tmpNode back under ROOT_PATH; unlike the channels, no count is set
        // beside them.
        handleSubmitListSubNodes(tmpNode, ROOT_PATH, KEY);
    }
}
