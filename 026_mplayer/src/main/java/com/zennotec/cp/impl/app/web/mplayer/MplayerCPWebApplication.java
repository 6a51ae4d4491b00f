/*
 * Builds and maintains the settings form for the player web application. initComponents creates
 * each GUI component with an ID offset from startIndex and binds it to a named property with a
 * default, a range or a required flag through base-class helpers. Pin-on-top changes, handled in
 * stateChanged and updateDependentComponents, enable or disable the screen-saver checkbox. When
 * the file configuration topic changes, the share list is read again and the five favourite path
 * combo boxes are refilled only if its first row differs. shareList is shared state that
 * initComponents must fill before isShareListChanged runs.
 */
package com.zennotec.cp.impl.app.web.mplayer;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

public class MplayerCPWebApplication extends BaseWebApplication {
	private WComboBox outDevComboBox;
	private WTextField favorite1TextField;
	private WTextField favorite2TextField;
	private WTextField favorite3TextField;
	private WTextField favorite4TextField;
	private WTextField favorite5TextField;
	private WCheckBox activatePinOnTopCheckbox;
	private WCheckBox activateScreenSaverCheckbox;
	private WTextField defaultVolTextField;
	private WComboBox favoritePath1ComboBox;
	private WComboBox favoritePath2ComboBox;
	private WComboBox favoritePath3ComboBox;
	private WComboBox favoritePath4ComboBox;
	private WComboBox favoritePath5ComboBox;
	private WTextField default_vol_TextField;
	/**
	 * Holds the share list read from the file configuration; only row 0 is compared when deciding
	 * whether to refresh the path boxes.
	 */
	private String[][] shareList=null;
	

	public void initComponents(String appType, String webInstanceId) {
		try {

			// out dev
			outDevComboBox = new WComboBox(this.startIndex + 1, webInstanceId);
			// The option range 1 to 3 matches the integer range bound on the next line, so every
			// selectable option is a valid OUT_DEV value.
			createComboboxItems(outDevComboBox, this.resourceType, this.startIndex + 2, webInstanceId, "$out_dev_option_", 1, 3);
			// Binds OUT_DEV with default 1; values outside 1 to 3 fail validation.
			this.initIntegerComponent("OUT_DEV", new Byte("1"), 1, 3, outDevComboBox);

			// Favorite Stations List
			favorite1TextField = new WTextField(this.startIndex + 5, webInstanceId);
			// The default is empty but the field is marked required, so the user must enter each
			// favourite before the form validates.
			WebProperty wp = this.initComponent("FAVORITE1", "", favorite1TextField);
			wp.setRequired(true);
			favorite2TextField = new WTextField(this.startIndex + 6, webInstanceId);
			wp = this.initComponent("FAVORITE2", "", favorite2TextField);
			wp.setRequired(true);
			favorite3TextField = new WTextField(this.startIndex + 7, webInstanceId);
			wp = this.initComponent("FAVORITE3", "", favorite3TextField);
			wp.setRequired(true);
			favorite4TextField = new WTextField(this.startIndex + 8, webInstanceId);
			wp = this.initComponent("FAVORITE4", "", favorite4TextField);
			wp.setRequired(true);
			favorite5TextField = new WTextField(this.startIndex + 9, webInstanceId);
			wp = this.initComponent("FAVORITE5", "", favorite5TextField);
			wp.setRequired(true);
						
			activatePinOnTopCheckbox= new WCheckBox(this.startIndex + 12,webInstanceId);
			// Auto update sends each click to the server, which lets stateChanged react
			// immediately.
			activatePinOnTopCheckbox.setAutoUpdate(true);
			this.initTextComponent("ACTIVATE_PIN_ON_TOP", Boolean.TRUE, activatePinOnTopCheckbox);
			activateScreenSaverCheckbox= new WCheckBox(this.startIndex + 13,webInstanceId);
			activateScreenSaverCheckbox.setAutoUpdate(true);
			this.initTextComponent("ACTIVATE_SCREEN_SAVER", Boolean.FALSE, activateScreenSaverCheckbox);
			
			//default volume
			defaultVolTextField = new WTextField(this.startIndex + 10, webInstanceId);
			defaultVolTextField.setTooltip("[0..100%]");
			// Default 50, accepted range 0 to 100 inclusive.
			this.initIntegerComponent("DEFAULT_VOL", new Integer(50), 0, 100, defaultVolTextField);

			// Fetched once and reused for all five boxes; their item IDs start 20 apart, so with
			// startIndex 48000 the first boxes use 48101, 48121, 48141 and so on.
			shareList=getShareList();
			favoritePath1ComboBox = new WComboBox(this.startIndex + 26, webInstanceId);
			this.initShareListComboBox(shareList,favoritePath1ComboBox,this.startIndex + 101);
			this.initTextComponent("$FAVORITE1_PATH", "", favoritePath1ComboBox);
			favoritePath2ComboBox = new WComboBox(this.startIndex + 27, webInstanceId);
			this.initShareListComboBox(shareList,favoritePath2ComboBox,this.startIndex + 121);
			this.initTextComponent("$FAVORITE2_PATH", "", favoritePath2ComboBox);
			favoritePath3ComboBox = new WComboBox(this.startIndex + 28, webInstanceId);
			this.initShareListComboBox(shareList,favoritePath3ComboBox,this.startIndex + 141);
			this.initTextComponent("$FAVORITE3_PATH", "", favoritePath3ComboBox);
			favoritePath4ComboBox = new WComboBox(this.startIndex + 29, webInstanceId);
			this.initShareListComboBox(shareList,favoritePath4ComboBox,this.startIndex + 161);
			this.initTextComponent("$FAVORITE4_PATH", "", favoritePath4ComboBox);
			favoritePath5ComboBox = new WComboBox(this.startIndex + 30, webInstanceId);
			this.initShareListComboBox(shareList,favoritePath5ComboBox,this.startIndex + 181);
			this.initTextComponent("$FAVORITE5_PATH", "", favoritePath5ComboBox);
			
			//default volume
			default_vol_TextField = new WTextField(this.startIndex + 89, webInstanceId);
			default_vol_TextField.setTooltip("[0..100]");
			this.initIntegerComponent("DEFAULT_VOL", new Byte("50"), 0, 100,default_vol_TextField);

			// user level
			this.userLevelComboBox = new WComboBox(this.startIndex + 11, webInstanceId);
			// User level items take IDs from startIndex + 80 onward.
			this.initUserLevelComboBox(this.userLevelComboBox, this.startIndex + 80);
			
			// notify GUI in order to release pending actions if needed
			WebAppActivator.notifyChannel();

		} catch (ValidationException ve) {
			// Any component after the failing one is not created and notifyChannel is not called,
			// so later fields stay null; the null checks further down depend on this.
			Logger.error("Error in initComponents!", ve);
		}
	}
	
	protected String[] getAdditionalConfigTopic() {
		// Subscribes to the pin and file configuration topics; file updates arrive in
		// additionalConfigurationUpadated.
		return new String[] { BaseWebApplication.CP_PIN_CONFIG, BaseWebApplication.CP_FILE_CONFIG };
	}
	
	public void updateDependentComponents() {

		//disable activateScreenSaver component if PIN on top is disabled
		boolean activatePinOnTop=this.getWebBooleanValue("ACTIVATE_PIN_ON_TOP");
		// Guards against a call before initComponents has run or after it aborted.
		if (this.activateScreenSaverCheckbox!=null)
			this.activateScreenSaverCheckbox.setEnabled(activatePinOnTop);
	}
	
	public void stateChanged(ChangeEvent ev) {
		// The base class handles the event first; only the pin-on-top checkbox needs extra
		// handling here.
		super.stateChanged(ev);
		
		//additional code to handle checkbox events
		WComponent cmp=((WebEvent)ev).getWComponent();
		String sessionId=((WebEvent)ev).getSessionId();
		if (cmp==activatePinOnTopCheckbox && activateScreenSaverCheckbox!=null){
			String activatePinOnTop=ev.getValue();
			// Only the exact string "true" enables; any other value, including null, disables for
			// this session alone.
			if ("true".equals(activatePinOnTop)){
				this.activateScreenSaverCheckbox.setEnabled(true,sessionId);
			}else{//activatePinOnTop is false
				this.activateScreenSaverCheckbox.setEnabled(false,sessionId);
			}
		}	
		
		// notify GUI in order to release pending actions if needed
		WebAppActivator.notifyChannel();
	
	}
	
	protected void releaseComponents(){
		super.releaseComponents();
	}
	
	protected void additionalConfigurationUpadated(String topic){
		if (topic.equals(BaseWebApplication.CP_FILE_CONFIG)){
			String[][] new_shareList=this.getShareList();
			// Compares only the first row of the new list; other rows are ignored when deciding
			// whether to refresh.
			if (isShareListChanged(new_shareList[0])){
				if (Logger.isDebugOn()) Logger.debug("Update share list");
				// The stored list is replaced before the boxes are refreshed, so later comparisons
				// use the new list.
				this.shareList=new_shareList;
				this.updateShareListComboBox(shareList,favoritePath1ComboBox,101);
				this.updateShareListComboBox(shareList,favoritePath2ComboBox,121);
				this.updateShareListComboBox(shareList,favoritePath3ComboBox,141);
				this.updateShareListComboBox(shareList,favoritePath4ComboBox,161);
				this.updateShareListComboBox(shareList,favoritePath5ComboBox,181);
			}
		}else{
			super.additionalConfigurationUpadated(topic);
		}
	}
	
	private boolean isShareListChanged(String[] newShareList) {
		// Requires shareList to be set and non-empty. Example: old row ["a","b"] and new ["a","c"]
		// have equal lengths, index 1 differs, so the result is true.
		if (newShareList.length!=this.shareList[0].length)
			return true;
		for (int i=0;i<newShareList.length;i++)
				if (!newShareList[i].equals(this.shareList[0][i]))
					return true;
		return false;
	}	
}
