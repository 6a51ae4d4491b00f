/*
 * Loads and saves the weekly timer programs, their validity-interval calendars and their localized
 * names, moving them between the application's configuration tree, its data point descriptors and
 * the panel's resource manager. readData creates any missing automation nodes, then fills the
 * timer elements, the name lists and the per-interval day bitmasks. applyChanges calls writeData,
 * which runs a WrappingOperation through DoManager. That operation snapshots the names and runs a
 * WriteDataOperation, whose execute calls internalWriteData to rebuild the TIMERS, RULES,
 * SPECIAL_DAYS and timer data point entries, and then stores the scene data. WriteDataOperation
 * keeps copies of the node tree and the names from before and after the write, and its undo and
 * redo swap those copies back in, unassigning group addresses before the copy and reassigning them
 * after it.
 */
package com.zennotec.ipp.impl.editors.app.weekly;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.EditorArea;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.editors.core.app.EditorUtils;
import com.zennotec.ipp.impl.editors.app.scene.SceneApplication;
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Adds the read and write logic to the weekly timer editor dialog; fields such as appl, cnTimers,
 * specialDays, days and sceneEditor are not declared here and come from the superclass.
 */
public class WeeklyTimerLogic extends WeeklyTimerEditor {

	/**
	 * Programs per timer. The rule command id i * 10 + j stays unique only while this is at most
	 * 10, and readData sizes its program array with the literal 10.
	 */
	protected static final int PROGRAMS_MAX_COUNT = 10;

	/**
	 * Number of validity intervals. Each interval owns one bit of a day's flags, bit 7 for
	 * interval 0 down to bit 0 for interval 7.
	 */
	protected static final int SPECIAL_DAYS_MAX_COUNT = 8;

	/**
	 * Lower-case day names with Monday at index 0; skip-days strings hold these names, and
	 * readData finds them with indexOf, so order and spelling must match the stored data.
	 */
	public static final String[] DAYS_OF_WEEK = new String[] { "monday",
			"tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" };

	public WeeklyTimerLogic(Shell parent, WeeklyTimersApplication appl) {
		super(parent, appl);
	}

	public WeeklyTimerLogic(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Reloads everything the editor shows from appl's configuration node and the panel's resource
	 * manager, creating missing automation nodes so that later writes have parents.
	 */
	@Override
	public void readData() {
		CPResourceManager manager = CPResourceManager
				.getInstance(getApplicationPanel());

		// Each node below is fetched and added empty when missing, giving CP-AUTOMATION >
		// CONDITIONS > PERIODICAL_TIMERS > TIMERS and SPECIAL_DAYS, plus CP-AUTOMATION > RULES.
		cnAutomation = appl.getNode().getChild("CP-AUTOMATION");

		if (cnAutomation == null) {
			cnAutomation = new ConfigNode();
			cnAutomation.setName("CP-AUTOMATION");
			appl.getNode().addChild(cnAutomation);
		}
		cnConditions = cnAutomation.getChild("CONDITIONS");

		if (cnConditions == null) {
			cnConditions = new ConfigNode();
			cnConditions.setName("CONDITIONS");
			cnAutomation.addChild(cnConditions);
		}

		cnPeriodicalTimers = cnConditions.getChild("PERIODICAL_TIMERS");
		if (cnPeriodicalTimers == null) {
			cnPeriodicalTimers = new ConfigNode();
			cnPeriodicalTimers.setName("PERIODICAL_TIMERS");
			cnConditions.addChild(cnPeriodicalTimers);
		}

		cnTimers = cnPeriodicalTimers.getChild("TIMERS");
		if (cnTimers == null) {
			cnTimers = new ConfigNode();
			cnTimers.setName("TIMERS");
			cnPeriodicalTimers.addChild(cnTimers);
		}

		cnSpecialDays = cnPeriodicalTimers.getChild("SPECIAL_DAYS");
		if (cnSpecialDays == null) {
			cnSpecialDays = new ConfigNode();
			cnSpecialDays.setName("SPECIAL_DAYS");
			cnPeriodicalTimers.addChild(cnSpecialDays);
		}

		cnRules = cnAutomation.getChild("RULES");
		if (cnRules == null) {
			cnRules = new ConfigNode();
			cnRules.setName("RULES");
			cnAutomation.addChild(cnRules);
		}

		appl.getElements().removeAllElements();

		ConfigNode dataPoints = appl.getNode()
				.getChild("DATA_POINTS");

		// The value looked up here is discarded; the call is made before getResourceCount is read.
		manager.get(appl, "test");

		int maxCount = manager.getResourceCount(appl);

		// Timers are read in index order, and the loop stops at the first index without a $NAME
		// resource, so names must be contiguous from 0.
		for (int i = 0; i < maxCount; i++) {

			String timerName = manager.get(appl, "NAMES.PROGRAM" + i + ".$NAME");

			if (timerName == null) {
				break;
			}

			WeeklyTimer timer = new WeeklyTimer();
			appl.getElements().addElement(timer);

			timer.setName(timerName);
			// Timer i's group address lives in data point DP(i + 8), e.g. timer 0 in DP8, the same
			// number internalWriteData writes; a missing data point leaves the address null.
			final ConfigNode dp = dataPoints.getChild("DP"
					+ (i + 8));
			timer.setGA(dp != null ? (GroupAddress) dp.getProperty("$ADDR0")
					: null);

			// Every slot gets a program; slots without a scene name keep the program's defaults.
			final WeeklyTimerProgram[] programs = new WeeklyTimerProgram[10];

			for (int j = 0; j < PROGRAMS_MAX_COUNT; j++) {

				String sceneName = manager.get(appl, "NAMES.PROGRAM" + i
						+ ".$TIMER_NAME" + j);

				// The shown scene name is the stored name plus a space and the timer name, e.g.
				// 'Morning' under timer 'Living' becomes 'Morning Living'; an empty timer name
				// adds nothing, and internalWriteData strips the suffix again.
				if (sceneName != null && !manager.get(appl, "NAMES.PROGRAM" + i + ".$NAME").equals(
						"")) {
					sceneName += " "
							+ manager.get(appl, "NAMES.PROGRAM" + i + ".$NAME");
				}

				WeeklyTimerProgram program = new WeeklyTimerProgram();

				if (sceneName != null) {
					program.setSceneName(sceneName);

					// Program j of timer i is stored under WP<i>_T<j>, e.g. WP2_T5, and its rule
					// node uses the same name.
					final ConfigNode cnScene = cnTimers
							.getChild("WP" + i + "_T" + j);

					if (cnScene != null) {
						program.setStartDate((String) cnScene
								.getProperty("$START_DATE"));
						program.setStartTime((String) cnScene
								.getProperty("$START_TIME"));
						String skipDays = (String) cnScene
								.getProperty("$SKIP_DAYS");

						skipDays = skipDays.toLowerCase();

						// A day counts as selected when its name does not occur in the skip
						// string, so 'saturday,sunday' leaves Monday to Friday selected.
						for (int k = 0; k < 7; k++) {
							program.setSelectedDay(k, skipDays
									.indexOf(DAYS_OF_WEEK[k]) == -1);
						}
						Boolean enabledProperty = (Boolean) cnScene
								.getProperty("$ENABLED");
						// A node without $ENABLED counts as enabled.
						if (enabledProperty == null) {
							enabledProperty = true;
						}
						program.setActive(enabledProperty);
						String specialDays = (String) cnScene
								.getProperty("$SPECIAL_DAYS");
						if (specialDays != null) {
							final StringTokenizer tokenizer = new StringTokenizer(
									specialDays, ",");
							// Exactly eight comma-separated integers are read, the format
							// getSpecialDaysString writes; fewer tokens make nextToken throw.
							for (int k = 0; k < 8; k++) {
								final String tokenString = tokenizer
										.nextToken().trim();

								program.setSpecailDays(k, Integer
										.parseInt(tokenString));
							}
						}

						program.setAstro((Boolean) cnScene
								.getProperty("$IS_ASTRO"));
						// $IS_LIMITED is unboxed directly, so the node must carry it; the time
						// bounds are read only when it is true.
						final boolean limited = ((Boolean) cnScene
								.getProperty("$IS_LIMITED")).booleanValue();

						program.setLimited(limited);
						if (limited) {
							program.setEarlyTime((String) cnScene
									.getProperty("$NOT_BEFORE"));
							program.setLateTime((String) cnScene
									.getProperty("$NOT_AFTER"));
						}

						// The rule node changes the rule-enabled state only when it carries
						// $ENABLED, which internalWriteData writes only for disabled rules.
						ConfigNode cnRule = cnRules
								.getChild("WP" + i + "_T" + j);
						if (cnRule != null) {
							Boolean enabled = (Boolean) cnRule
									.getProperty("$ENABLED");
							if (enabled != null) {
								program.setRuleEnabled(enabled);
							}
						}
					}
				}
				programs[j] = program;
			}

			timer.setPrograms(programs);

			// A clone of each timer goes into tempTimers, separate from the live element.
			tempTimers.add(timer.clone());
		}

		specialDaysNames.clear();

		// Eight interval names are always produced; a missing resource falls back to the localized
		// label plus the one-based index, so index 0 gives the label followed by ' 1'.
		for (int i = 0; i < SPECIAL_DAYS_MAX_COUNT; i++) {
			String specialDay = manager.get(appl, "NAMES.$SPECIAL_DAY" + i);
			if (specialDay == null) {
				specialDay = Messages.getString("editors.weekly.validityInterval") + " " + (i+1);
			}

			specialDaysNames.addElement(specialDay);
			tempNames.add(specialDay);
		}

		// Each interval gets its own 366-entry array, indexed by day of year minus one, that holds
		// only that interval's bit; a missing property gives an all-zero array.
		for (int i = 0; i < 8; i++) {
			final String specialDaysStr = (String) cnSpecialDays
					.getProperty("$SPECIAL_DAY" + i);
			final int[] spDaysArr = new int[366];
			if (specialDaysStr != null) {
				final Vector<String> spDays = new Vector<String>();

				// A single value without a comma is taken whole; otherwise the string is split on
				// commas and spaces, which also accepts the '1 ,32' form internalWriteData writes.
				// An empty string yields no tokens.
				if (!"".equals(specialDaysStr)
						&& (specialDaysStr.indexOf(",") == -1)) {
					spDays.addElement(specialDaysStr);
				} else {
					final StringTokenizer tokenizer = new StringTokenizer(
							specialDaysStr, ", ");

					while (tokenizer.hasMoreTokens()) {
						spDays.addElement(tokenizer.nextToken());
					}
				}

				for (int j = 0; j < spDays.size(); j++) {
					// Day numbers are one-based, e.g. '32' marks index 31, where interval 0 adds
					// 128. A day listed twice adds its bit twice, and a number outside 1 to 366
					// throws.
					int offset = Integer.parseInt(spDays.elementAt(j)) - 1;

					// special day i is stored as bit (7 - i) of the day's flags
					spDaysArr[offset] += pow(2, 7 - i);
				}
			}

			specialDays.addElement(spDaysArr);
			tempDays.add(spDaysArr.clone());
		}

		// Builds the calendar grid of Day objects, indexed by day of month (31) first and month
		// (12) second; getSpecialDayFlag takes the month index first.
		for (int i = 0; i < 31; i++) {
			for (int j = 0; j < 12; j++) {
				Integer flags;
				flags = new Integer(getSpecialDayFlag(j, i));
				days[i][j] = new Day();
				days[i][j].setFlags(flags);
			}
		}
	}

	/**
	 * Runs the whole save as one WrappingOperation through DoManager, then refreshes the library's
	 * group address view.
	 */
	private void writeData() {
		final WrappingOperation wrappingOp = new WrappingOperation(
				Messages.getString("editors.writeDataOp") + " " //$NON-NLS-1$//$NON-NLS-2$
						+ Messages.getString("editors.weekly.WeeklyTimer")); //$NON-NLS-1$ 
		DoManager.getInstance().execute(wrappingOp);	
		LibraryView.refreshGAs();
	}

	/**
	 * Joins the names of unselected days with commas in week order, e.g. Saturday and Sunday
	 * unselected give 'saturday,sunday'; if every day is selected the result is empty.
	 */
	private String getSkipDaysString(WeeklyTimerProgram program) {
		final StringBuffer skipDays = new StringBuffer();
		for (int i = 0; i < 7; i++) {
			if (!program.getSelectedDay(i)) {
				skipDays.append(DAYS_OF_WEEK[i]).append(",");
			}
		}

		// Removes the trailing comma left by the loop; skipped when nothing was appended.
		final int length = skipDays.length();
		if (length > 0) {
			skipDays.setLength(length - 1);
		}
		return skipDays.toString();
	}

	/**
	 * Writes all eight per-interval values as a comma list without spaces, e.g. 0,1,0,0,0,0,0,0,
	 * which is the token count readData parses.
	 */
	private String getSpecialDaysString(WeeklyTimerProgram program) {
		final StringBuffer specialDaysStr = new StringBuffer();
		specialDaysStr.append(program.getSpecailDay(0));
		for (int i = 1; i < SPECIAL_DAYS_MAX_COUNT; i++) {
			specialDaysStr.append(",").append(program.getSpecailDay(i));
		}
		return specialDaysStr.toString();
	}

	@Override
	protected void applyChanges() {
		writeData();
	}

	// a simple test
	public static void main(String[] args) {
		// Reuses the default display and creates one only when getDefault returns null; the dialog
		// opens with no application.
		Display display = null;
		if (Display.getDefault() == null)
			display = new Display();
		else
			display = Display.getDefault();

		Shell shell = new Shell(display, SWT.NONE);
		WeeklyTimerLogic dialog = new WeeklyTimerLogic(shell, null);
		dialog.open();
	}

	/**
	 * Rebuilds the configuration from the edited state. It first removes the stored names, timer
	 * nodes, rule nodes and timer data points, then writes them again from appl's elements,
	 * specialDays and specialDaysNames, and finally aligns the data point descriptors with appl's
	 * object addresses.
	 */
	private void internalWriteData() {
		CPResourceManager manager = CPResourceManager
				.getInstance(getApplicationPanel());
		// Names are cleared up to the current resource count, so names of removed timers do not
		// survive the rewrite.
		int maxCount = manager.getResourceCount(appl);
		for (int i = 0; i < maxCount; i++) {
			manager.set(appl, "NAMES.PROGRAM" + i + ".$NAME", null);
			for (int j = 0; j < PROGRAMS_MAX_COUNT; j++) {
				manager.set(appl, "NAMES.PROGRAM" + i + ".$TIMER_NAME" + j,
						null);
			}
		}

		cnTimers.clearAll();
		cnRules.clearAll();

		ConfigNode dataPoints = appl.getNode()
				.getChild("DATA_POINTS");

		// Children are copied first because removing from dataPoints while walking it by index
		// would skip nodes.
		Vector<ConfigNode> children = new Vector<ConfigNode>();
		for (int i = 0; i < dataPoints.getChildrenCount(); i++) {
			final ConfigNode dp = dataPoints.getChildAt(i);
			children.add(dp);
		}
		for (ConfigNode dp : children) {
			final String name = dp.getName();

			// Names are DP followed by a number. Only 8 to 999 belong to timers, and other numbers
			// are left alone; a suffix that is not a number throws.
			int index = new Integer(name.substring(2)).intValue();
			if (index > 7 && index < 1000) {
				GroupAddress ga = (GroupAddress) dp.getProperty("$ADDR0");
				if (ga != null) {
					ga.unassignFrom(appl);
				}
				dp.clearAll();
				dataPoints.remove(dp);
			}
		}

		// Drops object address entries in the same range, so only the timer entries written below
		// remain.
		for (int i = 8; i < 1000; i++) {
			if (appl.getObjectsGAs().containsKey(i)) {
				appl.getObjectsGAs().remove(Integer.valueOf(i));
			}
		}

		for (int i = 0; i < appl.getCount(); i++) {
			WeeklyTimer weeklyTimer = appl.getElements()
					.elementAt(i);

			manager.set(appl, "NAMES.PROGRAM" + i + ".$NAME", weeklyTimer
					.getName());

			GroupAddress ga = weeklyTimer.getGA();

			// A timer with an address gets data point DP(8 + i) and an objectsGAs entry under the
			// same key, which readData reads back; a timer without one gets neither.
			if (ga != null) {
				ConfigNode dp = new ConfigNode();

				dataPoints.addChild(dp);
				dp.setName("DP" + (8 + i));
				ga.assignTo(appl, ObjectUtil.getParentPanel(appl));
				dp.setProperty("$ADDR0", ga);
				Vector<GroupAddress> v = new Vector<GroupAddress>();
				v.addElement(ga);
				appl.getObjectsGAs().put(8 + i, v);
			}

			WeeklyTimerProgram[] programs = weeklyTimer.getPrograms();
			for (int j = 0; j < programs.length; j++) {
				ConfigNode cnScene = new ConfigNode();
				cnTimers.addChild(cnScene);
				cnScene.setName("WP" + i + "_T" + j);
				// The start date is always written as '*', whatever the program holds.
				cnScene.setProperty("$START_DATE", "*");
				cnScene.setProperty("$START_TIME", programs[j].getStartTime());
				cnScene.setProperty("$SKIP_DAYS", getSkipDaysString(programs[j]));
				cnScene.setProperty("$ENABLED", programs[j].isActive());
				cnScene.setProperty("$SPECIAL_DAYS",
						getSpecialDaysString(programs[j]));
				
				// Cuts the scene name before the timer name suffix, minus the joining space. This
				// reverses the suffix added in readData.
				if (programs[j].getSceneName().endsWith(" " + weeklyTimer.getName()) && !weeklyTimer.getName().equals("")) {
					// E.g. scene 'Morning Living' under timer 'Living': lastIndexOf gives 8, so
					// 'Morning' is stored.
					manager
							.set(appl, "NAMES.PROGRAM" + i + ".$TIMER_NAME"	+ j, 
							programs[j].getSceneName().substring(0,	programs[j].getSceneName().lastIndexOf(weeklyTimer.getName()) - 1));
				} else {
					manager
							.set(appl, "NAMES.PROGRAM" + i + ".$TIMER_NAME"
									+ j, programs[j].getSceneName());
					
				}
				cnScene
						.setProperty("$IS_ASTRO", new Boolean(programs[j]
								.isAstro()));
				cnScene.setProperty("$IS_LIMITED", programs[j].isLimited());
				if (programs[j].isLimited()) {
					cnScene.setProperty("$NOT_BEFORE", programs[j]
							.getEarlyTime());
					cnScene.setProperty("$NOT_AFTER", programs[j].getLateTime());
				}

				// Astro programs record today's day of year as the reference day on each save.
				if (programs[j].isAstro()) {
					cnScene.setProperty("$REFERENCE_DAY", new Integer(Calendar
							.getInstance().get(Calendar.DAY_OF_YEAR)));
				}

				ConfigNode cnRule = new ConfigNode();
				cnRules.addChild(cnRule);
				cnRule.setName("WP" + i + "_T" + j);
				// The ids tie the rule to its timer node and to sequence i * 10 + j, e.g. timer 2,
				// program 5 uses SEQUENCE25.
				cnRule.setProperty("$CONDITION_TYPE_ID", "PERIODICAL_TIMER.WP"
						+ i + "_T" + j);
				cnRule.setProperty("$COMMAND_TYPE_ID", "SEQUENCE.SEQUENCE"
						+ (i * 10 + j));
				// $ENABLED is written only for disabled rules; readData keeps its default when the
				// property is absent.
				if (programs[j].isRuleEnabled() == false) {
					cnRule.setProperty("$ENABLED", new Boolean(programs[j]
							.isRuleEnabled()));
				}

			}
		}

		// write special days.
		if (overviewArea.isValidationIntervalsOpened()) {
			// When the validity interval view is open, its edits are pulled into days and
			// specialDays before being written.
			updateDays();
			updateSpecialDays();
		}

		cnSpecialDays.clearAll();
		// Each $SPECIAL_DAY<i> is rebuilt from bit 7 - i of every day: days 1 and 32 give '1 ,32
		// ,', and cutting the last two characters leaves '1 ,32'. No marked day gives an empty
		// string.
		for (int i = 0; i < 8; i++) {
			String spDaysString = "";
			final int[] spDays = specialDays.elementAt(i);
			if (spDays.length > 0) {
				for (int j = 0; j < spDays.length; j++) {
					if (((spDays[j] & pow(2, 7 - i))) > 0) {
						spDaysString += (j + 1) + " ,";
					}
				}

				if (spDaysString.endsWith(",")) {
					spDaysString = spDaysString.substring(0, spDaysString
							.length() - 2);
				}
			}
			cnSpecialDays.setProperty("$SPECIAL_DAY" + i, spDaysString);
			manager.set(appl, "NAMES.$SPECIAL_DAY" + i, specialDaysNames
					.elementAt(i));
		}

		// write scene data
		sceneDataVector = sceneEditor.getInitialScnes();
		IGenericContainer container = appl.getParent();
		while (container != null) {
			if (container instanceof IPanel) {
				break;
			}
			container = container.getParent();
		}
		final SceneApplication sceneData = sceneEditor.getSceneData();
		// Scene addresses and data points are updated only when the scene editor was opened and
		// has scene data.
		if (sceneEditorOpened && sceneData != null) {
			sceneEditor.manageAddresses();
			sceneEditor.refreshDps();
		}

		LibraryView.refreshGAs();
		
		List<DataPointDescriptor> dps = appl.getPropertyDescriptors().getDps();

		// Each address key, including the timer keys written above, is matched to a descriptor. An
		// existing descriptor has its addresses replaced by the object's addresses; a missing one
		// is created hidden and appended to the list.
		for (Integer i : appl.getObjectsGAs().keySet()) {
			DataPointDescriptor dpd = WeeklyTimersApplication.getDPDescriptor(dps, i);
			List<GroupAddress> dpdAddrs = null;

			if (dpd != null) {
				dpdAddrs = dpd.getAddresses(appl);

				if (dpdAddrs != null && dpdAddrs.size() > 0) {
					// History recording is stopped around these edits and restarted in finally, so
					// a failing edit cannot leave it stopped.
					DoManager.getInstance().stopAddToHistoryState();
		    		try {
						for (GroupAddress ga : dpdAddrs) {
							// Index 0 is removed once per address originally listed, emptying the
							// descriptor from the front.
							dpd.remove(appl, 0);
						}
		    		} finally {
		    			DoManager.getInstance().startAddToHistoryState();
		    		}
				}

				Vector<GroupAddress> objAddrs = appl.getObjectsGAs().get(i);

				if (objAddrs != null && objAddrs.size() > 0) {
					DoManager.getInstance().stopAddToHistoryState();
		    		try {
						for (GroupAddress groupAddress : objAddrs) {
							dpd.add(appl, groupAddress);	
						}
		    		} finally {
		    			DoManager.getInstance().startAddToHistoryState();
		    		}
				}
			} else {
				// The new descriptor is hidden, typed automatically and numbered i, e.g. key 9
				// gives id CP-TPRG.DATA_POINTS.DP9.
				dpd = new DataPointDescriptor();
				dpd.setId("CP-TPRG.DATA_POINTS.DP" + i);
				dpd.setDataPointNameKey("Data Point " + i);
				dpd.setDpNumber(i);
				dpd.setVisibleCondition("false");
				dpd.setKnxFlagsEx("T_PRI | C_EN | W_EN");
				dpd.setAutoDataType(true);
				dpd.setCompositeTypeProperty(true);

				dps.add(dpd);

				appl.getPropertyDescriptors().setDps(dps);

			}
		}
	}

	/**
	 * Detaches addresses before appl's node is replaced. Addresses of descriptors numbered outside
	 * 8 to 999 are unassigned, and timer data points 8 to 999 are unassigned and removed. It must
	 * run while the node still holds the state being replaced.
	 */
	private void unassignGAs() {
		List<DataPointDescriptor> dps = appl.getPropertyDescriptors().getDps();

		for (int i = 0; i < dps.size(); i++) {
			DataPointDescriptor dpd = dps.get(i);
			int k = WeeklyTimersApplication.getDPDescriptorID(dps, i);
			if (k <= 7 || k >= 1000) {
				List<GroupAddress> dpdAddrs = dpd.getAddresses(appl);
				if (dpdAddrs != null && dpdAddrs.size() > 0) {
					DoManager.getInstance().stopAddToHistoryState();
					try {
						for (GroupAddress ga : dpdAddrs) {
							ga.unassignFrom(appl);
						}
					} finally {
						DoManager.getInstance().startAddToHistoryState();
					}
				}
			}
		}

		ConfigNode dataPoints = appl.getNode().getChild("DATA_POINTS");
		Vector<ConfigNode> children = new Vector<ConfigNode>();
		for (int i = 0; i < dataPoints.getChildrenCount(); i++) {
			final ConfigNode dp = dataPoints.getChildAt(i);
			children.add(dp);
		}
		for (ConfigNode dp : children) {
			final String name = dp.getName();

			int index = new Integer(name.substring(2)).intValue();
			if (index > 7 && index < 1000) {
				GroupAddress ga = (GroupAddress) dp.getProperty("$ADDR0");
				if (ga != null) {
					ga.unassignFrom(appl);
				}
				dp.clearAll();
				dataPoints.remove(dp);
			}
		}
	}
	
	/**
	 * Counterpart of unassignGAs, run after a snapshot has been copied into the node. It assigns
	 * the addresses of descriptors outside 8 to 999, and those of the restored timer data points,
	 * back to appl and its parent panel, without removing anything.
	 */
	private void reassignGAs() {
		List<DataPointDescriptor> dps = appl.getPropertyDescriptors().getDps();

		for (int i = 0; i < dps.size(); i++) {
			DataPointDescriptor dpd = dps.get(i);
			int k = WeeklyTimersApplication.getDPDescriptorID(dps, i);
			if (k <= 7 || k >= 1000) {
				List<GroupAddress> dpdAddrs = dpd.getAddresses(appl);
				if (dpdAddrs != null && dpdAddrs.size() > 0) {
					DoManager.getInstance().stopAddToHistoryState();
					try {
						for (GroupAddress ga : dpdAddrs) {	
							ga.assignTo(appl, ObjectUtil.getParentPanel(appl));
						}
					} finally {
						DoManager.getInstance().startAddToHistoryState();
					}
				}
			}
		}

		ConfigNode dataPoints = appl.getNode().getChild("DATA_POINTS");
		Vector<ConfigNode> children = new Vector<ConfigNode>();
		for (int i = 0; i < dataPoints.getChildrenCount(); i++) {
			final ConfigNode dp = dataPoints.getChildAt(i);
			children.add(dp);
		}
		for (ConfigNode dp : children) {
			final String name = dp.getName();

			int index = new Integer(name.substring(2)).intValue();
			if (index > 7 && index < 1000) {
				GroupAddress ga = (GroupAddress) dp.getProperty("$ADDR0");
				if (ga != null) {
					ga.assignTo(appl, ObjectUtil.getParentPanel(appl));
				}
			}
		}
	}
		
	/**
	 * Takes every timer, program and interval name resource into a Properties snapshot, leaving
	 * out absent names because Properties cannot hold null values; the 'holder' lookup's value is
	 * discarded.
	 */
	private Properties getLocalizationPropeties() {
		CPResourceManager manager = CPResourceManager.getInstance(getApplicationPanel());

		Properties props = new Properties();

		manager.get(appl, "holder");
		int maxCount = manager.getResourceCount(appl);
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
		for (int i = 0; i < SPECIAL_DAYS_MAX_COUNT; i++) {
			String property = manager.get(appl, "NAMES.$SPECIAL_DAY" + i);
			if (property != null) {
				props.put("NAMES.$SPECIAL_DAY" + i, property);
			}
		}

		return props;
	}

	
	/**
	 * Writes a snapshot back. A key missing from props sets that resource to null, and timers are
	 * covered up to the current resource count.
	 */
	private void setLocalizationProperties(Properties props) {
		CPResourceManager manager = CPResourceManager.getInstance(getApplicationPanel());

		//put localized weekly timer title
		int maxCount = manager.getResourceCount(appl);
		for (int i = 0; i < maxCount; i++) {
			manager.set(appl, "NAMES.PROGRAM" + i + ".$NAME", (String) props.get("NAMES.PROGRAM" + i + ".$NAME"));
			for (int j = 0; j < PROGRAMS_MAX_COUNT; j++) {
				manager.set(appl, "NAMES.PROGRAM" + i + ".$TIMER_NAME" + j,
						(String) props.get("NAMES.PROGRAM" + i + ".$TIMER_NAME" + j));
			}
		}
		
		for (int i = 0; i < SPECIAL_DAYS_MAX_COUNT; i++) {
			manager.set(appl, "NAMES.$SPECIAL_DAY" + i, (String) props.get("NAMES.$SPECIAL_DAY" + i));

		}
	}

	/**
	 * Undoable save step that holds copies of appl's node and names from before and after
	 * internalWriteData.
	 */
	private class WriteDataOperation extends AbstractOperation implements
			IDoManagerOperation {

		private ConfigNode initialNode;
		private ConfigNode afterExecutionNode;

		private Properties initialProps;
		private Properties afterExecutionProps;
		
		/**
		 * The node is copied into a fresh node now, before execute changes it; props is kept as
		 * passed in.
		 */
		public WriteDataOperation(String label, ConfigNode initialNode, Properties initialProps) {
			super(label);
			this.initialNode = new ConfigNode();
			this.afterExecutionNode = new ConfigNode();
			addContext(DoManager.getDefaultContext());

			Util.copyConfigNode(initialNode, this.initialNode);
			this.initialProps = initialProps;
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			try {
				internalWriteData();

				EditorArea.getTemplateEditor().refreshObjectTree();
				// The after-state is taken once internalWriteData and the tree refresh are done,
				// and redo restores exactly this copy.
				Util.copyConfigNode(appl.getNode(), this.afterExecutionNode);
				afterExecutionProps = getLocalizationPropeties();
				// Reports CANCEL when neither the node nor the names changed. Any failure is
				// logged, the initial state is restored, and CANCEL is reported.
				if (afterExecutionNode.equals(initialNode) && afterExecutionProps.equals(initialProps)) {
					return Status.CANCEL_STATUS;
				}
			} catch (Throwable t) {
				LogUtil.logError(getClass(), "execute() " + this, t);
				undo(monitor, info);
				return Status.CANCEL_STATUS;
			}

			return Status.OK_STATUS;
		}

		/**
		 * Restores the after-state. Addresses are unassigned while the old node is still in place,
		 * the node is emptied and refilled from the copy, and then addresses are reassigned from
		 * the new content; both helpers read the node, so this order matters.
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			unassignGAs();
			appl.getNode().clearAll();
			Util.copyConfigNode(afterExecutionNode, appl.getNode());
			reassignGAs();
			
			EditorArea.getTemplateEditor().refreshObjectTree();

			LibraryView.refreshGAs();
			
			setLocalizationProperties(afterExecutionProps);
			
			return Status.OK_STATUS;
		}

		/**
		 * Same sequence as redo, using the initial copy and names; execute also calls it when
		 * internalWriteData fails.
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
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

		/**
		 * Compares the initial copy with the current node, and the initial names with the current
		 * resources. It returns an empty string when nothing differs; otherwise it returns a block
		 * headed [cfgName][path], with one tab-indented line per change, ending with [END OF
		 * cfgName].
		 */
		@Override
		public String toString() {
			String result = new String();
			Vector<String> changes = EditorUtils.compareConfigs(initialNode,
					appl.getNode());

			// Walks up to the nearest IPanel ancestor, whose resource manager holds the current
			// names.
			IGenericContainer container = appl.getParent();
			while (container != null) {
				if (container instanceof IPanel) {
					break;
				}
				container = container.getParent();
			}

			// compare localized properties
			CPResourceManager manager = CPResourceManager
					.getInstance((IPanel) container);

			Hashtable<String, String> localProps = 
				new Hashtable<String, String>();

			for (Object key: initialProps.keySet()) {
				localProps.put((String) key, initialProps.getProperty((String) key));
			}
			
			Vector<String> localChanges = EditorUtils.compareLocalizedProps(
					localProps, manager, appl);

			if (changes.size() + localChanges.size() != 0) {
				result = "[" + appl.getCfgName() + "]"
					+ "[" + ObjectUtil.getPath(appl, '>') + "]\n";
				for (String string : changes) {
					result += "\t" + string + "\n";
				}
				for (String string : localChanges) {
					result += "\t" + string + "\n";
				}
	
				result += "[END OF " + appl.getCfgName() + "]";
			}

			return result;
		}
	}

	/**
	 * Outer save step. Its execute runs a WriteDataOperation as a separate DoManager operation and
	 * then stores the scene data on the panel; its own undo and redo do nothing.
	 */
	private class WrappingOperation extends AbstractOperation implements
			IDoManagerOperation {
		
	public WrappingOperation(String label) {
		super(label);
		addContext(DoManager.getDefaultContext());
	}
		
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
	throws ExecutionException {	
	
		//do first with write data operation
		Properties props = getLocalizationPropeties();
		// The names are snapshotted before the inner operation runs, so that its undo can restore
		// them.
		final WriteDataOperation writeDataOperation = new WriteDataOperation(
				Messages.getString("editors.writeDataOp") + " " //$NON-NLS-1$//$NON-NLS-2$
						+ Messages.getString("editors.weekly.WeeklyTimer"), appl
						.getNode(), props); //$NON-NLS-1$ 
		DoManager.getInstance().execute(writeDataOperation);
		
		// The nearest IPanel ancestor receives the stored scenes; the cast gives null when there
		// is none.
		sceneDataVector = sceneEditor.getInitialScnes();
		IGenericContainer container = appl.getParent();
		while (container != null) {
			if (container instanceof IPanel) {
				break;
			}
			container = container.getParent();
		}

		sceneEditor.storeAll(sceneDataVector,
					(IPanel) container);
		
	    return  Status.OK_STATUS;
	}
		
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
	    return  Status.OK_STATUS;
	}
		
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
	    return  Status.OK_STATUS;
	}
	
	
	public IObject getChangedIObject() {
		return appl;
	}
	
	
	public List<IObject> getRemovedIObjects() {
		return null;
	}
	}
	
	}
