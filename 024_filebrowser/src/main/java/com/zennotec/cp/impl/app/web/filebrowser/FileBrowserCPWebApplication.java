/*
 * Builds and drives a web settings page for USB and SD storage fields and a list of up to ten
 * network shares, each with a name, path, user and password. initComponents creates the widgets,
 * and updateDependentComponents loads the shares into the working node tmpNode and fills the combo
 * box. stateChanged and actionPerformed then edit that node as the user selects, types, adds or
 * removes shares, and handleSubmit writes the node back to the configuration. Event handlers
 * depend on tmpNode, so updateDependentComponents has to run first and again after
 * releaseComponents clears it.
 */
package com.zennotec.cp.impl.app.web.filebrowser;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import org.welnetra.services.wgui.WButton;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WCommand;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;

public class FileBrowserCPWebApplication extends BaseWebApplication implements ActionListener {

	/**
	 * Prefix of the share child node names; index 2 gives "SHARE2".
	 */
	public static final String SHARE = "SHARE";
    /**
     * Property key of the share name field, also revalidated after each add or remove.
     */
    public static final String SHARE_NAME = "NET_SHARE_NAME";

	private WTextField storageUSBTextField;
	private WTextField storageSDTextField;

    private WComboBox shareListComboBox;
    private WButton addButton, removeButton;
    private WTextField netShareNameTextField, netSharePathTextField;
    private WTextField netShareUserTextField, netSharePwdTextField;
	/**
	 * The four fields showing the selected share; the same array is passed to every list helper so
	 * they load and store values together.
	 */
	private WInput[] subNodeComponents;
    /**
     * Working copy of the share list: events edit it, handleSubmit persists it, and
     * releaseComponents sets it to null.
     */
    private ConfigNode tmpNode;

	/**
	 * First share index; the next index to add is min plus the current share count.
	 */
	private int min = 1;
	/**
	 * Highest allowed share index, so at most ten shares with min at 1.
	 */
	private int max = 10;

	/**
	 * Component ids are offsets from startIndex: 1 to 7 for the fields, 20 as the list base passed
	 * to initList and addListItem, and 95 and 96 for the buttons.
	 */
	public void initComponents(String appType, String webInstanceId) {
		// Do the extra initialisation for this client
		storageUSBTextField = new WTextField(startIndex + 1, webInstanceId);
		initTextComponent("STORAGE_USB", "", storageUSBTextField);
		storageSDTextField = new WTextField(startIndex + 2, webInstanceId);
		initTextComponent("STORAGE_SD", "", storageSDTextField);

        shareListComboBox = new WComboBox(startIndex + 3, webInstanceId);
        shareListComboBox.setAutoUpdate(true);
        WebProperty webProp = initComponent("LIST", new Byte("1"), shareListComboBox);
        webProp.setRealProperty(false);

        netShareNameTextField = new WTextField(startIndex + 4, webInstanceId);
        webProp = initTextComponent(SHARE_NAME, "", netShareNameTextField);
        webProp.setRealProperty(false);
        webProp.setLocaleProperty(true); // text setup from Locale
        netSharePathTextField = new WTextField(startIndex + 5, webInstanceId);
        webProp = initTextComponent("NET_SHARE_PATH", "", netSharePathTextField);
        webProp.setRealProperty(false);
        // The share path may not be left empty, unlike the other share fields.
        webProp.setAllowEmpty(false);
        netShareUserTextField = new WTextField(startIndex + 6, webInstanceId);
        webProp = initTextComponent("NET_SHARE_USER", "", netShareUserTextField);
        webProp.setRealProperty(false);
        netSharePwdTextField = new WTextField(startIndex + 7, webInstanceId, true);
        webProp = initTextComponent("NET_SHARE_PWD", "", netSharePwdTextField);
        webProp.setRealProperty(false);

        // Both buttons register this object, so their clicks reach actionPerformed.
        addButton = new LWButton(startIndex + 95, webInstanceId);
        ((WResource)addButton).setResourceType(resourceType);
        ((WLabel)addButton).setText("$add_button_label");
        ((WCommand)addButton).addActionListener(this);
        removeButton = new LWButton(startIndex + 96, webInstanceId);
        ((WResource)removeButton).setResourceType(resourceType);
        ((WLabel)removeButton).setText("$remove_button_label");
        ((WCommand)removeButton).addActionListener(this);

        subNodeComponents = new WInput[] {
                netShareNameTextField,
                netSharePathTextField,
                netShareUserTextField,
                netSharePwdTextField
        };

		// Finally, send initialisation to browser
		WebAppActivator.notifyChannel();
	}

	/**
	 * Rebuilds tmpNode from the configuration on each call, discarding unsaved list edits.
	 */
	public void updateDependentComponents() {
        tmpNode = createTempConfig(ROOT_PATH, SHARE, min);
        initList(startIndex + 20, shareListComboBox, min, SHARE, tmpNode);
        // With shares present the fields are enabled and loaded with the first share; with none
        // they are disabled since no child exists to edit.
        if (tmpNode.getChildrenCount() > 0) {
            setEnabledSubComponents(subNodeComponents, true, null);
            // With min at 1 this is "1", the first share.
            String shareInternalStr = ""+min;
            selectListItem(shareListComboBox, SHARE, shareInternalStr, tmpNode, subNodeComponents, null);
        } else {
            setEnabledSubComponents(subNodeComponents, false, null);
        }
    }

	public void stateChanged(ChangeEvent event) {
		// Events from an invalid session return before any shared state is touched.
		if (!SessionHandler.isValidSession(event)) {
			if (Logger.isDebugOn()) {
				System.out.println("Event from invalid session. Skip.");
			}
			return;
		}
		WInput cmp = (WInput)(((WebEvent)event).getWComponent());
        String sessionId = ((WebEvent)event).getSessionId();
		super.stateChanged(event);

        try {
            // The combo box value is the share index, so "2" loads child "SHARE2" into the four
            // fields.
            if (cmp == shareListComboBox) { // .. shareListComboBox event ?
            	String selectedIndex = event.getValue();
                updateSubComponents(shareListComboBox,
                        tmpNode.getChild(SHARE + selectedIndex), subNodeComponents, sessionId);
            } else if (isArrayContains(cmp, subNodeComponents)) { // .. share properties events ?
            	String selectedIndex = getFormValue(shareListComboBox, sessionId);
                updateSubComponentValue(SHARE, selectedIndex, tmpNode, cmp,
                        event.getValue(), sessionId);
            }
        } catch (Exception e) {
            // The browser is notified both here and after the try block.
            WebAppActivator.notifyChannel();
            Logger.error("", e);
        }
		// Finally, send initialisation to browser
		WebAppActivator.notifyChannel();
	}

	public void actionPerformed(ActionEvent event) {
		if (!SessionHandler.isValidSession(event)) {
			if (Logger.isDebugOn()) {
				System.out.println("Event from invalid session. Skip.");
			}
			return;
		}
		super.actionPerformed(event);

		WComponent cmp = ((WebEvent)event).getWComponent();
        String sessionId = ((WebEvent)event).getSessionId();
		if (Logger.isDebugOn()) { System.out.println("**** ACTION EVENT FROM " + cmp.getComponentId() + " id: " + ((WebEvent)event).getID() + " sId: " + sessionId); }

        try {
            if (cmp == addButton) {
                // With three shares the new index is 1 + 3 = 4; with ten it is 11, above max, so
                // the max-reached error is shown.
                int nextIndex = min + tmpNode.getChildrenCount();
                if (nextIndex <= max) {
                	addListItem(startIndex + 20, shareListComboBox, SHARE, nextIndex, tmpNode, subNodeComponents, sessionId);
                	validate(SHARE_NAME, sessionId);
                	validate("NET_SHARE_PATH", sessionId);
                } else
                    showErrorMsg(MAX_REACHED_ERROR_CODE);
            } else if (cmp == removeButton) {
                int currentSize = tmpNode.getChildrenCount();
                if (currentSize > 0) {
                    // A non-numeric form value throws here and ends in the catch below without
                    // changing the list.
                    int selected = Integer.parseInt(getFormValue(shareListComboBox, sessionId));
                    // Indexes must stay contiguous, so only the last share can go: with three
                    // shares, "3" must be selected or the can-not-remove error is shown.
                    if (currentSize == selected) { // we always remove the last index
                        // A share still referenced elsewhere is kept and the in-use error is
                        // shown.
                        if (isInUse(SHARE+selected))
                            showErrorMsg(SHARE_IN_USE_ERROR_CODE);
                        else if (currentSize == 1 && !getConfigBooleanValue("STORAGE_USB_ENABLE", true)
                                && !getConfigBooleanValue("STORAGE_SD_ENABLE", true))
                            showErrorMsg(CAN_NOT_REMOVE_ERROR_CODE);
                        else {
                            removeListItem(shareListComboBox, SHARE, selected, tmpNode, subNodeComponents, sessionId);
                        	validate(SHARE_NAME, sessionId);
                        	validate("NET_SHARE_PATH", sessionId);
                        }
                    } else
                        showErrorMsg(CAN_NOT_REMOVE_ERROR_CODE);
                }
            }
        } catch (Exception e) {
            // Failures are only printed; the notify call below still runs.
            e.printStackTrace();
        }

        // Finally, send initialisation to browser
		WebAppActivator.notifyChannel();
	}

	/**
	 * Handles the save action by storing the share list back to the configuration.
	 *
	 * @param node the root node (not used)
	 */
	protected void handleSubmit(ConfigNode node) {
		// store the share list values back to the configuration
        handleSubmitListSubNodes(tmpNode, ROOT_PATH, SHARE);
	}

   	/**
   	 * Releases both buttons and drops tmpNode; events arriving before the next
   	 * updateDependentComponents would find tmpNode null.
   	 */
   	protected void releaseComponents() {
		super.releaseComponents();
        if (addButton != null)
            addButton.release();
        if (removeButton != null)
            removeButton.release();
        if (tmpNode != null)
            tmpNode = null;
	}

    // Checks whether the share is referenced by the MP3 favorites or the message center export path
    private boolean isInUse(String share) {
        try {
            // Compares the share name, such as "SHARE2", with the five MP3 favorite paths
            // $FAVORITE1_PATH to $FAVORITE5_PATH.
            CPConfigurable mp3 = WebAppActivator.getCPConfigurable("CP-MP3", -1);
            if (mp3 != null) {
                ConfigNode mp3Config = mp3.getConfig();
                for (int i = 1; i < 6; i++) {
                    String favPath = (String)mp3Config.getProperty("$FAVORITE"+i+"_PATH");
                    if (share.equals(favPath))
                        return true;
                }
            }
            // The message center export path is checked even when no MP3 configurable exists.
            CPConfigurable msgCntr = WebAppActivator.getCPConfigurable("CP-MSGCNTR", -1);
            // A missing message center configurable means no further reference, so the share
            // counts as unused.
            if (msgCntr == null)
                return false;
            ConfigNode msgCntrNode = msgCntr.getConfig();
            String exportPath = (String)msgCntrNode.getProperty("EXPORT_PATH");
            if (share.equals(exportPath))
                return true;
        } catch(Exception e) { e.printStackTrace(); }
        // Reached when no path matches and also after any exception, so a lookup failure lets the
        // removal go ahead.
        return false;
    }
}
