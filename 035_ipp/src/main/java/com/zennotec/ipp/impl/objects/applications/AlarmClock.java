/*
 * Builds and maintains the "CP-ALARM" configuration tree of an alarm-clock application. The tree
 * holds data points, automation commands, four sequences and one rule per weekday and event. The
 * static block loads the metadata before any instance exists, because later property-descriptor
 * lookups read from it. The constructor and resetConfiguration both run initConfiguration while
 * DoManager history recording is paused, so the generated structure is not recorded as user edits.
 * setAlwaysStoredValues writes default values for a fixed set of descriptors and for the ringtone
 * into the configuration.
 */
package com.zennotec.ipp.impl.objects.applications;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.util.Arrays;
import java.util.List;

public class AlarmClock extends BasicApplication {

	private static final String GENERIC_ID = "AlarmClock";
	

	/**
	 * Order matters: the outer loop in initConfiguration takes each name in turn to form rule
	 * names and PERIODICAL_TIMER condition IDs.
	 */
	private static final String[] weekdays = { "Monday", "Tuesday", "Wednesday",
			"Thursday", "Friday", "Saturday", "Sunday" };
	/**
	 * The index of each suffix also picks the sequence, so ".leadin" maps to SEQUENCE0, "" to
	 * SEQUENCE1, ".snooze" to SEQUENCE2 and ".stop" to SEQUENCE3.
	 */
	private static final String[] events = { ".leadin", "", ".snooze", ".stop" };
	
	/**
	 * Keys that setAlwaysStoredValues resets to their defaults: start time, start date and enabled
	 * for each of the seven days, plus three keys that exist only for Monday. Each key must
	 * resolve in the loaded metadata, because the lookup result is used without a null check.
	 */
	private static final String[] ALWAYS_STORES_PDS = {
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Monday.$START_TIME",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Monday.$START_DATE",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Monday.$ENABLED",
		
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Tuesday.$START_TIME",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Tuesday.$START_DATE",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Tuesday.$ENABLED",

		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Wednesday.$START_TIME",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Wednesday.$START_DATE",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Wednesday.$ENABLED",

		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Thursday.$START_TIME",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Thursday.$START_DATE",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Thursday.$ENABLED",

		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Friday.$START_TIME",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Friday.$START_DATE",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Friday.$ENABLED",

		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Saturday.$START_TIME",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Saturday.$START_DATE",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Saturday.$ENABLED",

		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Sunday.$START_TIME",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Sunday.$START_DATE",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Sunday.$ENABLED",

		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Monday.$EVENT_ON_CONFIRM",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Monday.$SNOOZE_TIME",
		"CP-ALARM.CP-AUTOMATION.CONDITIONS.PERIODICAL_TIMERS.TIMERS.Monday.$LEADIN_TIME"};
	
	
	/**
	 * Exposed through getAdditionalConfigurations.
	 */
	private static final String[] ADD_CFGS = {"alarm"};
	
	static {
		// Runs once at class initialisation. The localized file name is built from the current
		// language, for example "AlarmClock_" + language + ".properties".
		MetaDataManager.load(
				GENERIC_ID,
				AlarmClock.class
						.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/AlarmClock_properties.xml"),
				AlarmClock.class
						.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/AlarmClock_"
								+ MetaDataManager.getLocalizationLanguage()
								+ ".properties"));
	}

	public AlarmClock() throws IPPObjectOperationException {
		// A null parent is passed, and the object is not a library template.
		this(null, false);
	}

	public AlarmClock(IGenericContainer parent, boolean libraryTemplate)
			throws IPPObjectOperationException {
		super(parent, libraryTemplate);
		// Pausing history keeps the default structure built by initConfiguration out of the undo
		// history. Recording is started again right after.
		DoManager.getInstance().stopAddToHistoryState();
		initConfiguration();
		DoManager.getInstance().startAddToHistoryState();
	}

	@Override
	protected String getAppSavePath() {
		return "singletons";
	}

	@Override
	protected String getGenericID() {
		return GENERIC_ID;
	}

	@Override
	protected PropertyDescriptor getNamePD() {
		// Looks up the title descriptor under the cfgName prefix, e.g. "CP-ALARM.TITLE".
		return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
	}

	@Override
	public String getGroup() {
		return "app.group.extras";
	}

	@Override
	public boolean isCompact() {
		return false;
	}

	@Override
	protected String getCfgName() {
		return "CP-ALARM";
	}
	
	/**
	 * apply always stored values
	 * 
	 * @param clock AlarmClock instance
	 */
	private void setAlwaysStoredValues(AlarmClock clock) {
		// always stored values - set PDs with default value
		for (int i = 0; i < ALWAYS_STORES_PDS.length; i++) {
			PropertyDescriptor storeAlwaysPD = (PropertyDescriptor) MetaDataManager
					.get(ALWAYS_STORES_PDS[i]);
			// The default is asked for with a null resource, so it does not depend on any
			// particular instance.
			storeAlwaysPD.setValue(clock, storeAlwaysPD.getDefaultValue(null));
		}
		// always stored config values
		// CP-ALARM.RINGTONE
		PropertyDescriptor ringtonePD = (PropertyDescriptor) MetaDataManager
				.get("CP-ALARM.RINGTONE");
		// The ringtone is written straight onto the config node rather than through the
		// descriptor. A null or empty default leaves RINGTONE untouched.
		String value = (String) ringtonePD.getDefaultValue(null);

		if (value != null && !"".equals(value)) {
			clock.getNode().setProperty("RINGTONE", value);
		}
	}

	public Status isValid() {
		// No checks are made, so validation always passes.
		return Status.OK_STATUS;
	}

	/**
	 * Always false.
	 */
	public boolean hasCustomEditor() {
		return false;
	}

	/**
	 * Restores the configuration to its default state.
	 */
	public void resetConfiguration() {
		// This runs before, and outside of, the undoable operation below.
		CPResourceManager.delete(this);
		// The order inside the operation matters: clear first, then pause history so the rebuild
		// and the defaults are not recorded as separate edits, then resume.
		Runnable op = new Runnable() {
			public void run() {
				// first clear all PDs in the config
				configuration.clearAll();
				// then stop add to history
				DoManager.getInstance().stopAddToHistoryState();
				// re-init config
				initConfiguration();
				// apply always stored values
				setAlwaysStoredValues(AlarmClock.this);
				// now start to add changes to history
				DoManager.getInstance().startAddToHistoryState();
			}
		};
		// The operation executes between startBackwardBatch and stopBackwardBatch on the shared
		// DoManager instance.
		DoManager.getInstance().startBackwardBatch();
		DoManager.getInstance().execute(
				new ConfigurationUpdateOperation(this, op, true));
		DoManager.getInstance().stopBackwardBatch();
	}

	/**
	 * sets up the primitive configuration for the AlarmClock app. It defines
	 * automation.rules (One for each day of the week and it's defined events)
	 * for which they'll do nothing.
	 */
	private void initConfiguration() {
		// The root node of this application; every child below is attached under it.
		ConfigNode node = getNode();

		// always stored values
		setAlwaysStoredValues(this);

		// CP-ALARM.DATA_POINTS
		ConfigNode dataPoints = node.getChild("DATA_POINTS");
		// Existing containers are reused, so DATA_POINTS, CP-AUTOMATION, COMMANDS, DP_COMMANDS and
		// SEQUENCES are created only when absent.
		if (dataPoints == null) {
			dataPoints = new ConfigNode();
			dataPoints.setName("DATA_POINTS");
			node.addChild(dataPoints);
		}

		// CP-ALARM.CP-AUTOMATION
		ConfigNode automation = node.getChild("CP-AUTOMATION");
		if (automation == null) {
			automation = new ConfigNode();
			automation.setName("CP-AUTOMATION");
			node.addChild(automation);
		}

		// CP-ALARM.CP-AUTOMATION.COMMANDS
		ConfigNode commands = automation.getChild("COMMANDS");
		if (commands == null) {
			commands = new ConfigNode();
			commands.setName("COMMANDS");
			automation.addChild(commands);
		}

		// CP-ALARM.CP-AUTOMATION.COMMANDS.DP_COMMANDS
		ConfigNode dpCommands = commands.getChild("DP_COMMANDS");
		if (dpCommands == null) {
			dpCommands = new ConfigNode();
			dpCommands.setName("DP_COMMANDS");
			commands.addChild(dpCommands);
		}

		// CP-ALARM.CP-AUTOMATION.SEQUENCES
		ConfigNode sequences = automation.getChild("SEQUENCES");
		if (sequences == null) {
			sequences = new ConfigNode();
			sequences.setName("SEQUENCES");
			automation.addChild(sequences);
		}

		// 4 sequences
		for (int i = 0; i < 4; i++) {
			// CP-ALARM.CP-AUTOMATION.SEQUENCES.SEQUENCEi
			ConfigNode seq = new ConfigNode();
			// Unlike the containers above, SEQUENCE0 to SEQUENCE3 and RULES are added without
			// first checking for existing children.
			seq.setName("SEQUENCE" + i);
			sequences.addChild(seq);
		}

		// CP-ALARM.CP-AUTOMATION.RULES
		ConfigNode rules = new ConfigNode();
		rules.setName("RULES");
		automation.addChild(rules);

		// 7 * 4 rules
		// ex. CP-ALARM.CP-AUTOMATION.RULES.Monday
		for (int i = 0; i < 7; i++) {
			// 4 different rule types each weekday
			for (int j = 0; j < 4; j++) {
				// 7 weekdays times 4 events gives 28 rules.
				ConfigNode rule = new ConfigNode();
				// ex. CP-ALARM.CP-AUTOMATION.RULES.Monday
				rule.setName(weekdays[i] + events[j]);
				rule.setProperty("$CONDITION_TYPE_ID",
						"PERIODICAL_TIMER." + weekdays[i] + events[j]);
				// j indexes both the event suffix and the sequence. Example: Monday with ".snooze"
				// gives rule "Monday.snooze", condition "PERIODICAL_TIMER.Monday.snooze" and
				// command "SEQUENCE.SEQUENCE2".
				rule.setProperty("$COMMAND_TYPE_ID", "SEQUENCE.SEQUENCE" + j);
				rules.addChild(rule);
			}
		}
	}

	public List<String> getAdditionalConfigurations() {
		// The list is a fixed-size view backed by ADD_CFGS.
		return Arrays.asList(ADD_CFGS);
	}
}
