/*
 * Builds the alarm application's web configuration page and maps it onto the configuration tree.
 * Its input components cover alarm timeout, ringtone, default volume and user level, plus one
 * lead-in and one snooze time shared by all days. Each weekday also gets an enabled checkbox and a
 * start time under appType/CP-AUTOMATION/CONDITIONS/PERIODICAL_TIMERS/TIMERS/<day>. initComponents
 * must run first, since it fills timerTree and the fields the other methods use. stateChanged
 * caches the typed lead-in and snooze strings, updateDependentComponents reloads them as HH:MM
 * from Monday's node, and handleSubmit writes them back in seconds to all seven day nodes.
 */
package com.zennotec.cp.impl.app.web.alarm;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

public class AlarmCPWebApplication extends BaseWebApplication 
{
	private WTextField alarmTimeoutTextField;
	private WComboBox ringToneComboBox;
	private WTextField defaultVolTimeoutTextField;
	private WTextField leadinTimeTextField;
	private WTextField snoozeTimeTextField;
	
	private WCheckBox  enabled_0_TimerCheckBox;
	private WTextField startTime_0_TextField;
	private WCheckBox  enabled_1_TimerCheckBox;
	private WTextField startTime_1_TextField;
	private WCheckBox  enabled_2_TimerCheckBox;
	private WTextField startTime_2_TextField;
	private WCheckBox  enabled_3_TimerCheckBox;
	private WTextField startTime_3_TextField;
	private WCheckBox  enabled_4_TimerCheckBox;
	private WTextField startTime_4_TextField;
	private WCheckBox  enabled_5_TimerCheckBox;
	private WTextField startTime_5_TextField;
	private WCheckBox  enabled_6_TimerCheckBox;
	private WTextField startTime_6_TextField;
	
	/**
	 * Path segments to a day's timer node; the last slot is overwritten with a day name before
	 * each lookup, so callers must set it first. It stays null until initComponents runs.
	 */
	private String[] timerTree = null;
	/**
	 * Index order matters: index i matches the _i suffix of $ENABLED_i and $START_TIME_i, and
	 * index 0 (Monday) is the node read back in updateDependentComponents.
	 */
	private static String[] daysOfWeek = new String[]{ "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };

	/**
	 * Last lead-in and snooze text, in H:M form, set by stateChanged or updateDependentComponents
	 * and parsed by handleSubmit.
	 */
	private String leadinTimeStr;
	private String snoozeTimeStr;

	public void initComponents(String appType, String webInstanceId)
	{
		// The sixth element is left empty here and filled with a day name in
		// updateDependentComponents and handleSubmit.
		timerTree = new String[]{appType, "CP-AUTOMATION", "CONDITIONS", "PERIODICAL_TIMERS", "TIMERS", ""};
		
		try 
		{
			//ALARM_TIMEOUT
			alarmTimeoutTextField = new WTextField (startIndex + 1, webInstanceId) ;
			alarmTimeoutTextField.setTooltip("[1..300]");
			// Default 60 and bounds 1 to 300 match the tooltip set just above.
			initIntegerComponent("ALARM_TIMEOUT", new Integer(60), 1, 300, alarmTimeoutTextField) ;
			
			//RINGTONE
			ringToneComboBox = new WComboBox (startIndex + 2, webInstanceId);
			WebProperty ringToneWeb = new WebProperty("RINGTONE", "");
	    	// The same offset startIndex + 101 is passed again in additionalConfigurationUpadated,
	    	// so the refreshed list replaces this one.
	    	initSoundListComboBox(ringToneComboBox, startIndex + 101);
	    	this.addComponent( ringToneComboBox, ringToneWeb) ;
			
			//DEFAULT_VOL
	    	defaultVolTimeoutTextField = new WTextField (startIndex + 11, webInstanceId) ;
			defaultVolTimeoutTextField.setTooltip("[0..100]");
			initIntegerComponent("DEFAULT_VOL", new Integer(50), 0, 100, defaultVolTimeoutTextField) ;
			
			//"USER_LEVEL"
			userLevelComboBox = new WComboBox(startIndex + 12, webInstanceId) ;
	    	initUserLevelComboBox(userLevelComboBox, startIndex + 51) ;

			
		  	//Lead in / snooze
		  	Boolean enabledDefault = Boolean.TRUE; //Always use true
		  	String startTimeDefault = "--:--"; //Always use invalid time
		  	
			leadinTimeTextField = new WTextField (startIndex + 22, webInstanceId);
			// Both time fields are marked as not real properties, so their values reach the
			// configuration through handleSubmit, which writes them into every day node. The
			// default of -1 shows as "00:00" through formatTimeProperty.
			WebProperty leadinTimeWeb = initComponent("$LEADIN_TIME", new Integer(-1), leadinTimeTextField, TIME_VALIDATOR) ;
			leadinTimeWeb.setRealProperty(false);
			leadinTimeWeb.setAllowEmpty(false) ;
			leadinTimeWeb.setFormatable(true) ;

			snoozeTimeTextField = new WTextField (startIndex + 23, webInstanceId);
			WebProperty snoozeTimeWeb = initComponent("$SNOOZE_TIME", new Integer(-1), snoozeTimeTextField, TIME_VALIDATOR) ;
			snoozeTimeWeb.setRealProperty(false);
			snoozeTimeWeb.setAllowEmpty(false) ;
			snoozeTimeWeb.setFormatable(true) ;

			
			// Each weekday gets a checkbox and a start-time field stored as $ENABLED and
			// $START_TIME in its own day node. Component ids step by 4 (20/21, 24/25 … 44/45),
			// leaving 22 and 23 for the lead-in and snooze fields.
			String timer_0_Path = appType + "/CP-AUTOMATION/CONDITIONS/PERIODICAL_TIMERS/TIMERS/" + daysOfWeek[0];
			enabled_0_TimerCheckBox = new WCheckBox(startIndex + 20, webInstanceId) ;
			initComponent("$ENABLED_0", enabledDefault, enabled_0_TimerCheckBox, "$ENABLED", timer_0_Path) ;
			startTime_0_TextField = new WTextField (startIndex + 21, webInstanceId);
			WebProperty startTimeWeb = initComponent("$START_TIME_0", startTimeDefault, startTime_0_TextField, "$START_TIME", timer_0_Path, TIME_VALIDATOR) ;
			startTimeWeb.setFormatable(true) ;
			startTimeWeb.setAllowEmpty(false);
			
			String timer_1_Path = appType + "/CP-AUTOMATION/CONDITIONS/PERIODICAL_TIMERS/TIMERS/" + daysOfWeek[1];
			enabled_1_TimerCheckBox = new WCheckBox(startIndex + 24, webInstanceId) ;
			initTextComponent("$ENABLED_1", enabledDefault, enabled_1_TimerCheckBox, "$ENABLED", timer_1_Path) ;
			startTime_1_TextField = new WTextField (startIndex + 25, webInstanceId);
			startTimeWeb = initComponent("$START_TIME_1", startTimeDefault, startTime_1_TextField, "$START_TIME", timer_1_Path, TIME_VALIDATOR) ;
			startTimeWeb.setFormatable(true) ;
			startTimeWeb.setAllowEmpty(false);

			String timer_2_Path = appType + "/CP-AUTOMATION/CONDITIONS/PERIODICAL_TIMERS/TIMERS/" + daysOfWeek[2];
			enabled_2_TimerCheckBox = new WCheckBox(startIndex + 28, webInstanceId) ;
			initTextComponent("$ENABLED_2", enabledDefault, enabled_2_TimerCheckBox, "$ENABLED", timer_2_Path) ;
			startTime_2_TextField = new WTextField (startIndex + 29, webInstanceId);
			startTimeWeb = initComponent("$START_TIME_2", startTimeDefault, startTime_2_TextField, "$START_TIME", timer_2_Path, TIME_VALIDATOR) ;
			startTimeWeb.setFormatable(true) ;
			startTimeWeb.setAllowEmpty(false);

			String timer_3_Path = appType + "/CP-AUTOMATION/CONDITIONS/PERIODICAL_TIMERS/TIMERS/" + daysOfWeek[3];
			enabled_3_TimerCheckBox = new WCheckBox(startIndex + 32, webInstanceId) ;
			initTextComponent("$ENABLED_3", enabledDefault, enabled_3_TimerCheckBox, "$ENABLED", timer_3_Path) ;
			startTime_3_TextField = new WTextField (startIndex + 33, webInstanceId);
			startTimeWeb = initComponent("$START_TIME_3", startTimeDefault, startTime_3_TextField, "$START_TIME", timer_3_Path, TIME_VALIDATOR) ;
			startTimeWeb.setFormatable(true) ;
			startTimeWeb.setAllowEmpty(false);

			String timer_4_Path = appType + "/CP-AUTOMATION/CONDITIONS/PERIODICAL_TIMERS/TIMERS/" + daysOfWeek[4];
			enabled_4_TimerCheckBox = new WCheckBox(startIndex + 36, webInstanceId) ;
			initTextComponent("$ENABLED_4", enabledDefault, enabled_4_TimerCheckBox, "$ENABLED", timer_4_Path) ;
			startTime_4_TextField = new WTextField (startIndex + 37, webInstanceId);
			startTimeWeb = initComponent("$START_TIME_4", startTimeDefault, startTime_4_TextField, "$START_TIME", timer_4_Path, TIME_VALIDATOR) ;
			startTimeWeb.setFormatable(true) ;
			startTimeWeb.setAllowEmpty(false);

			String timer_5_Path = appType + "/CP-AUTOMATION/CONDITIONS/PERIODICAL_TIMERS/TIMERS/" + daysOfWeek[5];
			enabled_5_TimerCheckBox = new WCheckBox(startIndex + 40, webInstanceId) ;
			initTextComponent("$ENABLED_5", enabledDefault, enabled_5_TimerCheckBox, "$ENABLED", timer_5_Path) ;
			startTime_5_TextField = new WTextField (startIndex + 41, webInstanceId);
			startTimeWeb = initComponent("$START_TIME_5", startTimeDefault, startTime_5_TextField, "$START_TIME", timer_5_Path, TIME_VALIDATOR) ;
			startTimeWeb.setFormatable(true) ;
			startTimeWeb.setAllowEmpty(false);

			String timer_6_Path = appType + "/CP-AUTOMATION/CONDITIONS/PERIODICAL_TIMERS/TIMERS/" + daysOfWeek[6];
			enabled_6_TimerCheckBox = new WCheckBox(startIndex + 44, webInstanceId) ;
			initTextComponent("$ENABLED_6", enabledDefault, enabled_6_TimerCheckBox, "$ENABLED", timer_6_Path) ;
			startTime_6_TextField = new WTextField (startIndex + 45, webInstanceId);
			startTimeWeb = initComponent("$START_TIME_6", startTimeDefault, startTime_6_TextField, "$START_TIME", timer_6_Path, TIME_VALIDATOR) ;
			startTimeWeb.setFormatable(true) ;
			startTimeWeb.setAllowEmpty(false);

			// Called once all components are registered, and again after every change in
			// stateChanged.
			WebAppActivator.notifyChannel();
		} 
		catch (ValidationException e) 
		{
			// A validation failure ends initialization early, so every component created after the
			// failing one stays null.
			Logger.error("Error in initComponents!", e);
		}
	}

	public void stateChanged(ChangeEvent event) 
	{
		super.stateChanged(event);
		
		// The cast expects every ChangeEvent delivered here to be a WebEvent; any other kind
		// throws ClassCastException.
		WComponent cmp= ((WebEvent)event).getWComponent();
		((WebEvent)event).getSessionId() ;
		String value = event.getValue();
		
		if (cmp instanceof WInput) 
		{

			WInput input = (WInput) cmp;
			// The component name is the property name given at registration, such as
			// "$LEADIN_TIME".
			String property = input.getName();
	
			// Only the two shared times are cached here; super.stateChanged has already handled
			// the event for every component.
			if (property.equals("$LEADIN_TIME"))
			{
				leadinTimeStr = value;
			}
			else if (property.equals("$SNOOZE_TIME"))
			{
				snoozeTimeStr = value;
			}
		}
		
		WebAppActivator.notifyChannel();
	}
	
	protected void updateDependentComponents() 
	{
		//Set lead in / snooze
		timerTree[5] = daysOfWeek[0];
		
		// Monday's node stands for all days because handleSubmit writes the same values to each
		// one. A missing value gives 0, shown as "00:00".
		int leadinTime = getConfigIntegerValue(timerTree, "$LEADIN_TIME", 0);
		int snoozeTime = getConfigIntegerValue(timerTree, "$SNOOZE_TIME", 0);

		// Remove session value
		leadinTimeTextField.removeValueSessionValues() ;
		
		// Update the field from the property value
		leadinTimeStr = formatTimeProperty(leadinTime);
		
		// If the field rejects the value it keeps its old content, while leadinTimeStr still holds
		// the formatted string that handleSubmit will use.
		try { leadinTimeTextField.setValue(leadinTimeStr);	} catch (ValidationException ve) { }


		// Remove session value
		snoozeTimeTextField.removeValueSessionValues() ;
		
		// Update the field from the property value
		snoozeTimeStr = formatTimeProperty(snoozeTime);
		
		try { snoozeTimeTextField.setValue(snoozeTimeStr);	} catch (ValidationException ve) { }
	}
	
	protected void handleSubmit(ConfigNode rootNode)
	{
		// Converts the cached strings to seconds, for example "01:30" gives (1*60+30)*60 = 5400.
		int leadinTime = formatTimeComponent(leadinTimeStr);
		int snoozeTime = formatTimeComponent(snoozeTimeStr);

		for (int i=0;i<daysOfWeek.length;i++)
		{
			// Reuses the shared timerTree array, pointing its last slot at each day in turn so
			// that all seven nodes get identical values.
			timerTree[5] = daysOfWeek[i];
			
			ConfigNode timerNode = getConfigNode(timerTree, false) ;
			
			timerNode.setProperty("$LEADIN_TIME", new Integer(leadinTime));
			timerNode.setProperty("$SNOOZE_TIME", new Integer(snoozeTime));
		}
	}
	
	private String formatTimeProperty(int seconds)
	{
		// Example: 5400 gives mins 90 and hours 1, then mins 30, which yields "01:30". Leftover
		// seconds are dropped, so 59 gives "00:00", and -1 also gives "00:00" because integer
		// division rounds toward zero.
		int mins = seconds / 60;
		int hours = mins / 60;
		mins = mins - (hours * 60);
		
		String hoursStr = "" + hours;
		if (hours < 10) hoursStr = "0" + hoursStr; 
		
		String minStr = "" + mins;
		if (mins < 10) minStr = "0" + minStr; 
		
		return hoursStr + ":" + minStr;
	}
	
	private int formatTimeComponent(String value)
	{
		// Expects text with a colon; without one, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException. Non-numeric parts throw NumberFormatException.
		int index = value.indexOf(":");
		int hours = Integer.parseInt(value.substring(0, index));
		int mins = Integer.parseInt(value.substring(index + 1,value.length()));

		return ((hours * 60) + mins) * 60;
	}

	protected String formatComponentValue(String property, String componentValue)
	{
		// For the time properties, an empty input becomes null and any other text passes through
		// unchanged; all other properties use the base formatting.
		if (property.equals("$LEADIN_TIME") || (property.equals("$SNOOZE_TIME")) || (property.startsWith("$START_TIME")))
		{
			if ("".equals(componentValue))
			{
				return null;
			}
			return componentValue;
		}
		else
		{
			return super.formatComponentValue(property, componentValue);
		}
	}
	
	protected String formatPropertyValue(String property, String propertyValue)
	{
		if (property.equals("$LEADIN_TIME") || (property.equals("$SNOOZE_TIME")) || (property.startsWith("$START_TIME")))
		{
			return formatTime(propertyValue);
		}
		else
		{
			return super.formatPropertyValue(property, propertyValue);
		}
	}
	
	protected String [] getAdditionalConfigTopic()
	{
		// Asks for these two topics in addition to the normal configuration updates; they arrive
		// in additionalConfigurationUpadated.
		return new String[]{SHELL_INITED, CP_PIN_CONFIG};
	}
	
	protected void additionalConfigurationUpadated(String topic)
	{
		// SHELL_INITED rebuilds the ringtone list with the same offset used in initComponents; any
		// other topic, including CP_PIN_CONFIG, is handled by the base class.
		if (topic.equals(SHELL_INITED))
		{
			updateSoundListComboBox(ringToneComboBox, startIndex + 101) ;
		}
		else
		{
			super.additionalConfigurationUpadated(topic) ;
		}
	}
}
