/*
 * Loads and saves a weekly-timer application's automation configuration. readData makes sure the
 * CP-AUTOMATION tree (CONDITIONS > PERIODICAL_TIMERS > TIMERS and SPECIAL_DAYS, RULES, COMMANDS >
 * DP_COMMANDS) exists, caches its nodes, and rebuilds timers, programs and day flags from those
 * nodes plus the localized names held by the resource manager. applyChanges goes through
 * writeData, which runs a WrappingOperation; that operation snapshots the node and names into a
 * WriteDataOperation, which calls internalWriteData to rewrite everything from the in-memory
 * timers and keeps the after state for redo. Index conventions tie the two directions together:
 * timer i uses DP(i+2) for release and DP(i+1000) for action, and program j of timer i uses WPi_Tj
 * for both its timer and rule nodes and COMMAND(i*10+j) for its command.
 */
package com.zennotec.ipp.impl.editors.app.simple.weekly;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.DataTypePropertyDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.EditorArea;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.editors.core.app.EditorUtils;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.library.core.LibraryView;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;

public class SimpleWeeklyTimerLogic extends SimpleWeeklyTimerEditor {

	/**
	 * These cached nodes are assigned only in readData; internalWriteData clears and refills them,
	 * so readData must have run before any write.
	 */
	private ConfigNode cnTimers;
	private ConfigNode cnSpecialDays;
	private ConfigNode cnRules;
	private ConfigNode dpCommands;

	/**
	 * Slot count per timer: readData always builds an array of this length, and the name keys
	 * $TIMER_NAME0 to $TIMER_NAME9 cover it. Because j stays below 10, COMMAND(i*10+j) is unique,
	 * e.g. timer 2, program 3 gives COMMAND23.
	 */
	protected final static int PROGRAMS_MAX_COUNT = 10;

	/**
	 * Index k is the day number used by the program's selected-day flags (0 = monday). Both
	 * parsing and building $SKIP_DAYS use these lowercase names.
	 */
	public final static String[] DAYS_OF_WEEK = { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" };

	public SimpleWeeklyTimerLogic(Shell parent, SimpleWeeklyTimersApplication appl) {
		super(parent, appl);
	}

	public SimpleWeeklyTimerLogic(Shell parent, int style) {
		super(parent, style);
	}

	/** read data from appropriate variables into dialog internal variables */
	@Override
	public void readData() {
		CPResourceManager manager = CPResourceManager.getInstance(getApplicationPanel());

		// appl node
		ConfigNode cnAutomation = appl.getNode().getChild("CP-AUTOMATION");
		// Each level is created when missing, so after this chain every cached field is non-null
		// even for an application that has never been saved.
		if (cnAutomation == null) {
			cnAutomation = new ConfigNode();
			cnAutomation.setName("CP-AUTOMATION");
			appl.getNode().addChild(cnAutomation);
		}

		// conditions node
		ConfigNode cnConditions = cnAutomation.getChild("CONDITIONS");
		if (cnConditions == null) {
			cnConditions = new ConfigNode();
			cnConditions.setName("CONDITIONS");
			cnAutomation.addChild(cnConditions);
		}

		// periodic timers node
		ConfigNode cnPeriodicalTimers = cnConditions.getChild("PERIODICAL_TIMERS");
		if (cnPeriodicalTimers == null) {
			cnPeriodicalTimers = new ConfigNode();
			cnPeriodicalTimers.setName("PERIODICAL_TIMERS");
			cnConditions.addChild(cnPeriodicalTimers);
		}

		// timers
		cnTimers = cnPeriodicalTimers.getChild("TIMERS");
		if (cnTimers == null) {
			cnTimers = new ConfigNode();
			cnTimers.setName("TIMERS");
			cnPeriodicalTimers.addChild(cnTimers);
		}

		// special days
		cnSpecialDays = cnPeriodicalTimers.getChild("SPECIAL_DAYS");
		if (cnSpecialDays == null) {
			cnSpecialDays = new ConfigNode();
			cnSpecialDays.setName("SPECIAL_DAYS");
			cnPeriodicalTimers.addChild(cnSpecialDays);
		}

		// rules
		cnRules = cnAutomation.getChild("RULES");
		if (cnRules == null) {
			cnRules = new ConfigNode();
			cnRules.setName("RULES");
			cnAutomation.addChild(cnRules);
		}

		// commands
		ConfigNode commands = cnAutomation.getChild("COMMANDS");
		if (commands == null) {
			commands = new ConfigNode();
			commands.setName("COMMANDS");
			cnAutomation.addChild(commands);
		}

		// DP commands
		dpCommands = commands.getChild("DP_COMMANDS");
		if (dpCommands == null) {
			dpCommands = new ConfigNode();
			dpCommands.setName("DP_COMMANDS");
			commands.addChild(dpCommands);
		}

		// weekly timers
		appl.clearWeeklyTimers();

		//DataPoints node
		ConfigNode dataPoints = appl.getNode().getChild("DATA_POINTS");

		manager.get(appl, "test");
		int maxCount = manager.getResourceCount(appl);

		// load timers
		for (int i = 0; i < maxCount; i++) {
			// pick up timer name
			String timerName = manager.get(appl, "NAMES.PROGRAM" + i + ".$NAME");
			// Timers are expected to be numbered without gaps from 0: the first missing name ends
			// loading even if maxCount allows more.
			if (timerName == null) {
				//no more timers
				break;
			}

			SimpleWeeklyTimer timer = new SimpleWeeklyTimer();
			appl.addWeeklyTimer(timer);

			//name
			timer.setName(timerName);

			//release GA
			ConfigNode dp = dataPoints.getChild("DP" + (i + 2));
			// Release address lives in DP(i+2), e.g. timer 0 uses DP2, which keeps clear of DP0
			// and DP1 that the write side never removes.
			timer.setReleaseGA(dp != null ? (GroupAddress) dp.getProperty("$ADDR0") : null);

			//action GA
			dp = dataPoints.getChild("DP" + (i + 1000));
			// Action address lives in DP(i+1000), e.g. timer 0 uses DP1000. From here on dp refers
			// to the action node, which decides below whether command values are loaded.
			timer.setActionGA(dp != null ? (GroupAddress) dp.getProperty("$ADDR0") : null);

			//programs
			SimpleWeeklyTimerProgram[] programs = new SimpleWeeklyTimerProgram[PROGRAMS_MAX_COUNT];
			for (int j = 0; j < PROGRAMS_MAX_COUNT; j++) {
				// pick up program name
				String sceneName = manager.get(appl, "NAMES.PROGRAM" + i + ".$TIMER_NAME" + j);

				//append the timer name if it is not empty
				if (sceneName != null && !manager.get(appl, "NAMES.PROGRAM" + i + ".$NAME").equals("")) {
					sceneName = sceneName + " " + manager.get(appl, "NAMES.PROGRAM" + i + ".$NAME");
				}

				SimpleWeeklyTimerProgram program = new SimpleWeeklyTimerProgram();

				// A slot without a stored name stays a default program; its config node is not
				// read at all.
				if (sceneName != null) {
					program.setTimerName(sceneName);

					//pick up data for program # j
					ConfigNode cnScene = cnTimers.getChild("WP" + i + "_T" + j);

					if (cnScene != null) {
						// start date
						program.setStartDate((String) cnScene.getProperty("$START_DATE"));

						// start time
						program.setStartTime((String) cnScene.getProperty("$START_TIME"));

						//skip days
						String skipDays = (String) cnScene.getProperty("$SKIP_DAYS");
						// A day counts as selected when its name does not occur in the lowercased
						// skip list, e.g. "Saturday,Sunday" leaves monday to friday selected.
						skipDays = skipDays.toLowerCase();
						for (int k = 0; k < 7; k++) {
							program.setSelectedDay(k, skipDays.indexOf(DAYS_OF_WEEK[k]) == -1);
						}

						// active
						Boolean enabledProperty = (Boolean) cnScene.getProperty("$ENABLED");
						// A missing $ENABLED means the program is active.
						if (enabledProperty == null) {
							enabledProperty = true;
						}
						program.setActive(enabledProperty);

						//special days
						String specialDays = (String) cnScene.getProperty("$SPECIAL_DAYS");

						if (specialDays != null) {
							StringTokenizer tokenizer = new StringTokenizer(specialDays, ",");

							//only first day
							String tokenString = tokenizer.nextToken().trim();

							program.setVacation(Integer.parseInt(tokenString));
						}

						// astro
						program.setAstro((Boolean) cnScene.getProperty("$IS_ASTRO"));

						// limited
						boolean limited = (Boolean) cnScene.getProperty("$IS_LIMITED");
						program.setLimited(limited);
						// Early and late bounds are read only for limited programs, matching the
						// write side, which stores them only in that case.
						if (limited) {
							program.setEarlyTime((String) cnScene.getProperty("$NOT_BEFORE"));
							program.setLateTime((String) cnScene.getProperty("$NOT_AFTER"));
						}

						//rules
						ConfigNode cnRule = cnRules.getChild("WP" + i + "_T" + j);
						// The stored program's rule flag is overridden only when $ENABLED exists
						// on the rule; the write side stores it only for disabled rules.
						if (cnRule != null) {
							Boolean enabled = (Boolean) cnRule.getProperty("$ENABLED");
							if (enabled != null) {
								program.setRuleEnabled(enabled);
							}
						}

						//commands
						ConfigNode command = dpCommands.getChild("COMMAND" + (i * 10 + j));
						// Command values are loaded only when the action data point exists. A
						// missing $DP(i+1000) value falls back to the default for the action
						// address's type.
						if (command != null && dp != null) {
							Object dpValue = command.getProperty("$DP" + (i + 1000));
							if (dpValue == null) {
								//get right default value
								dpValue = SimpleWeeklyTimersApplication.getDefaultDPValue((GroupAddress) dp.getProperty("$ADDR0"));
							}
							program.setDPValue(dpValue);
						}
						SimpleWeeklyTimersApplication.setValuesToProgram(timer, program);
					}
				}

				programs[j] = program;
			}

			timer.setPrograms(programs);

			tempTimers.add(timer.clone());
		}

		//specialDays
		String specialDaysStr = (String) cnSpecialDays.getProperty("$SPECIAL_DAY0");

		// One flag per day of the year, sized 366 to cover leap years; day number n sets index
		// n-1, so "1" sets spDaysArr[0].
		int[] spDaysArr = new int[366];

		if (specialDaysStr != null) {
			//check if all days are listed in one property
			Vector<String> spDays = new Vector<String>();

			// An empty string or one holding a comma is split on commas and spaces. "" yields no
			// tokens and leaves all flags 0; "5 ,12" yields "5" and "12" and sets indices 4 and
			// 11. Any other value is taken as one day number.
			if ("".equals(specialDaysStr) || specialDaysStr.indexOf(",") != -1) {
				StringTokenizer tokenizer = new StringTokenizer(specialDaysStr, ", ");

				//tokenize comma separated list
				while (tokenizer.hasMoreTokens()) {
					spDays.addElement(tokenizer.nextToken());
				}
			}
			else { //single day
				spDays.addElement(specialDaysStr);
			}

			//from string list to int array
			for (int j = 0; j < spDays.size(); j++) {
				spDaysArr[Integer.parseInt(spDays.elementAt(j)) - 1] = 1;
			}
		}

		// internalWriteData later reads specialDays.elementAt(0), so the array added here is what
		// gets written back.
		specialDays.addElement(spDaysArr);
		tempDays.add(spDaysArr.clone());

		//flags for month
		for (int i = 0; i < 31; i++) {
			for (int j = 0; j < 12; j++) {
				Integer flags = new Integer(getSpecialDayFlag(j, i));
				days[i][j] = new Day();
				days[i][j].setFlags(flags);
			}
		}
	}//readData

	/** write the data from the dialog's internal variables/controls to the appropriate data */
	private void writeData() {
		//implement as undoable operation
		WrappingOperation wrappingOp = new WrappingOperation(Messages.getString("editors.writeDataOp") + " "
				+ Messages.getString("editors.weekly.WeeklyTimer"));
		// Writing happens inside the operation run here, so it goes through DoManager and can be
		// undone.
		DoManager.getInstance().execute(wrappingOp);

		LibraryView.refreshGAs();
	}

	/**
	 * Builds the inverse of the parsing in readData: if only saturday and sunday are unselected
	 * the result is "saturday,sunday"; with every day selected it is "".
	 */
	private String getSkipDaysString(SimpleWeeklyTimerProgram program) {
		StringBuffer skipDays = new StringBuffer();

		for (int i = 0; i < 7; i++) {
			if (!program.getSelectedDay(i)) {
				// if day is unselected
				skipDays.append(DAYS_OF_WEEK[i]).append(",");
			}
		}

		int length = skipDays.length();
		if (length > 0) {
			// remove last comma
			skipDays.setLength(length - 1);
		}

		return skipDays.toString();
	}

	/**
	 * Always produces eight entries: the vacation value followed by seven zeros, e.g. vacation 3
	 * gives "3,0,0,0,0,0,0,0".
	 */
	private String getSpecialDaysString(SimpleWeeklyTimerProgram program) {
		StringBuffer specialDaysStr = new StringBuffer();

		//first is holiday
		specialDaysStr.append(program.getVacation());

		for (int i = 1; i < 8; i++) {
			specialDaysStr.append(",").append(0);
		}

		return specialDaysStr.toString();
	}//getSpecialDaysString

	@Override
	protected void applyChanges() {
		writeData();
	}

	/**
	 * Rewrites everything from appl's timers. Old names, timer, rule and command nodes and all
	 * data points above DP1 are removed first, so timers deleted in the dialog leave no stale
	 * entries, and then each timer is written again at its current list index.
	 */
	private void internalWriteData() {
		CPResourceManager manager = CPResourceManager.getInstance(getApplicationPanel());
		int maxCount = manager.getResourceCount(appl);

		// delete current names
		for (int i = 0; i < maxCount; i++) {
			manager.set(appl, "NAMES.PROGRAM" + i + ".$NAME", null);

			for (int j = 0; j < PROGRAMS_MAX_COUNT; j++) {
				manager.set(appl, "NAMES.PROGRAM" + i + ".$TIMER_NAME" + j, null);
			}
		}

		//clear all but root node
		cnTimers.clearAll();
		cnRules.clearAll();
		dpCommands.clearAll();

		//DataPoints node
		ConfigNode dataPoints = appl.getNode().getChild("DATA_POINTS");

		// Children are copied to a separate list first, because removing from dataPoints while
		// stepping through it by index would shift later nodes and skip some.
		Vector<ConfigNode> children = new Vector<ConfigNode>();

		//collect all DPs
		for (int i = 0; i < dataPoints.getChildrenCount(); i++) {
			ConfigNode dp = dataPoints.getChildAt(i);
			children.add(dp);
		}

		for (ConfigNode dp : children) {
			String name = dp.getName();

			// The node name is taken as "DP" followed by a number; only DP0 and DP1 survive.
			int index = new Integer(name.substring(2));
			if (index > 1) {
				//no DP0 and DP1, delete all others

				//unassign GA, if any
				GroupAddress ga = (GroupAddress) dp.getProperty("$ADDR0");
				if (ga != null) {
					ga.unassignFrom(appl);
				}

				dp.clearAll();

				dataPoints.remove(dp);
			}
		}

		//write list of timers
		for (int i = 0; i < appl.getWeeklyTimersCount(); i++) {
			SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(i);

			//name
			manager.set(appl, "NAMES.PROGRAM" + i + ".$NAME", weeklyTimer.getName());

			//release
			GroupAddress ga = weeklyTimer.getReleaseGA();
			if (ga != null) {
				ConfigNode dp = new ConfigNode();
				dataPoints.addChild(dp);
				// Nodes are recreated from the timer's current index, so after deletions timers
				// are renumbered without gaps, e.g. the second remaining timer gets DP3.
				dp.setName("DP" + (i + 2));

				ga.assignTo(appl, ObjectUtil.getParentPanel(appl));
				dp.setProperty("$ADDR0", ga);
			}

			//action
			ga = weeklyTimer.getActionGA();
			if (ga != null) {
				ConfigNode dp = new ConfigNode();
				dataPoints.addChild(dp);
				dp.setName("DP" + (i + 1000));

				ga.assignTo(appl, ObjectUtil.getParentPanel(appl));
				dp.setProperty("$ADDR0", ga);

				String f = ga.getFunction();
				int func = ObjectUtil.getFunctionType(f);
				byte type = DataTypePropertyDescriptor.convertEibTypeToDataType(func);
				// The data type is derived from the group address function and stored on the
				// application node under the data point's name, e.g. "$DP1000_DATATYPE".
				appl.getNode().setProperty("$" + dp.getName() + "_DATATYPE", type);

				byte format = getFormat(f);
				// The value format is stored only when the converted type is 5 and getFormat does
				// not return 2: a function starting with "5.003" stores 3, one starting with
				// "5.001" stores nothing.
				if (type == 5 && format != 2) {
					appl.getNode().setProperty("$" + dp.getName() + "_VALUE_FORMAT", format);

				}

			}

			SimpleWeeklyTimerProgram[] programs = weeklyTimer.getPrograms();

			// Every program slot gets timer, rule and command nodes, named or not, and the start
			// date is always written as "*".
			for (int j = 0; j < programs.length; j++) {
				ConfigNode cnScene = new ConfigNode();
				cnTimers.addChild(cnScene);
				cnScene.setName("WP" + i + "_T" + j);

				//day
				cnScene.setProperty("$START_DATE", "*");

				//time
				cnScene.setProperty("$START_TIME", programs[j].getStartTime());

				//skip days
				cnScene.setProperty("$SKIP_DAYS", getSkipDaysString(programs[j]));

				//enabled
				cnScene.setProperty("$ENABLED", programs[j].isActive());

				//special days
				cnScene.setProperty("$SPECIAL_DAYS", getSpecialDaysString(programs[j]));

				//program name
				if (programs[j].getTimerName().endsWith(" " + weeklyTimer.getName()) && !weeklyTimer.getName().equals("")) {

					//if program name ends with the name of timer, strip it
					manager
							.set(appl, "NAMES.PROGRAM" + i + ".$TIMER_NAME" + j, programs[j].getTimerName().substring(
									0,
									programs[j].getTimerName().lastIndexOf(weeklyTimer.getName()) - 1));
				}
				else {

					//no timer name in program name or timer name is empty
					manager.set(appl, "NAMES.PROGRAM" + i + ".$TIMER_NAME" + j, programs[j].getTimerName());
				}

				//astro
				cnScene.setProperty("$IS_ASTRO", new Boolean(programs[j].isAstro()));

				// limited
				cnScene.setProperty("$IS_LIMITED", programs[j].isLimited());
				if (programs[j].isLimited()) {
					cnScene.setProperty("$NOT_BEFORE", programs[j].getEarlyTime());
					cnScene.setProperty("$NOT_AFTER", programs[j].getLateTime());
				}

				// reference day for astro
				if (programs[j].isAstro()) {
					// Astro programs record the current day of the year at the moment of writing.
					cnScene.setProperty("$REFERENCE_DAY", new Integer(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)));
				}

				//rules
				ConfigNode cnRule = new ConfigNode();
				cnRules.addChild(cnRule);
				cnRule.setName("WP" + i + "_T" + j);

				//condition
				cnRule.setProperty("$CONDITION_TYPE_ID", "PERIODICAL_TIMER.WP" + i + "_T" + j);

				cnRule.setProperty("$COMMAND_TYPE_ID", "DP_COMMAND.COMMAND" + (i * 10 + j));

				//rule enable?
				if (!programs[j].isRuleEnabled()) {
					// Only a disabled rule is stored explicitly; when the property is absent,
					// readData leaves the program's flag as it was.
					cnRule.setProperty("$ENABLED", new Boolean(programs[j].isRuleEnabled()));
				}

				//commands
				ConfigNode command = new ConfigNode();
				dpCommands.addChild(command);
				command.setName("COMMAND" + (i * 10 + j));

				// ga holds the action address here, so a command gets a value and description only
				// when an action address exists; the command node itself is always created.
				if (ga != null) {
					//get value of program in right datatype for dp
					Object value = SimpleWeeklyTimersApplication.getValueFromProgram(weeklyTimer, programs[j]);
					command.setProperty("$DP" + (i + 1000), value);
					command.setProperty("$DESCRIPTION", GroupAddress.getAsLabel(ga));
				}
			}//for all programms
		}//for all timers

		//update special days
		updateDays();

		//special days
		cnSpecialDays.clearAll();

		// Flags at indices 0 and 4 give "1 ,5 ," and then "1 ,5" once the trailing " ," is cut;
		// readData splits on commas and spaces, so this parses back. With no flags the result is
		// "".
		String spDaysString = "";
		int[] spDays = specialDays.elementAt(0);
		if (spDays.length > 0) {
			//create one string consisting of all day numbers
			for (int j = 0; j < spDays.length; j++) {
				if (spDays[j] > 0) {
					spDaysString += (j + 1) + " ,";
				}
			}
			if (spDaysString.endsWith(",")) {
				//remove last " ,"
				spDaysString = spDaysString.substring(0, spDaysString.length() - 2);
			}
		}
		cnSpecialDays.setProperty("$SPECIAL_DAY0", spDaysString);

		//clear the remaining special day properties
		for (int i = 1; i < 8; i++) {
			cnSpecialDays.setProperty("$SPECIAL_DAY" + i, "");
		}

		for (IGenericContainer container = appl.getParent(); container != null && !(container instanceof IPanel); container = container.getParent()) {
			;
		}

		//refresh the group address palette
		LibraryView.refreshGAs();
	}//internalWriteData

	/** unassign all group addresses from the weekly timer */
	private void unassignGAs() {
		// Undo and redo call this before replacing the node, so the addresses assigned by the
		// current state are released. Descriptors with an ID of 1 or less are unassigned with
		// history recording suspended, and the finally block resumes recording even if an unassign
		// throws.
		List<DataPointDescriptor> dps = appl.getPropertyDescriptors().getDps();

		//unassign all GA
		for (int i = 0; i < dps.size(); i++) {
			DataPointDescriptor dpd = dps.get(i);
			int k = SimpleWeeklyTimersApplication.getDPDescriptorID(dps, i);
			if (k <= 1) {
				List<GroupAddress> dpdAddrs = dpd.getAddresses(appl);
				if (dpdAddrs != null && dpdAddrs.size() > 0) {
					//do not record the unassignment in the history
					DoManager.getInstance().stopAddToHistoryState();

					try {
						for (GroupAddress ga : dpdAddrs) {
							ga.unassignFrom(appl);
						}
					}
					finally {
						DoManager.getInstance().startAddToHistoryState();
					}
				}
			}
		}

		//unassign (and remove!) legacy DPs
		ConfigNode dataPoints = appl.getNode().getChild("DATA_POINTS");

		// Same removal as in internalWriteData: data points above DP1 lose their address and are
		// deleted; the children are collected first so removal does not skip nodes.
		Vector<ConfigNode> children = new Vector<ConfigNode>();

		//collect all DPs
		for (int i = 0; i < dataPoints.getChildrenCount(); i++) {
			ConfigNode dp = dataPoints.getChildAt(i);
			children.add(dp);
		}

		for (ConfigNode dp : children) {
			String name = dp.getName();

			int index = new Integer(name.substring(2));
			if (index > 1) {
				//no DP0 and DP1, delete all others

				//unassign GA, if any
				GroupAddress ga = (GroupAddress) dp.getProperty("$ADDR0");
				if (ga != null) {
					ga.unassignFrom(appl);
				}

				dp.clearAll();

				dataPoints.remove(dp);
			}
		}
	}//unassignGAs

	/** assign all group addresses to the weekly timer */
	private void reassignGAs() {
		// Mirrors unassignGAs for the node just restored by undo or redo. Data points above DP1
		// are only reassigned here, because the restored snapshot already contains them.
		List<DataPointDescriptor> dps = appl.getPropertyDescriptors().getDps();

		//reassign all GA
		for (int i = 0; i < dps.size(); i++) {
			DataPointDescriptor dpd = dps.get(i);
			int k = SimpleWeeklyTimersApplication.getDPDescriptorID(dps, i);
			if (k <= 1) {
				List<GroupAddress> dpdAddrs = dpd.getAddresses(appl);
				if (dpdAddrs != null && dpdAddrs.size() > 0) {
					//do not record the assignment in the history
					DoManager.getInstance().stopAddToHistoryState();

					try {
						for (GroupAddress ga : dpdAddrs) {
							ga.assignTo(appl, ObjectUtil.getParentPanel(appl));
						}
					}
					finally {
						DoManager.getInstance().startAddToHistoryState();
					}
				}
			}
		}

		//reassign (but DO NOT re-add!) legacy DPs
		ConfigNode dataPoints = appl.getNode().getChild("DATA_POINTS");

		Vector<ConfigNode> children = new Vector<ConfigNode>();

		//collect all DPs
		for (int i = 0; i < dataPoints.getChildrenCount(); i++) {
			ConfigNode dp = dataPoints.getChildAt(i);
			children.add(dp);
		}

		for (ConfigNode dp : children) {
			String name = dp.getName();

			int index = new Integer(name.substring(2));
			if (index > 1) {
				//no DP0 and DP1, (re)assign the rest

				//(re)assign GA, if any
				GroupAddress ga = (GroupAddress) dp.getProperty("$ADDR0");
				if (ga != null) {
					ga.assignTo(appl, ObjectUtil.getParentPanel(appl));

				}
			}
		}
	}//reassignGAs

	private Properties getLocalizationPropeties() {
		CPResourceManager manager = CPResourceManager.getInstance(getApplicationPanel());
		// Only non-null names are put, since Properties, as a Hashtable, rejects null values; an
		// absent key later stands for "no name".
		Properties props = new Properties();
		manager.get(appl, "holder");
		int maxCount = manager.getResourceCount(appl);

		// fill current names
		for (int i = 0; i < maxCount; i++) {
			String property = manager.get(appl, "NAMES.PROGRAM" + i + ".$NAME");

			if (property != null) {
				props.put("NAMES.PROGRAM" + i + ".$NAME", property);
			}

			for (int j = 0; j < PROGRAMS_MAX_COUNT; j++) {
				property = manager.get(appl, "NAMES.PROGRAM" + i + ".$TIMER_NAME" + j);

				if (property != null) {
					props.put("NAMES.PROGRAM" + i + ".$TIMER_NAME" + j, property);
				}
			}
		}
		return props;
	}

	/**
	 * A name missing from props is read back as null and passed to set, which clears it the same
	 * way internalWriteData does, so names absent from the snapshot disappear.
	 */
	private void setLocalizationProperties(Properties props) {
		CPResourceManager manager = CPResourceManager.getInstance(getApplicationPanel());
		int maxCount = manager.getResourceCount(appl);

		for (int i = 0; i < maxCount; i++) {
			manager.set(appl, "NAMES.PROGRAM" + i + ".$NAME", (String) props.get("NAMES.PROGRAM" + i + ".$NAME"));

			for (int j = 0; j < PROGRAMS_MAX_COUNT; j++) {
				manager.set(appl, "NAMES.PROGRAM" + i + ".$TIMER_NAME" + j, (String) props.get("NAMES.PROGRAM" + i + ".$TIMER_NAME" + j));
			}
		}
	}

	/** this operation is used to write data from state BEFORE to AFTER operation, only lightweight classes are inside, others are referenced by appl object */
	private class WriteDataOperation extends AbstractOperation implements IDoManagerOperation {

		/**
		 * Holds the application node as it was before the write; the constructor fills it, and
		 * undo copies it back.
		 */
		private ConfigNode initialNode = new ConfigNode();

		/**
		 * Holds the node as it was after execute; redo copies it back.
		 */
		private ConfigNode afterExecutionNode = new ConfigNode();

		private Properties initialProps;

		private Properties afterExecutionProps;

		public WriteDataOperation(String label, ConfigNode initialNode, Properties initialProps) {
			super(label);

			addContext(DoManager.getDefaultContext());

			// Copies the passed node into this object's own node, so later changes made by
			// internalWriteData to appl's node do not reach the snapshot.
			Util.copyConfigNode(initialNode, this.initialNode);
			this.initialProps = initialProps;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				internalWriteData();
				EditorArea.getTemplateEditor().refreshObjectTree();

				Util.copyConfigNode(appl.getNode(), afterExecutionNode);
				afterExecutionProps = getLocalizationPropeties();

				// If neither the node nor the names differ from the snapshots, CANCEL_STATUS is
				// returned instead of OK.
				if (afterExecutionNode.equals(initialNode) && afterExecutionProps.equals(initialProps)) {
					return Status.CANCEL_STATUS;
				}
			}
			catch (Throwable th) {
				// Any error is logged, the initial state is restored, and cancel status is reported.
				LogUtil.logError(getClass(), "execute() " + this, th);
				// Any failure during the write restores the snapshot through undo before cancel is
				// reported.
				undo(monitor, info);

				return Status.CANCEL_STATUS;
			}

			return Status.OK_STATUS;
		}//execute

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// Order matters: addresses of the current state are released while its node still
			// exists, then the node is replaced by the snapshot, and only then are the restored
			// addresses assigned. Reversing the first steps would release the restored addresses
			// instead.
			unassignGAs();

			appl.getNode().clearAll();

			Util.copyConfigNode(afterExecutionNode, appl.getNode());
			reassignGAs();

			EditorArea.getTemplateEditor().refreshObjectTree();
			LibraryView.refreshGAs();

			setLocalizationProperties(afterExecutionProps);

			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			unassignGAs();

			appl.getNode().clearAll();

			Util.copyConfigNode(initialNode, appl.getNode());
			reassignGAs();

			EditorArea.getTemplateEditor().refreshObjectTree();
			LibraryView.refreshGAs();

			setLocalizationProperties(initialProps);

			return Status.OK_STATUS;
		}

		public IObject getChangedIObject() {
			return appl;
		}

		public List<IObject> getRemovedIObjects() {
			return null;
		}

		@Override
		public String toString() {
			String result = new String();

			// Lists node differences between the snapshot and the current node, plus
			// localized-name differences; the result stays empty when neither list has entries.
			Vector<String> changes = EditorUtils.compareConfigs(initialNode, appl.getNode());

			IGenericContainer container = appl.getParent();
			// Walks up the parents to the first IPanel, whose resource manager holds the localized
			// names.
			while (container != null && !(container instanceof IPanel)) {
				container = container.getParent();
			}
			CPResourceManager manager = CPResourceManager.getInstance((IPanel) container);
			// The snapshot Properties are copied into a String-typed Hashtable for
			// compareLocalizedProps.
			Hashtable<String, String> localProps = new Hashtable<String, String>();
			for (Object key : initialProps.keySet()) {
				localProps.put((String) key, initialProps.getProperty((String) key));
			}
			Vector<String> localChanges = EditorUtils.compareLocalizedProps(localProps, manager, appl);

			if (changes.size() + localChanges.size() != 0) {
				result = "[" + appl.getCfgName() + "]" + "[" + ObjectUtil.getPath(appl, '>') + "]\n";

				for (String string : changes) {
					result += "\t" + string + "\n";
				}

				for (String string : localChanges) {
					result += "\t" + string + "\n";
				}

				result += "[END OF " + appl.getCfgName() + "]";
			}

			return result;
		}//toString
	}//WriteDataOperation

	/** this operation wraps the write data operation */
	private class WrappingOperation extends AbstractOperation implements IDoManagerOperation {

		public WrappingOperation(String label) {
			super(label);

			addContext(DoManager.getDefaultContext());
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// The snapshot is taken when this operation executes, just before the nested write
			// runs. Undo and redo here do nothing, leaving state changes to the nested
			// WriteDataOperation.
			Properties props = getLocalizationPropeties();
			WriteDataOperation writeDataOperation = new WriteDataOperation(Messages.getString("editors.writeDataOp") + " "
					+ Messages.getString("editors.weekly.WeeklyTimer"), appl.getNode(), props);

			DoManager.getInstance().execute(writeDataOperation);

			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			return Status.OK_STATUS;
		}

		public IObject getChangedIObject() {
			return appl;
		}

		public List<IObject> getRemovedIObjects() {
			return null;
		}
	}//WrappingOperation

	/**
	 * Maps the function's prefix to a value-format byte: "5.003" gives 3, "5.004" and "5.010" give
	 * 1, "5.001" and any other prefix give 2.
	 */
	private static byte getFormat(String function) {
		if (function.startsWith("5.001")) {
			return 2;
		}
		else if (function.startsWith("5.003")) {
			return 3;
		}
		else if (function.startsWith("5.004")) {
			return 1;
		}
		else if (function.startsWith("5.010")) {
			return 1;
		}
		else {
			return 2;
		}
	}//getFormat
}//class SimpleWeeklyTimerLogic
