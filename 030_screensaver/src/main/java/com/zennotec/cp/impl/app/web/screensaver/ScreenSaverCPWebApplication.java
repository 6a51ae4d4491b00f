/*
 * Builds the screen saver settings form and keeps its fields enabled or disabled to match the
 * chosen timeout and screen saver type. initComponents creates each widget, fills combo boxes from
 * resources and binds it to a config key with a default and a range. updateDependentComponents
 * applies the enable rules from the stored config values. stateChanged applies the same rules for
 * one session from the value that just changed. Both then re-validate DIA_PATH, because its
 * enabled state depends on the type.
 */
package com.zennotec.cp.impl.app.web.screensaver;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * The component fields are set in initComponents and compared by identity in stateChanged, so they
 * must be created before any change event arrives.
 */
public class ScreenSaverCPWebApplication extends BaseWebApplication {

	// define all used components
	private WComboBox timeoutStartComboBox;
	private WComboBox timeoutDisplayOffComboBox;
	private WCheckBox showStatusbarCheckbox;
	private WComboBox typeComboBox;
	private WTextField diaPathTextField;
	private WComboBox diaTransEfectComboBox;
	private WTextField diaIntervalTextField;
	private WComboBox diaRandomComboBox;
	private WComboBox clockTypeComboBox;
	private WCheckBox clockshowSecsCheckbox;
	
	/**
	 * Initialize the screen saver cp web application
	 * override the BaseWebApplication.initComponents
	 */
	public void initComponents(final String appType, final String webInstanceId) {
		// If a ValidationException is thrown, the remaining steps in this block are skipped: later
		// components stay null and notifyChannel is not called.
		try {
            // CREATE FORM COMPONENTS
			
			timeoutStartComboBox = new WComboBox(startIndex + 1, webInstanceId);
			// The item range 1..7 matches the bounds given to initIntegerComponent on the next
			// line, so every stored value in range has a matching combo box item; default 3 lies
			// inside it.
			BaseWebApplication.createComboboxItems(timeoutStartComboBox, resourceType, startIndex+13, webInstanceId, "$option_timeout_", (byte)1, (byte)7);
			initIntegerComponent("TIMEOUT_START", new Byte("3"), (byte)1, (byte)7, timeoutStartComboBox);
			
			timeoutDisplayOffComboBox = new WComboBox(startIndex + 2, webInstanceId);
			BaseWebApplication.createComboboxItems(timeoutDisplayOffComboBox, resourceType, startIndex+35, webInstanceId, "$option_timeout_dispaly_off_", (byte)1, (byte)7);
			initIntegerComponent("TIMEOUT_DISPLAY_OFF", new Byte("5"), (byte)1, (byte)7, timeoutDisplayOffComboBox);
			
			showStatusbarCheckbox = new WCheckBox(startIndex + 3, webInstanceId);
			initComponent("SHOW_STATUSBAR", Boolean.FALSE, showStatusbarCheckbox);
			
			typeComboBox = new WComboBox(startIndex + 4, webInstanceId);
			// Type has four options (1..4), but only 1 and 3 enable extra fields below; types 2
			// and 4 leave both the slide path and the clock fields disabled.
			BaseWebApplication.createComboboxItems(typeComboBox, resourceType, startIndex+21, webInstanceId, "$option_type_", (byte)1, (byte)4);
			initIntegerComponent("TYPE", new Byte("3"), (byte)1, (byte)4, typeComboBox);
			// Auto update makes a type change reach stateChanged at once, which is what lets the
			// slide and clock fields toggle without a submit.
			typeComboBox.setAutoUpdate(true); // this means we need to call stateChanged on updates
			
			diaPathTextField = new WTextField(startIndex + 6, webInstanceId);
			initComponent("DIA_PATH", "slides", diaPathTextField);

			diaTransEfectComboBox = new WComboBox(startIndex + 7, webInstanceId);
			BaseWebApplication.createComboboxItems(diaTransEfectComboBox, resourceType, startIndex+25, webInstanceId, "$option_dia_trans_efect_", (byte)1, (byte)5);
			initIntegerComponent("DIA_TRANS_EFFECT", new Byte("2"), (byte)1, (byte)5, diaTransEfectComboBox);
			
			diaIntervalTextField = new WTextField(startIndex + 8, webInstanceId);
			diaIntervalTextField.setTooltip("[5..120]");
			// The bounds 5..120 match the tooltip text set above; both fit in a byte, whose
			// maximum is 127.
			initIntegerComponent("DIA_INTERVAL", new Byte("10"), (byte)5, (byte)120, diaIntervalTextField);

			diaRandomComboBox = new WComboBox(startIndex + 9, webInstanceId);
			BaseWebApplication.createComboboxItems(diaRandomComboBox, resourceType, startIndex+30, webInstanceId, "$option_dia_random_", (byte)1, (byte)2);
			initIntegerComponent("DIA_RANDOM", new Byte("2"), (byte)1, (byte)2, diaRandomComboBox);
			
			clockTypeComboBox = new WComboBox(startIndex + 10, webInstanceId);
			BaseWebApplication.createComboboxItems(clockTypeComboBox, resourceType, startIndex+32, webInstanceId, "$option_clock_type_", (byte)1, (byte)2);
			initIntegerComponent("CLOCK_TYPE", new Byte("2"), (byte)1, (byte)2, clockTypeComboBox);
			
			clockshowSecsCheckbox = new WCheckBox(startIndex + 11, webInstanceId);
			initComponent("CLOCK_SHOW_SECS", Boolean.TRUE, clockshowSecsCheckbox);
	        
			// userLevelComboBox is not declared among the fields here, so it comes from
			// BaseWebApplication; it is only created and initialised in this method.
			userLevelComboBox = new WComboBox(startIndex + 12, webInstanceId);
			initUserLevelComboBox(userLevelComboBox, startIndex+50);
			
            // Runs only after every component was created without a ValidationException.
            WebAppActivator.notifyChannel();
		}
		catch (ValidationException e) {
            Logger.error("Error in initComponents!", e); //$NON-NLS-1$
		}
	}

	/**
	 * Call this method to enable or disable dependent components.
	 * Use update Methods to update the admin config web pages.
	 */
	public void updateDependentComponents() {
		// Reads the stored config values rather than form input, so the result reflects the saved
		// configuration for every viewer, using the setEnabled overload without a session id.
		byte timeOutStart = getWebByteValue("TIMEOUT_START");
		byte type = getWebByteValue("TYPE");
		
		// timeout 1 disables the screen saver, type 1 is the slide show, type 3 the clock
		if(timeOutStart == 1 ){
			setEnabled(showStatusbarCheckbox, false);
			setEnabled(typeComboBox, false);
			setEnabled(diaPathTextField, false);
			setEnabled(diaTransEfectComboBox, false);
			setEnabled(diaIntervalTextField, false);
			setEnabled(diaRandomComboBox, false);
			setEnabled(clockTypeComboBox, false);
			setEnabled(clockshowSecsCheckbox, false);
			setEnabled(userLevelComboBox, false);
		}else{
			setEnabled(showStatusbarCheckbox, true);
			setEnabled(typeComboBox, true);
			// Example: with TIMEOUT_START 4 and TYPE 1, the slide path is enabled and both clock
			// controls are disabled; with TYPE 3 it is the other way round.
			setEnabled(diaPathTextField, type == 1);
			// The transition effect, interval and random order stay enabled for every type once
			// the timeout is not 1.
			setEnabled(diaTransEfectComboBox, true);
			setEnabled(diaIntervalTextField, true);
			setEnabled(diaRandomComboBox, true);
			setEnabled(clockTypeComboBox, type == 3);
			setEnabled(clockshowSecsCheckbox, type == 3);
			setEnabled(userLevelComboBox, true);
		}
		// Force re-validation if some of the fields change
		validate("DIA_PATH", null);
	}
	
	/**
	 * @see com.zennotec.cp.app.web.BaseWebApplication#stateChanged(org.welnetra.services.wgui.event.ChangeEvent)
	 */
	public void stateChanged(final ChangeEvent event) {
		// The base class handles the event before the enable rules below are applied.
		super.stateChanged(event);
		
		// enable or disable the components depending on the changed component
        WComponent cmp = ((WebEvent) event).getWComponent();
		// Every setEnabled call below passes this session id, so the changes apply to the form of
		// the session that raised the event.
		String sessionId = ((WebEvent) event).getSessionId();
        event.getValue();
		if (cmp == timeoutStartComboBox) {
			// A value that is not a decimal byte makes parseByte throw NumberFormatException out
			// of this method, skipping the re-validation and notification below.
			byte timeOutStart = Byte.parseByte(event.getValue());
			if(timeOutStart == 1){
				setEnabled(showStatusbarCheckbox, false, sessionId);
				setEnabled(typeComboBox, false, sessionId);
				setEnabled(diaPathTextField, false, sessionId);
				setEnabled(diaTransEfectComboBox, false, sessionId);
				setEnabled(diaIntervalTextField, false, sessionId);
				setEnabled(diaRandomComboBox, false, sessionId);
				setEnabled(clockTypeComboBox, false, sessionId);
				setEnabled(clockshowSecsCheckbox, false, sessionId);
				setEnabled(userLevelComboBox, false, sessionId);
			}else{
				setEnabled(showStatusbarCheckbox, true, sessionId );
				setEnabled(typeComboBox, true, sessionId);
				// The type comes from this session's form as a string, so it is compared with "1"
				// and "3" instead of being parsed; a null value simply disables the type-specific
				// fields.
				String type = getFormValue(typeComboBox, sessionId);
				setEnabled(diaPathTextField, "1".equals(type), sessionId);
				setEnabled(diaTransEfectComboBox, true, sessionId);
				setEnabled(diaIntervalTextField, true, sessionId);
				setEnabled(diaRandomComboBox, true, sessionId);
				setEnabled(clockTypeComboBox, "3".equals(type), sessionId);
				setEnabled(clockshowSecsCheckbox, "3".equals(type), sessionId);
				setEnabled(userLevelComboBox, true, sessionId);
			}
		}
		else if (cmp == typeComboBox) {
			// Only the fields that depend on the type are toggled here; the other components keep
			// the state set when the timeout last changed.
			byte type = Byte.parseByte(event.getValue());
			setEnabled(diaPathTextField, type == 1, sessionId);
			setEnabled(clockTypeComboBox, type == 3, sessionId);
			setEnabled(clockshowSecsCheckbox, type == 3, sessionId);
		}
		// Force re-validation if some of the fields change
		validate("DIA_PATH", sessionId);
        // Called after every change event, whichever component raised it.
        WebAppActivator.notifyChannel();
	}
	
	/**
	 * Get a list of additional configuration topics, configuration for several 
	 * topics is handled with the same ScreenSaverCPWebApplication instance.
	 */
	protected String[] getAdditionalConfigTopic(){
		// A new one-element array is returned on each call, holding only CP_PIN_CONFIG.
		return new String[] {CP_PIN_CONFIG};
	}
}
