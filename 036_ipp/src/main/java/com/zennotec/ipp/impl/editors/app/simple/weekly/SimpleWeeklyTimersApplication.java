/*
 * Keeps the weekly timers of a simple timer application and the configuration tree that stores
 * them. The constructor and resetConfiguration build the skeleton under the object's node:
 * CP-AUTOMATION holds CONDITIONS/PERIODICAL_TIMERS (with SPECIAL_DAYS and TIMERS),
 * COMMANDS/DP_COMMANDS and RULES, and DATA_POINTS sits beside it. The in-memory timers list is
 * edited through its accessors and by the custom editor that createComponent opens. getPrintInfo
 * does not use that list; readFromConfig rebuilds timers from the configuration instead. The
 * static helpers convert a program's datapoint value to and from per-widget editor slots, keyed by
 * the action address's type and function code. Resetting the configuration and removing a group
 * address both run as DoManager operations so they can be undone.
 */
package com.zennotec.ipp.impl.editors.app.simple.weekly;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPColor;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.gui.print.PrintTableRowData;
import com.zennotec.ipp.impl.core.dialogs.IppPrintDetailsDialog;
import com.zennotec.ipp.impl.editors.app.irremote.ComboElement;
import com.zennotec.ipp.impl.editors.app.irremote.Controls;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class SimpleWeeklyTimersApplication extends BasicApplication {

	/**
	 * Classpath folder holding the metadata XML and its localized properties file, both loaded in
	 * the static initializer.
	 */
	static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/simple/weekly";
	
	/**
	 * Metadata id, also returned by getGenericID and used to build the resource names
	 * "SimpleWeeklyTimers.xml" and "SimpleWeeklyTimers_<language>.properties".
	 */
	private static final String XML_ID = "SimpleWeeklyTimers";
	
	/**
	 * Configuration name returned by getCfgName; getDPDescriptor and getDPDescriptorID spell the
	 * same prefix out literally, so the three must agree.
	 */
	private static String CONFIG_NAME = "CP-SIMTPRG";
	
	private static String SAVE_PATH = "singletons";
	
	/**
	 * Localized weekday names, index 0 for Monday through 6 for Sunday; printProgram reads them
	 * with the same index it passes to getSelectedDay.
	 */
	protected static String[] WEEKDAYS_TITLES = new String[7];
	
	static {
		// Any Throwable from loading the metadata is only logged, so class initialization still
		// completes and the weekday titles below are still filled.
		try {
		    MetaDataManager.load(XML_ID,
					SimpleWeeklyTimersApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),
					SimpleWeeklyTimersApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
		}
		catch (Throwable t) {
		    LogUtil.logError(SimpleWeeklyTimersApplication.class, "Error loading configuration XML", t);
		}
		
		WEEKDAYS_TITLES[0] = Messages.getString("editors.weekdays.Monday");
		WEEKDAYS_TITLES[1] = Messages.getString("editors.weekdays.Tuesday");
		WEEKDAYS_TITLES[2] = Messages.getString("editors.weekdays.Wednesday");
		WEEKDAYS_TITLES[3] = Messages.getString("editors.weekdays.Thursday");
		WEEKDAYS_TITLES[4] = Messages.getString("editors.weekdays.Friday");
		WEEKDAYS_TITLES[5] = Messages.getString("editors.weekdays.Saturday");
		WEEKDAYS_TITLES[6] = Messages.getString("editors.weekdays.Sunday");
	}	
	
	/**
	 * In-memory timer list behind the add/remove/get accessors; ClearElementsOperation snapshots
	 * and restores its contents for undo.
	 */
	private Vector<SimpleWeeklyTimer> timers = new Vector<SimpleWeeklyTimer>();
	
	/**
	 * Returned by getAdditionalConfigurations through Arrays.asList, which gives a fixed-size list
	 * view of this array.
	 */
	private static final String[] ADD_CFGS = {"swtimer"};
	
	/**
	 * Parameterless constructor
	 */
	public SimpleWeeklyTimersApplication() throws IPPObjectOperationException {
		// Delegates with no parent container, so the constructor's configuration setup runs the
		// same way.
		this(null);
	}
	
	/**
	 * Constructor with the parent container
	 */
	public SimpleWeeklyTimersApplication(IGenericContainer parent) throws IPPObjectOperationException {
		super(parent, false);
		// Creates any missing skeleton nodes before an editor, validation or print call reads
		// them.
		initConfiguration();
	}
	
	public void addWeeklyTimer(SimpleWeeklyTimer element) {
		timers.add(element);
	}
	
	public SimpleWeeklyTimer removeWeeklyTimer(int index) {
		// Vector.remove throws ArrayIndexOutOfBoundsException for an index outside 0..size-1;
		// getWeeklyTimer behaves the same way.
		return timers.remove(index);
	}
	
	public SimpleWeeklyTimer getWeeklyTimer(int index) {
		return timers.get(index);
	}
	
	public int getWeeklyTimersCount() {
		return timers.size();
	}
	
	public void clearWeeklyTimers() {
		timers.clear();
	}
	
	protected PropertyDescriptor getNamePD() {
		// The key is the inherited cfgName followed by ".TITLE"; the registered metadata object is
		// cast to a property descriptor.
		return (PropertyDescriptor)MetaDataManager.get(cfgName + "." + "TITLE");
	}
	
	protected String getCfgName() {
		return CONFIG_NAME;
	}
	
	protected String getGenericID() {
		return XML_ID; //$NON-NLS-1$
	}
        
	protected String getAppSavePath() {
		return SAVE_PATH;
	}
	
	public String getGroup() {
		return "app.group.homeControl";
	}
	
	public boolean isCompact() {
		return false;
	}
	
	/**
	 * Checks that each named timer has its action datapoint and adds one line of error text for
	 * each one that is missing. Example: names exist for programs 0 and 1, DP1000 is present and
	 * DP1001 is not, which gives one error line.
	 */
	public Status isValid() {
		String errorMessage = "";
		IPanel panel = ObjectUtil.getParentPanel(this);
		CPResourceManager manager = CPResourceManager.getInstance(panel);
		ConfigNode dataPoints = getNode().getChild("DATA_POINTS");
		// The resource count only bounds the loop; the real end is the first missing timer name.
		int maxCount = manager.getResourceCount(this);
		for (int i = 0; i < maxCount; i++) {
			String timerName = manager.get(this, "NAMES.PROGRAM" + i + ".$NAME");
			// A gap in the names stops the check, so timers listed after a missing name are not
			// validated.
			if (timerName == null) break;
			// The action datapoint of timer i is DP(i+1000), for example timer 3 maps to DP1003,
			// the same scheme readFromConfig uses.
			ConfigNode dpNode = dataPoints.getChild("DP" + (i+1000));
			if (dpNode == null) {
				errorMessage += Messages.getString("consistency.check.error.missing.action.address") + System.getProperty("line.separator");
			}
		}
		
		// Any collected message produces a non-OK Status that carries all of them, separated by
		// the platform line separator.
		if (!errorMessage.equals("")) {
			return new Status("dummy", errorMessage, "", this);
		}
		
		return Status.OK_STATUS;
	}

	/**
	 * Create the custom editor for this application
	 * 
	 * @param parent
	 */
	public void createComponent(Composite parent) {
		try {
			// The editor dialog is opened on the parent's shell; a RuntimeException is logged
			// rather than passed to the caller.
			new SimpleWeeklyTimerLogic(parent.getShell(), this).open();
		}
		catch (RuntimeException e) {
			LogUtil.logError(getClass(), "createComponent()", e);
		}
	}

	public boolean hasCustomEditor() {
		return true;
	}
	
	public void resetConfiguration() {
		//reset all generated data
		CPResourceManager.delete(this);
		// Run by ConfigurationUpdateOperation: it wipes the configuration and the IPP-specific
		// properties, then rebuilds the empty skeleton. After a reset the container nodes exist
		// but are empty.
		Runnable op = new Runnable() {
			public void run() {
				configuration.clearAll();	// clear the configuration
    			if (ippProps != null) {
    				ippProps.clear();		// clear the IPP specific properties  	
    			}
    			initConfiguration();
			}
		};
		
		// The list clear runs before the configuration update, and both are issued between the
		// batch start and stop calls on the same DoManager.
		DoManager.getInstance().startBackwardBatch();
		DoManager.getInstance().execute(new ClearElementsOperation());
		DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
		DoManager.getInstance().stopBackwardBatch();
	}
	
	/**
	 * Get-or-create for every container node, so calling it again keeps existing nodes and their
	 * children.
	 */
	private void initConfiguration() {
		ConfigNode cnAutomation = getNode().getChild("CP-AUTOMATION");
		if (cnAutomation == null) {
			cnAutomation = new ConfigNode();
			cnAutomation.setName("CP-AUTOMATION");
			getNode().addChild(cnAutomation);
		}
		ConfigNode cnConditions = cnAutomation.getChild("CONDITIONS");
		if (cnConditions == null) {
			cnConditions = new ConfigNode();
			cnConditions.setName("CONDITIONS");
			cnAutomation.addChild(cnConditions);
		}
		ConfigNode cnPeriodicalTimers = cnConditions.getChild("PERIODICAL_TIMERS");
		if (cnPeriodicalTimers == null) {
			cnPeriodicalTimers = new ConfigNode();
			cnPeriodicalTimers.setName("PERIODICAL_TIMERS");
			cnConditions.addChild(cnPeriodicalTimers);
		}	
		ConfigNode cnSpecialDays = cnPeriodicalTimers.getChild("SPECIAL_DAYS");
		if (cnSpecialDays == null) {
			cnSpecialDays = new ConfigNode();
			cnSpecialDays.setName("SPECIAL_DAYS");
			cnPeriodicalTimers.addChild(cnSpecialDays);
		}			
		//reset the special day entries
		for (int i=0; i < 8; i++) {
			// Sets $SPECIAL_DAY0 through $SPECIAL_DAY7 to empty strings on every call, even when
			// the node already existed. Constructing the object therefore also clears any special
			// days it already had.
			cnSpecialDays.setProperty("$SPECIAL_DAY" + i, "");
		}
		ConfigNode cnTimers = cnPeriodicalTimers.getChild("TIMERS");
		if (cnTimers == null) {
			cnTimers = new ConfigNode();
			cnTimers.setName("TIMERS");
			cnPeriodicalTimers.addChild(cnTimers);
		}	
		
		// DATA_POINTS is a direct child of the object's node, not of CP-AUTOMATION, which is where
		// isValid, readFromConfig and EditGAOperation look for it.
		ConfigNode node = getNode();
		ConfigNode dataPoints = node.getChild("DATA_POINTS"); 
		if (dataPoints == null) {
			dataPoints = new ConfigNode();
			dataPoints.setName("DATA_POINTS");
			node.addChild(dataPoints);
		}
		
		ConfigNode commands = cnAutomation.getChild("COMMANDS");
		if (commands == null) {
			commands = new ConfigNode();
			commands.setName("COMMANDS");
			cnAutomation.addChild(commands);
		}
		ConfigNode rules = cnAutomation.getChild("RULES");
		if (rules == null) {
			rules = new ConfigNode();
			rules.setName("RULES");
			cnAutomation.addChild(rules);
		}
		
		ConfigNode dpCommands = commands.getChild("DP_COMMANDS");
		if (dpCommands == null) {
			dpCommands = new ConfigNode();
			dpCommands.setName("DP_COMMANDS");
			commands.addChild(dpCommands);
		}
		
	}
	
	/*
	 * 
	 * Internal classes
	 * 
	 */
	private class ClearElementsOperation extends AbstractOperation implements IDoManagerOperation {

		/**
		 * Snapshot of the timer list taken on the first execute only, so undo restores the list as
		 * it was before the first clear even after later redos.
		 */
		private Vector<SimpleWeeklyTimer> initialElements;
		
		/**
		 * Constructor
		 */
		ClearElementsOperation() {
			super(Messages.getString("editors.weekly.updateElements"));
		}
		
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			
			if (initialElements == null) {
				// Vector.clone copies the list but not the timer objects, so the snapshot shares
				// SimpleWeeklyTimer instances with the live list.
				initialElements = SimpleWeeklyTimersApplication.this.timers == null? null : (Vector<SimpleWeeklyTimer>)SimpleWeeklyTimersApplication.this.timers.clone();
			}
			if (SimpleWeeklyTimersApplication.this.timers != null)
				SimpleWeeklyTimersApplication.this.timers.clear();
			
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Redo only clears the list again; it does not take a new snapshot.
			if (SimpleWeeklyTimersApplication.this.timers != null)
				SimpleWeeklyTimersApplication.this.timers.clear();
			
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Replaces the current contents with the snapshot; with no snapshot the list is left
			// empty.
			if (SimpleWeeklyTimersApplication.this.timers != null) {
				SimpleWeeklyTimersApplication.this.timers.clear();
				if (initialElements != null)
					SimpleWeeklyTimersApplication.this.timers.addAll(initialElements);
			}
			return Status.OK_STATUS;
		}

		/* (non-Javadoc)
		 * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
		 */
		public IObject getChangedIObject() {
			return SimpleWeeklyTimersApplication.this;
		}

		/* (non-Javadoc)
		 * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getRemovedIObjects()
		 */
		public List<IObject> getRemovedIObjects() {
			return null;
		}
	}

	/*
	 * 
	 * Internal classes
	 * 
	 */
	private class EditGAOperation extends AbstractOperation implements IDoManagerOperation {

		/**
		 * Removed group address; datapoints whose $ADDR0 equals it are the ones acted on.
		 */
		private GroupAddress ga = null;
		
		private SimpleWeeklyTimersApplication app = null;
		
		private IPanel panel = null;
		
		/**
		 * Copy of the application node taken in execute and copied back in undo, so undo restores
		 * the removed datapoints and node properties.
		 */
		private ConfigNode oldConfig = new ConfigNode();
		
		/**
		 * Constructor
		 * @param ga The removed group address
		 * @param app The application using the group address
		 */
		public EditGAOperation(GroupAddress ga, SimpleWeeklyTimersApplication app) {
			super("");
			this.ga = ga;
			this.app = app;
			// The panel is resolved once at construction and reused by assignGAs on undo.
			panel = ObjectUtil.getParentPanel(app);
		}
		
		public IStatus execute(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// The snapshot must be taken before unassignGAs edits the node. When no datapoint used
			// the address, CANCEL_STATUS is returned and the configuration is left unchanged.
			app.getNode().copyTo(oldConfig);
			if (!unassignGAs()) {
				return Status.CANCEL_STATUS;
			}
			
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Redo repeats the removal on the current configuration and ignores whether anything
			// matched.
			unassignGAs();
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// The configuration is restored first so assignGAs can find the $ADDR0 entries again.
			oldConfig.copyTo(app.getNode());
			assignGAs();
			return Status.OK_STATUS;
		}

		public IObject getChangedIObject() {
			return app;
		}

		public List<IObject> getRemovedIObjects() {
			return null;
		}
		
		private void assignGAs() {
			// getNode() here belongs to the enclosing application instance, while assignTo uses
			// the app passed to the constructor.
			ConfigNode dataPoints = getNode().getChild("DATA_POINTS");
			int childrenCount = dataPoints.getChildrenCount();
			for (int i = 0; i < childrenCount; i++) {
				ConfigNode next = dataPoints.getChildAt(i);
				if (next != null) {
					GroupAddress ga = (GroupAddress)
						next.getProperty("$ADDR0");
					if ((ga != null) && (ga.equals(this.ga))) {
						// Re-registers the address once for each datapoint that still holds it.
						ga.assignTo(app, panel);
					}
				}
			}
		}
		
		/**
		 * Returns whether any datapoint held the address; each match is unassigned and removed
		 * together with its per-datapoint node properties.
		 */
		private boolean unassignGAs() {
			boolean containsGA = false;
			// Suffixes of node-level properties named "$" + datapoint name + suffix; for datapoint
			// DP1000 this removes, for example, "$DP1000_DATATYPE" and "$DP1000_VALUE_MAX".
			String props[] = {"_DATATYPE", "_VALUE_FORMAT", "_DEC_PLACES", "_VALUE_MIN", "_VALUE_MAX", "_DISPLAY_MIN", "_DISPLAY_MAX"};
			ConfigNode dataPoints = getNode().getChild("DATA_POINTS");
			int childrenCount = dataPoints.getChildrenCount();
			// Iterates from the last child down, because removing a child during a forward pass
			// would shift the next child to the current index and skip it.
			for (int i = childrenCount - 1; i >= 0; i--) {
				ConfigNode next = dataPoints.getChildAt(i);
				if (next != null) {
					GroupAddress ga = (GroupAddress)
						next.getProperty("$ADDR0");
					if ((ga != null) && (ga.equals(this.ga))) {
						containsGA = true;
						ga.unassignFrom(app);
						//remove properties
						for (String prop : props) {
							getNode().remove("$" + next.getName() + prop);
						}
						//remove datapoint
						dataPoints.remove(next);
					}
				}
			}
			return containsGA;
		}		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.objects.applications.BasicApplication#getPrintInfo(boolean, int)
	 */
	public java.util.List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint) {
		// Returns null unless the APPLICATIONS bit is set in infoToPrint; the mask result is below
		// 1 only when that bit is clear.
		if ((infoToPrint & IppPrintDetailsDialog.APPLICATIONS) < 1) return null;

		List<IPrintData> printableTables = new ArrayList<IPrintData>();
		
		// The header is the subtype, " : ", then the object's path with '/' separators.
		String tableHeader = getSubType() + " : " + ObjectUtil.getPath(this, '/');
		
		PrintTableData result = new PrintTableData(tableHeader,  new String[]{com.zennotec.ipp.core.Messages.getString("printAll.property"), com.zennotec.ipp.core.Messages.getString("printAll.value")});
		// Two columns, property and value, sized 70 and 30.
		result.setColWidths(new byte[]{70,30});
		//general settings title
		result.addRowData(new PrintTableRowData((byte) 2, Messages.getString("editors.GeneralSettings")));

		PropertyDescriptorGroup propDscrs = getPropertyDescriptors();
		// Adds rows for the dialog subgroups of this object's property descriptors, using row
		// style 1.
		ObjectUtil.getGroupsData(this, propDscrs.getDialogSubGroups(), result, (byte) 1);
		
		//validation intervals title
		result.addRowData(new PrintTableRowData((byte) 2, Messages.getString("editors.weekly.validationIntervals")));
		IObject parent = this;
		//look up the parent panel
		while (parent != null && !(parent instanceof IPanel)) {
			parent = parent.getParent();
		}		
		if (parent == null) {
			parent = EditorChanger.getActiveEditorObject();
			if (!(parent instanceof IPanel)) {
				parent = null;
			}
		}		
		
		//get the validation intervals
		String specialDay = Messages.getString("editors.simple.weekly.vacation");
		// Prints the special-day block using the vacation label as its name.
		getInterval(result, specialDay);
		// print the "Simple weekly" title
		result.addRowData(new PrintTableRowData((byte) 2, com.zennotec.ipp.core.Messages.getString("menu.panel.simple.weekly")));
		
		//get the panel configuration
		Vector<SimpleWeeklyTimer> timers = new Vector<SimpleWeeklyTimer>();
		// A fresh local list, filled from the configuration, so the printout reflects stored data
		// rather than the in-memory timers field; it shadows that field.
		readFromConfig(timers);
		for (int i = 0 ; i < timers.size() ; i++){
			// Passes the zero-based index; getTimer prints it as i+1.
			getTimer(result, timers.get(i),i);
		}
		printableTables.add(result);
		
		return printableTables;
	}
	
	/**
	 * Write the range of specials days and the datapoints which are used
	 * @param result - PrintTableData; 
	 * @param name - String; the name of the special days
	 */
	private void getInterval(PrintTableData result, String name) {
		//validation intervals title
		result.addRowData(new PrintTableRowData ((byte) 2, Messages.getString("editors.weekly.validityInterval")));
		result.addRow(com.zennotec.ipp.core.Messages.getString("dialog.listObjects.name"), name);
		// Requires at least one datapoint descriptor; only the first one's addresses are printed.
		List<DataPointDescriptor> dps = getPropertyDescriptors().getDps();
		List<GroupAddress> addresses = dps.get(0).getAddresses(this);
		if((addresses!=null)&&(addresses.size()!= 0)){
			getDPs(result, dps.get(0).getDataPointNameKey(this), addresses);
		}
		getDays(result);	
	}
	private void getDPs(PrintTableData result,String property,List<GroupAddress> addresses){
		// The first address goes on the row that carries the property label, and each further
		// address on its own row with an empty label. Example: three addresses give three rows,
		// two of them unlabeled.
		result.addRow(property, GroupAddress.getAsLabel(addresses.get(0)));
		for(int i=1;i<addresses.size();i++){
			result.addRow("", GroupAddress.getAsLabel(addresses.get(i)));
		}
	}
	
	/**
	 * Write the specials days which are ussed
	 * @param result - PrintTableData; 
	 */
	private void getDays(PrintTableData result) {
		// Only $SPECIAL_DAY0 is printed; a missing or empty value adds no row.
		String value = "";
		ConfigNode cnSpecialDays = getSpecailDaysNode();
		Object obj = cnSpecialDays.getProperty("$SPECIAL_DAY0");
		if (obj != null) value = (String)obj;
		
		if (!value.equals("")){
			result.addRow(Messages.getString("editors.weekly.days"), value);
		}
	}
	
	/**
	 * Same get-or-create chain as initConfiguration, so a print call can add missing nodes to the
	 * configuration.
	 */
	private ConfigNode getSpecailDaysNode() {
		ConfigNode cnAutomation = getNode().getChild("CP-AUTOMATION");
		if (cnAutomation == null) {
			cnAutomation = new ConfigNode();
			cnAutomation.setName("CP-AUTOMATION");
			getNode().addChild(cnAutomation);
		}
		ConfigNode cnConditions = cnAutomation.getChild("CONDITIONS");
		if (cnConditions == null) {
			cnConditions = new ConfigNode();
			cnConditions.setName("CONDITIONS");
			cnAutomation.addChild(cnConditions);
		}
		ConfigNode cnPeriodicalTimers = cnConditions.getChild("PERIODICAL_TIMERS");
		if (cnPeriodicalTimers == null) {
			cnPeriodicalTimers = new ConfigNode();
			cnPeriodicalTimers.setName("PERIODICAL_TIMERS");
			cnConditions.addChild(cnPeriodicalTimers);
		}	
		ConfigNode cnSpecialDays = cnPeriodicalTimers.getChild("SPECIAL_DAYS");
		if (cnSpecialDays == null) {
			cnSpecialDays = new ConfigNode();
			cnSpecialDays.setName("SPECIAL_DAYS");
			cnPeriodicalTimers.addChild(cnSpecialDays);
		}
		return cnSpecialDays;		
	}
	
	private void getTimer(PrintTableData result, SimpleWeeklyTimer timer,int i){
		// Section header numbered from 1, followed by the timer name and the release and action
		// addresses, or empty text when an address is null.
		result.addRowData(new PrintTableRowData ((byte) 2, 
				  Messages.getString("editors.simple.weekly.WeeklyTimer") + " "+ (i+1)));
		result.addRow(com.zennotec.ipp.core.Messages.getString("dialog.listObjects.name"), timer.getName());
		GroupAddress ga = timer.getReleaseGA();
		result.addRow(Messages.getString("editors.weekly.releaseObject"), ga == null? "" : 
			GroupAddress.getAsLabel(ga));
		ga = timer.getActionGA();
		result.addRow(Messages.getString("editors.simple.weekly.actionObject"), ga == null? "" : 
			GroupAddress.getAsLabel(ga));	
		// Always prints ten programs, so getPrograms() must hold at least ten entries;
		// readFromConfig always supplies exactly ten.
		for(int j = 0 ; j < 10 ; j++){
			SimpleWeeklyTimerProgram program = timer.getPrograms()[j];
			// The action address is passed so the program's datapoint value can be formatted
			// according to its type.
			printProgram(result,program,j,ga);
		}		
	}	
	
	/**
	 * Get print info for a program
	 * @param result - PrintTableData; 
	 * @param program - SimpleWeeklyTimerProgram; the programs which will be printed
	 * @param i - identifier for program
	 */
	private void printProgram(PrintTableData result, SimpleWeeklyTimerProgram program, int i, GroupAddress ga){
		
		result.addRowData(new PrintTableRowData ((byte) 1, 
				com.zennotec.ipp.parameters.Messages.getString("ApplicationsSettingsDialog.Parameters")));
		result.addRowData(new PrintTableRowData ((byte) 1, 
				Messages.getString("editors.weekly.triggerTime") + " " + (i + 1)));		
		String selectedDays = "";
		int j;
		// Builds "Name, " for each selected day; for example, days 0 and 2 give "Monday,
		// Wednesday, " before trimming.
		for (j = 0; j < 7; j++){
			if(program.getSelectedDay(j)){
				selectedDays += WEEKDAYS_TITLES[j] + ", ";
			}
		}
		// Removes the trailing ", "; when no day is selected the string is empty and is printed as
		// is.
		if(selectedDays.length() > 2){
			selectedDays = selectedDays.substring(0, selectedDays.length() - 2);
		}
		result.addRow(Messages.getString("editors.weekly.daysSelected"),selectedDays);
		result.addRow(Messages.getString("editors.weekly.startTime"), program.getStartTime());
		result.addRow(Messages.getString("editors.weekly.active"), program.isActive());
		result.addRow(Messages.getString("editors.weekly.astro"),program.isAstro());
		result.addRow(Messages.getString("editors.weekly.astroLimit"),program.isLimited());
		result.addRow(Messages.getString("editors.weekly.earlyLimit"), program.getEarlyTime());
		result.addRow(Messages.getString("editors.weekly.lateLimit"),program.getLateTime());
		// The vacation number is appended to the message key, so vacation 1 reads key
		// "editors.simple.weekly.vacation.value1".
		result.addRow(Messages.getString("editors.simple.weekly.vacation"),Messages.getString("editors.simple.weekly.vacation.value" + program.getVacation()));
	
		//get the datapoint value
		if (ga != null) printDP(result, ga, program.getDPValue());
		
		// The last row is built by hand with style 0 and holds the timer-name label and the
		// program's timer name.
		PrintTableRowData p = new PrintTableRowData();
		p.setRowStyle((byte) 0);
		ArrayList<Object> b = new ArrayList<Object>();
		b.add(Messages.getString("editors.simple.weekly.timer.name"));
		b.add(program.getTimerName());
		p.setRowCellsData(b);
		result.addRowData(p);
	}
	/**
	 * Expands the value into display parts through setDPValueToVector and joins them with ", ".
	 * Combo entries print their visualisation, DPTime prints its string from the fourth character
	 * on, DPDate prints its full string, and anything else prints its toString.
	 */
	private void printDP(PrintTableData result, GroupAddress ga, Object DPValue){
		String	function = ga.getFunction();
		String 	eibType = ga.getType();
		Vector<Object> values;		
		values = setDPValueToVector(DPValue, eibType,	function);
		String value = "";
		for (int j = 0; j < values.size(); j++) {	
			if (values.get(j) instanceof ComboElement) {	
				value += ((ComboElement)values.get(j)).getVisualisation();
			} else if (values.get(j) instanceof DPTime) {
				DPTime time = (DPTime)values.get(j);
				value += time.getAsString().substring(3);
			} else if (values.get(j) instanceof DPDate) {
				DPDate time = (DPDate)values.get(j);
				value += time.getAsString();
			} else {
				value += values.get(j);
			}
			if (j!= values.size()-1){
				value += ", ";
			}
		}
		result.addRow(Messages.getString("editors.simple.weekly.value"), value);
	}
	/**
	 * Turns a stored datapoint value into display parts, chosen by eibType. A combo part is found
	 * by comparing its Integer value with the number derived from the stored value. When no combo
	 * entry matches, no part is added, and BYTE3 codes other than 10.001 and 11.001 give an empty
	 * vector.
	 */
	private Vector<Object> setDPValueToVector(Object DPValue, String eibType,	String functionCode){
		Vector<Object> result = new Vector<Object>();
		if (eibType.equals("UINT1")) {
			Vector<ComboElement> values = Controls.getValue(functionCode, 0);
			// Boolean maps to 1 or 0 before the combo lookup.
			int intDPValue = ((Boolean)DPValue).booleanValue()? 1 : 0;
			for (int j = 0; j < values.size(); j++) {
				if (((Integer)values.get(j).getValue()).equals(intDPValue)) {
					result.add(values.get(j));
					return result;
				}
			}
		} else if (eibType.equals("UINT2")) {
			Vector<ComboElement> values = Controls.getValue(functionCode, 0);
			DP2Bit bitsValue = (DP2Bit)DPValue;
			// Control bit in bit 1, value bit in bit 0; for example control true and value false
			// gives 2.
			int intDPValue = ((bitsValue.getControl()? 1 : 0) << 1) + (bitsValue.getValue()? 1 : 0);
			for (int j = 0; j < values.size(); j++) {
				if (((Integer)values.get(j).getValue()).equals(intDPValue)) {
					result.add(values.get(j));
					return result;
				}
			}
		} else if (eibType.equals("UINT4")) {
			DPDimming dimmingValue = (DPDimming)DPValue;
			int firstValue = dimmingValue.getControl()? 1 : 0;
			int secondValue = dimmingValue.getValue();
			
			Vector<ComboElement> values = Controls.getValue(functionCode, 0);
			for (int j = 0; j < values.size(); j++) {
				if (((Integer)values.get(j).getValue()).equals(firstValue)) {
					result.add(values.get(j));
					break;
				}
			}

			// For these two function codes the second part is the raw number; for the others it is
			// looked up in the second combo list.
			if (functionCode.equals("3.007") || functionCode.equals("3.008")) {
				result.add(secondValue);
				return result;
			} else {
				Vector<ComboElement> vals = Controls.getValue(functionCode, 1);
				for (int j = 0; j < vals.size(); j++) {
					if (((Integer)vals.get(j).getValue()).equals(secondValue)) {
						result.add(vals.get(j));
						return result;
					}
				}
			}
		} else if (eibType.equals("BYTE3")) {
			if (functionCode.equals("10.001")) {
				DPTime dpTime = (DPTime)DPValue;
				
				Vector<ComboElement> values = Controls.getValue(functionCode, 0);
				for (int j = 0; j < values.size(); j++) {
					// The day number is matched against the first combo list, and the DPTime
					// itself is added after it for the time part.
					if (((Integer)values.get(j).getValue()).equals(dpTime.getDay())) {
						result.add(values.get(j));
						break;
					}
				}
				
			
				result.add(dpTime);
				return result;
			} else if (functionCode.equals("11.001")) {

				DPDate dpDate = (DPDate)DPValue;
				result.add(dpDate);
			}
		} else {			
			// Types without special handling are shown as the value itself.
			result.add(DPValue);
		}
		return result;		
	}
	
	/**
	 * Rebuilds timers from the configuration into the given list. Timer i takes its name from the
	 * resource manager, its release address from DP(i+2) and its action address from DP(i+1000).
	 * Each timer gets ten programs from the TIMERS, RULES and DP_COMMANDS nodes, all named after i
	 * and the program index j.
	 */
	private void readFromConfig(Vector<SimpleWeeklyTimer> timers) {
		IObject parent = this;
		while (parent != null && !(parent instanceof IPanel)) {
			parent = parent.getParent();
		}
		if (parent == null) {
			parent = EditorChanger.getActiveEditorObject();
			if (!(parent instanceof IPanel)) {
				parent = null;
			}
		}
		
		// parent is null here when neither the parent chain nor the active editor is a panel.
		CPResourceManager manager = CPResourceManager.getInstance((IPanel)parent);
		ConfigNode cnAutomation = getNode().getChild("CP-AUTOMATION");
		if (cnAutomation == null) {
			cnAutomation = new ConfigNode();
			cnAutomation.setName("CP-AUTOMATION");
			getNode().addChild(cnAutomation);
		}
		ConfigNode cnConditions = cnAutomation.getChild("CONDITIONS");
		if (cnConditions == null) {
			cnConditions = new ConfigNode();
			cnConditions.setName("CONDITIONS");
			cnAutomation.addChild(cnConditions);
		}
		ConfigNode cnPeriodicalTimers = cnConditions.getChild("PERIODICAL_TIMERS");
		if (cnPeriodicalTimers == null) {
			cnPeriodicalTimers = new ConfigNode();
			cnPeriodicalTimers.setName("PERIODICAL_TIMERS");
			cnConditions.addChild(cnPeriodicalTimers);
		}	
		ConfigNode cnTimers = cnPeriodicalTimers.getChild("TIMERS");
		if (cnTimers == null) {
			cnTimers = new ConfigNode();
			cnTimers.setName("TIMERS");
			cnPeriodicalTimers.addChild(cnTimers);
		}	
		ConfigNode cnSpecialDays = cnPeriodicalTimers.getChild("SPECIAL_DAYS");
		if (cnSpecialDays == null) {
			cnSpecialDays = new ConfigNode();
			cnSpecialDays.setName("SPECIAL_DAYS");
			cnPeriodicalTimers.addChild(cnSpecialDays);
		}	

		ConfigNode cnRules = cnAutomation.getChild("RULES");
		if (cnRules == null) {
			cnRules = new ConfigNode();
			cnRules.setName("RULES");
			cnAutomation.addChild(cnRules);
		}
		
		ConfigNode commands = cnAutomation.getChild("COMMANDS");
		if (commands == null) {
			commands = new ConfigNode();
			commands.setName("COMMANDS");
			cnAutomation.addChild(commands);
		}
		ConfigNode dpCommands = commands.getChild("DP_COMMANDS");
		if (dpCommands == null) {
			dpCommands = new ConfigNode();
			dpCommands.setName("DP_COMMANDS");
			commands.addChild(dpCommands);
		}
		
		// Not created here; it comes from initConfiguration.
		ConfigNode dataPoints = getNode().getChild("DATA_POINTS");
		
		//take the configuration
		int maxCount = manager.getResourceCount(this);
		for (int i = 0; i < maxCount; i++) {
			
			String timerName = manager.get(this, "NAMES.PROGRAM" + i + ".$NAME");
			// Reading stops at the first index without a timer name.
			if (timerName == null) break;
			
			//read for it programs, name etc.
			SimpleWeeklyTimer timer = new SimpleWeeklyTimer();
			timers.addElement(timer);
			
			timer.setName(timerName);
			// Release datapoint offset is 2, so timer 0 uses DP2 and timer 1 uses DP3.
			ConfigNode dp = dataPoints.getChild("DP" + ( i + 2));

			timer.setReleaseGA(dp != null ? ((GroupAddress)dp.getProperty("$ADDR0")) : null);

			// dp now holds the action datapoint, which the command lookup below also requires to
			// be non-null.
			dp = dataPoints.getChild("DP" + (i + 1000));

			timer.setActionGA(dp != null ? ((GroupAddress)dp.getProperty("$ADDR0")) : null);
			
			// Every timer gets ten slots; slots without a name or scene node keep a default
			// program.
			SimpleWeeklyTimerProgram[] programs = new SimpleWeeklyTimerProgram[10];
			
			for (int j = 0; j < 10; j++) {
				
				// The program name is "$TIMER_NAME<j>", followed by a space and the timer name
				// when that is non-empty; for example, "Morning" and "Blinds" give "Morning
				// Blinds".
				String sceneName = manager.get(this, "NAMES.PROGRAM" + i + ".$TIMER_NAME" + j);	
				if(sceneName != null && !manager.get(this, "NAMES.PROGRAM" + i + ".$NAME").equals("")){
					sceneName += " " + manager.get(this, "NAMES.PROGRAM" + i + ".$NAME");
				}
				SimpleWeeklyTimerProgram program = new SimpleWeeklyTimerProgram();
				
				if (sceneName != null) {
				
					program.setTimerName(sceneName);

					// The scene node name is "WP<i>_T<j>", so timer 1 program 3 reads "WP1_T3";
					// without it the program has only its name.
					ConfigNode cnScene = cnTimers.getChild("WP" + i + "_T" + j);
					if (cnScene != null) {

						// Turn a CONFIG TO a SPECIAL PROGRAM Object;
						program.setStartDate((String)cnScene.getProperty("$START_DATE"));
						program.setStartTime((String)cnScene.getProperty("$START_TIME"));
						// $SKIP_DAYS must be present here. A day is selected when its DAYS_OF_WEEK
						// token does not appear in the lowercased string.
						String skipDays = (String)cnScene.getProperty("$SKIP_DAYS");
						
						skipDays = skipDays.toLowerCase();
						for (int k = 0; k < 7; k++) {
							program.setSelectedDay(k, skipDays.indexOf(SimpleWeeklyTimerLogic.DAYS_OF_WEEK[k])==-1);
						}
						Boolean enabledProperty = (Boolean)cnScene.getProperty("$ENABLED");
						// A missing $ENABLED counts as active.
						if (enabledProperty == null) {
							enabledProperty = true;
						}
						program.setActive(enabledProperty);
						String specialDays = (String)cnScene.getProperty("$SPECIAL_DAYS");
						if (specialDays != null) {
							// Only the first comma-separated token is used as the vacation number,
							// for example "2,5" gives 2; a non-numeric token throws
							// NumberFormatException.
							StringTokenizer tokenizer = new StringTokenizer(specialDays, ",");
							String tokenString = tokenizer.nextToken().trim();
							program.setVacation(Integer.parseInt(tokenString));
						}
						
						program.setAstro((Boolean)cnScene.getProperty("$IS_ASTRO"));
						// $IS_LIMITED must be present because it is unboxed; the early and late
						// limits are read only when it is true.
						boolean limited = ((Boolean)cnScene.getProperty("$IS_LIMITED")).booleanValue();
						program.setLimited(limited);
						if(limited == true){
							program.setEarlyTime((String)cnScene.getProperty("$NOT_BEFORE"));
							program.setLateTime((String)cnScene.getProperty("$NOT_AFTER"));
						}
						
						//Get the appropriate rule
						ConfigNode cnRule = cnRules.getChild("WP" + i + "_T" + j);
						if (cnRule != null) {
							Boolean enabled = (Boolean)cnRule.getProperty("$ENABLED");
							if (enabled != null)
								program.setRuleEnabled(enabled.booleanValue());
						}
						
						// Command index is i*10+j and the value key is "$DP" + (i+1000); for
						// example, timer 2 program 4 reads COMMAND24 and its "$DP1002". A missing
						// value is replaced by the default for the action address type.
						ConfigNode command = dpCommands.getChild("COMMAND" + (i*10 + j));
						if (command != null && dp != null) {
							Object dpValue = command.getProperty("$DP" + (i + 1000));
							if(dpValue == null) dpValue = getDefaultDPValue((GroupAddress)dp.getProperty("$ADDR0"));
							program.setDPValue(dpValue);
						}
						// Copies the program's DPValue into its editor value slots according to
						// the action address type.
						setValuesToProgram(timer, program);
					}
				}
				programs[j] = program;
			}
			timer.setPrograms(programs);
			
		}
	}

	public List<String> getAdditionalConfigurations() {
		// Arrays.asList is backed by the static array, so the returned list cannot change size.
		return Arrays.asList(ADD_CFGS);
	}
	
	@Override
	public void iObjectStateChanged(MetaDataEvent evt) {
		super.iObjectStateChanged(evt);
		// Only a group-address removal event is handled here; every other event just goes to the
		// superclass.
		if ((evt.getType() == MetaDataEvent.Type.GA_REMOVED_EVENT) &&
				(evt.getSourceType() == MetaDataEvent.Source.GROUP_ADDRESS)) {
			// During undo or redo no new operation is recorded; only a direct removal creates an
			// undoable EditGAOperation.
			if (!DoManager.getInstance().isPerformingRedo() &&
					!DoManager.getInstance().isPerformingUndo()) {
				EditGAOperation operation = new EditGAOperation((GroupAddress)evt.getSource(), this);
				DoManager.getInstance().execute(operation);
			}
		}
	}

	/** return datappoint descriptor with a specific id
	 * @param List of all datapoints from the description class
	 * @param number 
	 * @return the searched datapoint
	 */
	public static DataPointDescriptor getDPDescriptor(List<DataPointDescriptor> dpds, int dpNumber) {
		// Looks for the exact id "CP-SIMTPRG.DATA_POINTS.DP<n>" (n=1000 gives "...DP1000") with a
		// linear scan, and returns null when none matches.
		String dpKey = "CP-SIMTPRG" + ".DATA_POINTS.DP";
		for (DataPointDescriptor d : dpds) {
			if (d.getId().equals(dpKey + dpNumber)) {
				return d;
			}
		}
		return null;
	}
	
	/** return datappoint descriptor with a specific id
	 * @param List of all datapoints from the description class
	 * @param listIndex 
	 * @return the dp id
	 */	public static int getDPDescriptorID(List<DataPointDescriptor> dpds, int listIndex) {	
		// Reverse of getDPDescriptor: removes the id prefix and parses what remains, so
		// "CP-SIMTPRG.DATA_POINTS.DP1002" gives 1002. An id without a numeric tail throws
		// NumberFormatException.
		DataPointDescriptor dpd = dpds.get(listIndex);
		String dpID = dpd.getId();
		String dpKey = "CP-SIMTPRG" + ".DATA_POINTS.DP";
		String s = dpID.substring(dpKey.length());
		
		return (new Integer(s)).intValue();
	}
	

	/**
	 *  Returns the default DPValue for a given datatype (eibType and functionCode)
	 * @param ga
	 * @return DPValue
	 */
	protected static Object getDefaultDPValue(GroupAddress ga) {
		String eibType;
		String functionCode;
		Object value = null;
		
		// ga must be non-null; the default is chosen from its type and function code.
		eibType = ga.getType();
		functionCode = ga.getFunction();
		
		if (eibType.equals("UINT1")) {
			value = new Boolean(false);
		} else if (eibType.equals("UINT2")) {						
			int intValue = 0;
			// Starting from 0, both bits are false, which gives DP2Bit(false, false).
			boolean valueBit = (intValue % 2) != 0;
			boolean controlBit = (intValue >> 1) != 0;
			DP2Bit bitsValue = new DP2Bit(controlBit, valueBit);
			value = bitsValue;
		} else if (eibType.equals("UINT4")) {

			boolean firstValue = false;			
			byte secondValue;
			// The step part defaults to 0 for function codes 3.007 and 3.008 and to 1 for all
			// others; the control part is always false.
			if (functionCode.equals("3.007") || functionCode.equals("3.008"))
				secondValue = 0;
			else
				secondValue = 1;
			DPDimming dimmingValue = new DPDimming(firstValue, secondValue);
			value = dimmingValue;
		} else if (eibType.equals("UINT8")) {
			value = new Long(0);
		} else if (eibType.equals("UINT16")) {
			// These function codes default to Long 0, and any other UINT16 code defaults to Double
			// 0.0.
			if (functionCode.equals("7.001") || functionCode.equals("7.010")
					|| functionCode.equals("8.001") || functionCode.equals("7.005")
					 || functionCode.equals("7.006") || functionCode.equals("7.012")
					 || functionCode.equals("22.101")) {
				value = new Long(0);
			} else {
				value = new Double(0.0);
			}
		} else if (eibType.equals("BYTE3")) {
			if (functionCode.equals("10.001")) {
				int dayValue = 0;
				// A temporary Shell and DateTime widget supply the current time; the shell is
				// disposed before the DPTime is built with day 0. Creating SWT widgets requires
				// the UI thread.
				Shell shell = new Shell();
				DateTime datetime = new DateTime(shell, SWT.TIME);
				int hoursValue = new Integer(datetime.getHours());
				int minutesValue = new Integer(datetime.getMinutes());
				int secondsValue = new Integer(datetime.getSeconds());
				shell.dispose();
				DPTime time = new DPTime(dayValue, hoursValue, minutesValue, secondsValue);
				value = time;
			} else if (functionCode.equals("11.001")) {
				Shell shell = new Shell();
				DateTime datetime = new DateTime(shell, SWT.DATE);
				int dayValue = new Integer(datetime.getDay());
				// SWT DateTime months are zero-based, so 1 is added; March reads as 2 and is
				// stored as 3.
				int monthValue = new Integer(datetime.getMonth()) + 1;
				String yearString = new Integer(datetime.getYear()).toString();
				shell.dispose();
				int yearValue = new Integer(yearString);
				DPDate date = new DPDate(dayValue, monthValue, yearValue);
				value = date;
			} else if (functionCode.equals("232.600")) {
				DPColor color = new DPColor();
				value = color;
			}
		} else if (eibType.equals("FLOAT")) {
			if (functionCode.equals("231.001")) {
				String defLanguage = null;
				Locale defLocale = Locale.getDefault();
				//check if we have that language
				defLanguage = Controls.check(defLocale);
				if(defLanguage == null){
					Locale lang = new Locale(System.getProperty("IPP.language", "en"));
					defLanguage = Controls.getCountry(lang);
				}
				value = new DPLanguage(defLanguage);
			} else if (functionCode.equals("12.001") || functionCode.equals("13.001")
				|| functionCode.equals("13.010") || functionCode.equals("13.012")) {
				value = new Long(0);
			} else {
				value = new Double(0.0);
			}
		} else if (eibType.equals("BYTE8")) {
			value = new Long(0);
		} else {
			// Unknown types default to an empty string.
			value = new String();
		}
		return value;
	}
	
	/**
	 *  For the given GroupAddress set the default values to this program object. In this way we initial "fill" the program data.
	 * @param timer
	 * @param program - The Program to set the values
	 * @param controlsParent: The controls with the actual layer elements
	 */
	protected static void setDefaultValuesToProgram(SimpleWeeklyTimer timer, SimpleWeeklyTimerProgram program, Controls controlsParent) {

		// Sets the default DPValue for the action address, so that address must be set, then fills
		// program.getValue()[i] for each control at position i. Text, Combo, DateTime and Spinner
		// controls get zero-like or empty values, or the DateTime's current reading. A language or
		// color button instead fills the first slots from the new DPValue.
		GroupAddress ga = timer.getActionGA();
		
		//set the DP Value
		program.setDPValue(getDefaultDPValue(ga));
			
		int len = controlsParent.getChildrenNumber();
		for (int i = 0; i < len; i++) {
			Control widget = controlsParent.getControlAt(i);
			if (widget instanceof Text) {
				Text text = (Text)widget;
				@SuppressWarnings("unchecked")
				Hashtable<String, String> values = (Hashtable)controlsParent.getControlValuesAt(i);
				String textType = values.get("type");

				if (textType.equals("char")) {
					// A char field limited to one character is held as Integer 0; longer char
					// fields hold an empty string.
					if (text.getTextLimit() == 1) {
						program.getValue()[i] = new Integer(0);
					} else {
						program.getValue()[i] = "";
					}
				} else if (textType.equals("int")) {
					program.getValue()[i] = new Integer(0);
				} else if (textType.equals("long")) {
					program.getValue()[i] = new Long(0);
				} else if (textType.equals("double")) {
					program.getValue()[i] = new Double(0);
				}
			} else if (widget instanceof Combo) {
				program.getValue()[i] = new Integer(0);
			} else if (widget instanceof DateTime) {
				DateTime dateTime = (DateTime)widget;
				String type = (String)widget.getData("type");
				if (type.equals("time")) {
					// Time slots use the text "time <hours> <minutes> <seconds>", the format
					// getValueFromProgram splits on spaces.
					program.getValue()[i] = "time" + " " + dateTime.getHours() + " " + dateTime.getMinutes() + " " + dateTime.getSeconds();
				} else if (type.equals("date")) {
					// Date slots use "date <year> <month> <day>" with the month made one-based.
					program.getValue()[i] = "date" + " " + dateTime.getYear() + " " + (dateTime.getMonth()+1) + " "+ dateTime.getDay();
				}
			} else if (widget instanceof Spinner) {
				@SuppressWarnings("unchecked")
				Hashtable<String, String> values = (Hashtable)controlsParent.getControlValuesAt(i);
				String spinnerType = values.get("type");

				if (spinnerType.equals("int")) {
					program.getValue()[i] = new Integer(0);
				} else if (spinnerType.equals("long")) {
					program.getValue()[i] = new Long(0);
				}
			} else if (widget instanceof Button && "language".equals(widget.getData("type"))) {
				// The language value is split into its first two characters and the rest, in slots
				// 0 and 1, and the loop then stops, so later controls are not filled.
				DPLanguage lang = (DPLanguage)program.getDPValue();
				String parseString = lang.getAsString();
				program.getValue()[0] = parseString.substring(0, 2);
				program.getValue()[1] = parseString.substring(2);
				break;
			} else if (widget instanceof Button && "color".equals(widget.getData("type"))) {
				DPColor color = (DPColor)program.getDPValue();
				// The color button always fills slot 0 regardless of its position.
				program.getValue()[0] = new Color(null, color.getRed(),color.getGreen(),color.getBlue());
			} else {
				program.getValue()[i] = "";
			}
		}	
	}
	
	/**
	 *  For the given GroupAddress set the DPValue to this program object. In this way we initial "fill" the program data.
	 * @param timer
	 * @param program - The Program to set the values
	 */
	protected static void setValuesToProgram(SimpleWeeklyTimer timer, SimpleWeeklyTimerProgram program) {

		// Fills the editor slots from the program's DPValue, doing nothing when the timer has no
		// action address. Combo-backed parts store the index of the matching combo entry and fall
		// back to index 0 when none matches. Time, date, color and language values are turned into
		// the same slot formats that setDefaultValuesToProgram produces.
		Object DPValue = program.getDPValue();
		GroupAddress ga = timer.getActionGA();
		if (ga == null) {
			return;
		}
		String eibType = ga.getType();
		String functionCode = ga.getFunction();
	
		if (eibType.equals("UINT1")) {

			int index = 0;
			Vector<ComboElement> values = Controls.getValue(functionCode, 0);
			int intDPValue = ((Boolean)DPValue).booleanValue()? 1 : 0;
			for (int j = 0; j < values.size(); j++) {
				if (((Integer)values.get(j).getValue()).equals(intDPValue)) {
					index = j;
					break;
				}
			}
			program.getValue()[0] = index;
		} else if (eibType.equals("UINT2")) {	
						
			int index = 0;
			Vector<ComboElement> values = Controls.getValue(functionCode, 0);
			DP2Bit bitsValue = (DP2Bit)DPValue;
			// Same two-bit encoding as the print path: control true and value true gives 3, which
			// is then looked up in the first combo list.
			int intDPValue = ((bitsValue.getControl()? 1 : 0) << 1) + (bitsValue.getValue()? 1 : 0);
			for (int j = 0; j < values.size(); j++) {
				if (((Integer)values.get(j).getValue()).equals(intDPValue)) {
					index = j;
					break;
				}
			}
			program.getValue()[0] = index;
		} else if (eibType.equals("UINT4")) {

			DPDimming dimmingValue = (DPDimming)DPValue;
			int firstValue = dimmingValue.getControl()? 1 : 0;
			int secondValue = dimmingValue.getValue();
			int index = 0;
			// Slot 0 gets the control flag as 0 or 1; slot 1 gets the raw step for 3.007 and
			// 3.008, otherwise the index of the matching entry in the second combo list.
			program.getValue()[0] = firstValue;
			if (functionCode.equals("3.007") || functionCode.equals("3.008")) {
				program.getValue()[1] = secondValue;
			} else {
				Vector<ComboElement> vals = Controls.getValue(functionCode, 1);
				for (int j = 0; j < vals.size(); j++) {
					if (((Integer)vals.get(j).getValue()).equals(secondValue)) {
						index = j;
						break;
					}
				}
				program.getValue()[1] = index;
			}
					
		} else if (eibType.equals("BYTE3")) {
			if (functionCode.equals("10.001")) {
				DPTime dpTime = (DPTime)DPValue;
				
				// Slot 0 holds the day number and slot 1 the "time h m s" text.
				program.getValue()[0] = dpTime.getDay();
				
				String data;
				data = "time" + " " + dpTime.getHours() + " " + dpTime.getMinutes() + " " + dpTime.getSeconds();
				
				program.getValue()[1] = data;
				
				
			} else if (functionCode.equals("11.001")) {

				DPDate dpDate = (DPDate)DPValue;
				
				String data;
				String yearPrefix = "";
				// The date text is "date <year> <month> <day>", using the DPDate month as stored.
				data = "date" + " " + yearPrefix + dpDate.getYear() + " " + dpDate.getMonth() + " " + dpDate.getDay();
				
				program.getValue()[0] = data;
			} else if (functionCode.equals("232.600")) {
				DPColor dpColor = (DPColor)DPValue;
				program.getValue()[0] = new Color(null, dpColor.getRed(), dpColor.getGreen(), dpColor.getBlue());
			}
		} else if (eibType.equals("FLOAT")) {//case 12, 13...
			if (functionCode.equals("231.001")) {
				DPLanguage dpLang = (DPLanguage)DPValue;
				// The language string is split into its first two characters (slot 0) and the rest
				// (slot 1), so it must be at least two characters long.
				program.getValue()[0] = (String)dpLang.getAsString().subSequence(0, 2);
				program.getValue()[1] = (String)dpLang.getAsString().subSequence(2, dpLang.getAsString().length());
				program.setDPValue(dpLang);
			} else {
				program.getValue()[0] = DPValue;
			}
		} else  {
			// Other types keep the raw value in slot 0.
			program.getValue()[0] = DPValue;
		} 
	}
	/**
	 * For the given GroupAddress and program object collect the values and set new DPValue.
	 * After this OK was pressed in the editor dialog 
	 * @param timer
	 * @param program - The Program from which to collect the values
	 * @return The data collected into a single Object instance suitable to be persisted in the Config
	 */
	protected static Object getValueFromProgram(SimpleWeeklyTimer timer, SimpleWeeklyTimerProgram program) {
		
		// Builds a datapoint value from the editor slots, the reverse of setValuesToProgram, and
		// requires a non-null action address. Combo slots hold indexes, which are resolved through
		// Controls.getValue to the Integer they stand for. The result is also stored as the
		// program's DPValue, and it is null for BYTE3 codes other than 10.001, 11.001 and 232.600.
		GroupAddress ga = timer.getActionGA();
		String eibType = ga.getType();
		String functionCode = ga.getFunction();
		Object value = null;
	
		if (eibType.equals("UINT1")) {

			// Any non-zero combo value becomes true.
			value = new Boolean(((Integer)Controls.getValue(functionCode, 0).get(((Integer)program.getValue()[0]).intValue()).getValue()).intValue() != 0);
		} else if (eibType.equals("UINT2")) {	
						
			// Bit 0 becomes the value flag and bit 1 the control flag; for example 2 gives control
			// true and value false.
			int intValue = (Integer)Controls.getValue(functionCode, 0).get((Integer)program.getValue()[0]).getValue();
			boolean valueBit = (intValue % 2) != 0;
			boolean controlBit = (intValue >> 1) != 0;
			DP2Bit bitsValue = new DP2Bit(controlBit, valueBit);
			value = bitsValue;
		} else if (eibType.equals("UINT4")) {

			boolean firstValue = ((Integer)Controls.getValue(functionCode, 0).get(((Integer)program.getValue()[0]).intValue()).getValue()).intValue() != 0;			
			byte secondValue;
			// For 3.007 and 3.008 slot 1 holds the raw step; otherwise it is an index into the
			// second combo list, whose value becomes the step.
			if (functionCode.equals("3.007") || functionCode.equals("3.008"))
				secondValue = ((Integer)program.getValue()[1]).byteValue();
			else
				secondValue = ((Integer)Controls.getValue(functionCode, 1).get((Integer)program.getValue()[1]).getValue()).byteValue();
			DPDimming dimmingValue = new DPDimming(firstValue, secondValue);
			value = dimmingValue;
		} else if (eibType.equals("BYTE3")) {
			if (functionCode.equals("10.001")) {
				int index = (Integer)program.getValue()[0];
				int dayValue = ((Integer)Controls.getValue(functionCode, 0).get(index).getValue()).intValue();
				// Splits "time h m s" on single spaces; token 0 is the "time" tag and tokens 1 to
				// 3 are hours, minutes and seconds.
				String[] parseData = ((String)program.getValue()[1]).split(" ");
				int hoursValue = new Integer(parseData[1]);
				int minutesValue = new Integer(parseData[2]);
				int secondsValue = new Integer(parseData[3]);
				DPTime time = new DPTime(dayValue, hoursValue, minutesValue, secondsValue);
				value = time;
			} else if (functionCode.equals("11.001")) {
				// Tokens of "date y m d" are read in reverse order into DPDate(day, month, year).
				String[] parseData = ((String)program.getValue()[0]).split(" ");
				int dayValue = new Integer(parseData[3]);
				int monthValue = new Integer(parseData[2]);
				int yearValue = new Integer(parseData[1]);
				DPDate date = new DPDate(dayValue, monthValue, yearValue);
				value = date;
			} else if (functionCode.equals("232.600")) {
				Color color = (Color)program.getValue()[0];
				DPColor dpColor = new DPColor(color.getRed(), color.getGreen(), color.getBlue());
				value = dpColor;
			}
		} else if (eibType.equals("FLOAT")) {//case 12, 13...
			if (functionCode.equals("231.001")) {
				String lang = (String) program.getValue()[0];
				String country = (String) program.getValue()[1];
				// Language and country slots are joined back into one string, matching the split
				// done in setValuesToProgram.
				DPLanguage language = new DPLanguage(lang + country);
				value = language;
			} else {
				value = program.getValue()[0];
			}
		} else  {
			value = program.getValue()[0];
		} 
		
		// The program keeps the same object that is returned, so the caller and the program hold
		// matching values.
		program.setDPValue(value);
		
		return value;
	}
}
