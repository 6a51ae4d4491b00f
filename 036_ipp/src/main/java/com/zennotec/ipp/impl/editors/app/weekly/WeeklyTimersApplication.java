/*
 * Holds the weekly-timer application object of a panel and makes sure its configuration tree holds
 * every node that the timer data uses. The constructor builds that tree. createComponent first
 * caches each data point's group addresses in objectsGAs and then opens the WeeklyTimerLogic
 * dialog. resetConfiguration clears the element list and rebuilds the configuration as undoable
 * DoManager operations. getPrintInfo does not use the in-memory elements: it rebuilds timers from
 * resource names and config nodes and turns them into print tables. iObjectStateChanged strips a
 * deleted group address from the data point descriptors and from the DP config nodes.
 */
package com.zennotec.ipp.impl.editors.app.weekly;

import com.zennotec.cp.sys.config.ConfigNode;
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
import com.zennotec.ipp.impl.editors.app.scene.SceneEditor;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;

public class WeeklyTimersApplication extends BasicApplication {

    /**
     * Resource folder inside the jar; the static block builds the XML and localized .properties
     * paths from it.
     */
    static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/weekly";

    private static final String XML_ID = "WeeklyTimers";

    // === Constants ===
    private static String CONFIG_NAME = "CP-TPRG";
    /**
     * Value returned by getAppSavePath; CONFIG_NAME is returned by getCfgName.
     */
    private static String SAVE_PATH = "singletons";

    //titles of the 7 days of the week:
    protected static String[] WEEKDAYS_TITLES = new String[7];

    // === Local Variables ===
    private Vector<WeeklyTimer> elements = new Vector<WeeklyTimer>();


    /**
     * Extra configuration names, exposed as a fixed-size list by getAdditionalConfigurations.
     */
    private static final String ADD_CFGS[] = { "wtimer" };

    /**
     * Maps a data point number, parsed from the descriptor id by getDPDescriptorID, to a copy of
     * that data point's addresses. It stays null until createComponent runs loadObjectGAs for the
     * first time.
     */
    private Hashtable<Integer, Vector<GroupAddress>> objectsGAs;


    static {
        // Preamble: load the XML descriptions
        try {
            // Loads the metadata under XML_ID, together with the .properties file for the current
            // localization language; for example, a language value "de" would select
            // WeeklyTimers_de.properties.
            MetaDataManager.load(XML_ID, WeeklyTimersApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"), WeeklyTimersApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
        } catch (Throwable t) {
            // Any Throwable is only logged, so the class still loads and the weekday titles below
            // are still filled in when the metadata is missing.
            LogUtil.logError(WeeklyTimersApplication.class, "Error loading configuration XML", t);
        }

        //initialize the names of the 7 days:
        WEEKDAYS_TITLES[0] = Messages.getString("editors.weekdays.Monday");
        // Index order runs Monday=0 to Sunday=6; printProgram maps selected day j to
        // WEEKDAYS_TITLES[j], so the program's day indexes must use the same order.
        WEEKDAYS_TITLES[1] = Messages.getString("editors.weekdays.Tuesday");
        WEEKDAYS_TITLES[2] = Messages.getString("editors.weekdays.Wednesday");
        WEEKDAYS_TITLES[3] = Messages.getString("editors.weekdays.Thursday");
        WEEKDAYS_TITLES[4] = Messages.getString("editors.weekdays.Friday");
        WEEKDAYS_TITLES[5] = Messages.getString("editors.weekdays.Saturday");
        WEEKDAYS_TITLES[6] = Messages.getString("editors.weekdays.Sunday");

    }


    // === Constructors ===

    public WeeklyTimersApplication() throws IPPObjectOperationException {
        // A null parent is passed on to the BasicApplication constructor unchanged.
        this(null);
    }

    public WeeklyTimersApplication(IGenericContainer parent) throws IPPObjectOperationException {
        // The configuration node must exist after super so that initConfiguration can attach child
        // nodes to getNode().
        super(parent, false);
       
        // Runs on every construction and blanks the special-day properties, as described in
        // initConfiguration.
        initConfiguration();
       
    }

    // === Public Methods ===

    public void addElement(WeeklyTimer element) {
        // No duplicate or null check; the element is appended at the end of the live vector.
        this.elements.add(element);
    }

    /**
     * Returns the live vector, not a copy, so callers that change it change this object's state
     * directly.
     */
    public Vector<WeeklyTimer> getElements() {
        return this.elements;
    }

    public int getCount() {
        return this.elements.size();
    }

    public void clear() {
        // Replaces the vector instead of emptying it, so a reference obtained earlier from
        // getElements keeps the old contents; ClearElementsOperation empties the current vector in
        // place instead.
        this.elements = new Vector<WeeklyTimer>();
    }

    protected PropertyDescriptor getNamePD() {
		// Looks up the descriptor stored under cfgName plus ".TITLE"; the cast assumes that the
		// metadata entry is a PropertyDescriptor.
		return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
    }

    protected String getCfgName() {
        return CONFIG_NAME;
    }

    protected String getGenericID() {
        return XML_ID;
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

    public Status isValid() {
        return Status.OK_STATUS;
    }

    public void createComponent(Composite parent) {
        try {
        	// Must run before the dialog opens so that getObjectsGAs returns addresses that match
        	// the current descriptors instead of null or stale data.
        	loadObjectGAs();
        	
            WeeklyTimerLogic weeklyTimerLogic = new WeeklyTimerLogic(parent.getShell(), this);
            weeklyTimerLogic.open();
        } catch (RuntimeException e) {
            // Only RuntimeExceptions are caught and logged; in that case the editor does not open
            // and the caller gets no exception.
            LogUtil.logError(getClass(), "createComponent()", e);
        }
    }

    public boolean hasCustomEditor() {
        return true;
    }

    public void resetConfiguration() {
        // The stored resources are deleted at once, outside the DoManager operations that follow.
        CPResourceManager.delete(this);

        Runnable op = new Runnable() {

            public void run() {
                // Wipes the whole configuration and optional ippProps, then rebuilds the empty
                // node skeleton so later lookups such as getChild("CP-AUTOMATION") find their
                // nodes again.
                configuration.clearAll();
                if (ippProps != null) ippProps.clear();
                initConfiguration();
            }
        };

        // Both operations are executed between startBackwardBatch and stopBackwardBatch, so
        // DoManager batches the element clear and the configuration rebuild together.
        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute(new ClearElementsOperation());
        // The Runnable is not run here; ConfigurationUpdateOperation receives it and runs it as
        // part of the undoable update.
        DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
         
        DoManager.getInstance().stopBackwardBatch();
    }

    // === Private Methods ===

    private void initConfiguration() {
        // Builds this node tree under getNode(), creating any missing node and keeping existing
        // ones: CP-AUTOMATION holds CONDITIONS/PERIODICAL_TIMERS with SPECIAL_DAYS and TIMERS,
        // plus COMMANDS/DP_COMMANDS, SEQUENCES and RULES; DATA_POINTS sits directly under
        // getNode().
        ConfigNode node = null;

        // Check for config nodes for the CP-AUTOMATION
        ConfigNode cnAutomation = getNode().getChild("CP-AUTOMATION");
        // Each lookup is followed by a create-if-missing step, so calling this again adds no
        // duplicate children.
        if (cnAutomation == null) {
            cnAutomation = new ConfigNode();
            cnAutomation.setName("CP-AUTOMATION");
            getNode().addChild(cnAutomation);
        }
        
        // Check for config nodes for the CP-AUTOMATION.CONDITIONS
        ConfigNode cnConditions = cnAutomation.getChild("CONDITIONS");
        if (cnConditions == null) {
        	cnConditions = new ConfigNode();
        	cnConditions.setName("CONDITIONS");
            cnAutomation.addChild(cnConditions);
        }
        
        
        // Check for config nodes for the PERIODICAL TIMERS
        ConfigNode cnPeriodicalTimers = cnConditions.getChild("PERIODICAL_TIMERS");
        if (cnPeriodicalTimers == null) {
        	cnPeriodicalTimers = new ConfigNode();
        	cnPeriodicalTimers.setName("PERIODICAL_TIMERS");
            cnConditions.addChild(cnPeriodicalTimers);
        }
        
        // Check for config nodes for the SPECIAL DAYS
        node=cnPeriodicalTimers;
        ConfigNode cnSpecialDays = node.getChild("SPECIAL_DAYS");
        if (cnSpecialDays == null) {
        	cnSpecialDays = new ConfigNode();
        	cnSpecialDays.setName("SPECIAL_DAYS");
            node.addChild(cnSpecialDays);
        }
        //fill the special days with empty names:
        for (int i=0; i<8;i++){
        	// Each call sets $SPECIAL_DAY0 to $SPECIAL_DAY7 to empty strings, even when
        	// SPECIAL_DAYS already existed and held values; getDays then prints no day row for a
        	// blank entry.
        	cnSpecialDays.setProperty("$SPECIAL_DAY"+i,"");
        }
        
        // Check for config nodes for the TIMERS
        ConfigNode cnTimers = cnPeriodicalTimers.getChild("TIMERS");
        if (cnTimers == null) {
            cnTimers = new ConfigNode();
            cnTimers.setName("TIMERS");
            cnPeriodicalTimers.addChild(cnTimers);
        }
        

        // Check for config nodes for the DATA_POINTS
        node = getNode();
        // DATA_POINTS is placed directly under the application node, not under CP-AUTOMATION;
        // readFromConfig and iObjectStateChanged look it up at the same place.
        ConfigNode dataPoints = node.getChild("DATA_POINTS");
        if (dataPoints == null) {
            dataPoints = new ConfigNode();
            dataPoints.setName("DATA_POINTS");
            node.addChild(dataPoints);
        }
        
        // Check for config nodes for the COMMANDS
        node = cnAutomation;
        ConfigNode commands = node.getChild("COMMANDS");
        if (commands == null) {
            commands = new ConfigNode();
            commands.setName("COMMANDS");
            node.addChild(commands);
        }
        
        // Check for config nodes for the SEQUENCES
        ConfigNode sequences = node.getChild("SEQUENCES");
        if (sequences == null) {
            sequences = new ConfigNode();
            sequences.setName("SEQUENCES");
            node.addChild(sequences);
        }
              
        // Check for config nodes for the RULES
        ConfigNode rules = node.getChild("RULES");
        if (rules == null) {
            rules = new ConfigNode();
            rules.setName("RULES");
            node.addChild(rules);
        }
       
               
        // Check for config nodes for the DP_COMMANDS
        node = commands;
        // DP_COMMANDS is nested one level deeper, under COMMANDS.
        ConfigNode dpCommands = node.getChild("DP_COMMANDS");
        if (dpCommands == null) {
            dpCommands = new ConfigNode();
            dpCommands.setName("DP_COMMANDS");
            node.addChild(dpCommands);
        }
    }

    // === Inner Classes ===

    private class ClearElementsOperation extends AbstractOperation implements IDoManagerOperation {

        /**
         * Snapshot of the elements taken on the first execute; undo restores it.
         */
        private Vector<WeeklyTimer> initialElements;

        ClearElementsOperation() {
            // The localized label is passed to AbstractOperation as the operation's label.
            super(Messages.getString("editors.weekly.updateElements"));
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // The snapshot is taken only once, so a later execute or redo cannot overwrite it with
            // an already empty list.
            if (initialElements == null) {
                // A shallow clone: the vector is new, but the WeeklyTimer objects are shared with
                // the live list.
                initialElements = elements == null ? null : (Vector<WeeklyTimer>) elements.clone();
            }
            if (elements != null) elements.clear();
            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // Redo only empties the list again and keeps the first snapshot, so undo → redo → undo
            // still restores the original timers.
            if (elements != null) elements.clear();
            return Status.OK_STATUS;
        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            if (elements != null) {
                elements.clear();
                // Refills the outer class's current vector in place. If clear() has swapped in a
                // new vector in the meantime, the restored timers go into that new vector.
                if (initialElements != null) elements.addAll(initialElements);
            }
            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            // Reports the enclosing application as the object that changed, so DoManager can tie
            // this operation to it.
            return WeeklyTimersApplication.this;
        }

        public List<IObject> getRemovedIObjects() {
            // Clearing removes no IObjects, so null is returned here.
            return null;
        }
    }

    
    private void loadObjectGAs() {
    	
        if (objectsGAs != null) {
        	// An existing map is emptied and reused rather than replaced, so anyone holding the
        	// reference returned by getObjectsGAs sees the reload.
        	objectsGAs.clear();
        }else{
        	objectsGAs = new Hashtable<Integer, Vector<GroupAddress>> ();
        }
        
        List<DataPointDescriptor> dps = getPropertyDescriptors().getDps();
        
        for (int i = 0; i < dps.size(); i++) {
            DataPointDescriptor dpd = dps.get(i);
            Vector<GroupAddress> addresses = convertListToVector(dpd.getAddresses(this));
            // The key comes from the descriptor id, not from the list position. For example, id
            // "CP-TPRG.DATA_POINTS.DP12" at list index 0 is stored under key 12. Descriptors that
            // give the same number overwrite each other.
            int id = getDPDescriptorID(dps, i) ;
            objectsGAs.put(id, addresses);            
        }
    }

    private Vector<GroupAddress> convertListToVector(List<GroupAddress> addresses) {
        // Copies the list into a new Vector in iteration order, so later changes to the
        // descriptor's own list do not affect objectsGAs.
        Vector<GroupAddress> result = new Vector<GroupAddress>();

        for (GroupAddress groupAddress : addresses) {
            result.add(groupAddress);
        }
        return result;
    }

    public Hashtable<Integer, Vector<GroupAddress>> getObjectsGAs() {
        // Null until createComponent has run loadObjectGAs; otherwise the live map.
        return objectsGAs;
    }
    
    
    
    public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint) {
        // Returns null, not an empty list, unless the APPLICATIONS bit is set in infoToPrint.
        if ((infoToPrint & IppPrintDetailsDialog.APPLICATIONS) < 1) return null;
        List<IPrintData> printableTables = new ArrayList<IPrintData>();
        // The table header joins the subtype with this object's '/'-separated path.
        String tableHeader = getSubType() + " : " + ObjectUtil.getPath(this, '/');

        PrintTableData result = new PrintTableData(tableHeader, new String[] { com.zennotec.ipp.core.Messages.getString("printAll.property"), com.zennotec.ipp.core.Messages.getString("printAll.value") });
        // Two columns, property and value, with relative widths 70 and 30.
        result.setColWidths(new byte[] { 70, 30 });

        // print the general settings
        result.addRowData(new PrintTableRowData((byte) 2, Messages.getString("editors.GeneralSettings")));

        PropertyDescriptorGroup propDscrs = getPropertyDescriptors();
        ObjectUtil.getGroupsData(this, propDscrs.getDialogSubGroups(), result, (byte) 1);
        
        // print all 8 validation intervals:
        result.addRowData(new PrintTableRowData((byte) 2,Messages.getString("editors.weekly.validationIntervals")));
        // find the panel whose resources hold the interval names
        IObject parent = this;
        // Walks up the parents to the nearest IPanel, whose CPResourceManager holds the names. If
        // there is none, the active editor object is used, but only when it is an IPanel;
        // otherwise null is passed to getInstance.
        while (parent != null && !(parent instanceof IPanel)) {
            parent = parent.getParent();
        }
        if (parent == null) {
            parent = EditorChanger.getActiveEditorObject();
            if (!(parent instanceof IPanel)) parent = null;
        }

        CPResourceManager manager = CPResourceManager.getInstance((IPanel) parent);
        
        
        
        
        
        // Prints eight intervals, numbered 0 to 7. A name missing from the resources falls back to
        // the localized label plus a 1-based number; for example, i=2 with no
        // "NAMES.$SPECIAL_DAY2" prints "<label> 3".
        for (int i=0;i<8;i++){
        	String specialDay =manager.get(this, "NAMES.$SPECIAL_DAY" + i);
        	if (specialDay==null)
        		specialDay = Messages.getString("editors.weekly.validityInterval")+" "+(i+1);
           	getInterval(result,i, specialDay);
        }
        
               
        // print the timers
        result.addRowData(new PrintTableRowData((byte) 2, com.zennotec.ipp.core.Messages.getString("menu.panel.timers")));
        Vector<WeeklyTimer> timers = new Vector<WeeklyTimer>();
        // Timers are read again from the resources and config nodes into a local vector; the
        // in-memory elements list is not printed.
        readFromConfig(timers);
        
        for (int i=0;i<timers.size();i++){            
            getTimer(result, timers, i);
        }
        printableTables.add(result);

        // A second table, with the scenes from SceneEditor, is appended after the timer table; the
        // cast assumes that printScenes returns a PrintTableData.
        PrintTableData additional = (PrintTableData) SceneEditor.getInstance().printScenes(this);
        printableTables.add(additional);
        return printableTables;
    }

    
    private void getInterval(PrintTableData result, int i, String name) {
        // The heading always uses the 1-based default label; the resource name, if any, goes into
        // the name row below it.
        result.addRowData(new PrintTableRowData((byte) 2,Messages.getString("editors.weekly.validityInterval") + " " + (i + 1)));
        result.addRow(com.zennotec.ipp.core.Messages.getString("dialog.listObjects.name"), name);
        //get addresses:
        List<DataPointDescriptor> dps = getPropertyDescriptors().getDps();
        // Uses the descriptor at list position i of getDps(), so interval i must match the i-th
        // descriptor and the list must hold at least i+1 entries.
        List<GroupAddress> addresses = dps.get(i).getAddresses(this);
        
        // The address rows are skipped when the descriptor has no addresses; the name and day rows
        // are still printed.
        if (addresses!=null && addresses.size() != 0) {        	
            getDPs(result, dps.get(i).getDataPointNameKey(this), addresses);            
        }
        // get days
        getDays(result, i);
    }

    
    private void getDPs(PrintTableData result, String property, List<GroupAddress> addresses) {
        // Only the first address gets the data point name as its label; the rest get an empty
        // label. Called only with a non-empty list, since addresses.get(0) needs an entry.
        result.addRow(property, GroupAddress.getAsLabel(addresses.get(0)));
        for (int i = 1; i < addresses.size(); i++) {
            result.addRow("", GroupAddress.getAsLabel(addresses.get(i)));
        }
    }

    
    private void getDays(PrintTableData result, int i) {
        String value = "";
        
        // Getting the node may create missing parent nodes as a side effect of printing.
        ConfigNode cnSpecialDays = getSpecailDaysNode();      
        Object obj =cnSpecialDays.getProperty("$SPECIAL_DAY"+i);
        if (obj!=null){
        	value=(String)obj;
        }
        // A missing or empty $SPECIAL_DAY value adds no row; the cast assumes that any stored
        // value is a String.
        if (!value.equals("")) {
            result.addRow(Messages.getString("editors.weekly.days"), value);
        }
    }
    
    
    /**
     * Follows the same create-if-missing chain as initConfiguration down to SPECIAL_DAYS, but
     * leaves the $SPECIAL_DAY properties as they are.
     */
    private ConfigNode getSpecailDaysNode(){
    	// Check for config nodes for the CP-AUTOMATION
        ConfigNode cnAutomation = getNode().getChild("CP-AUTOMATION");
        if (cnAutomation == null) {
            cnAutomation = new ConfigNode();
            cnAutomation.setName("CP-AUTOMATION");
            getNode().addChild(cnAutomation);
        }
        
        // Check for config nodes for the CP-AUTOMATION.CONDITIONS
        ConfigNode cnConditions = cnAutomation.getChild("CONDITIONS");
        if (cnConditions == null) {
        	cnConditions = new ConfigNode();
        	cnConditions.setName("CONDITIONS");
            cnAutomation.addChild(cnConditions);
        }
        
        
        // Check for config nodes for the PERIODICAL TIMERS
        ConfigNode cnPeriodicalTimers = cnConditions.getChild("PERIODICAL_TIMERS");
        if (cnPeriodicalTimers == null) {
        	cnPeriodicalTimers = new ConfigNode();
        	cnPeriodicalTimers.setName("PERIODICAL_TIMERS");
            cnConditions.addChild(cnPeriodicalTimers);
        }
        
        // Check for config nodes for the SPECIAL DAYS
        ConfigNode node=cnPeriodicalTimers;
        ConfigNode cnSpecialDays = node.getChild("SPECIAL_DAYS");
        if (cnSpecialDays == null) {
        	cnSpecialDays = new ConfigNode();
        	cnSpecialDays.setName("SPECIAL_DAYS");
            node.addChild(cnSpecialDays);
        }
        return cnSpecialDays;
    }

    
    private void getTimer(PrintTableData result, Vector<WeeklyTimer> timers, int i){
    	 WeeklyTimer timer = timers.get(i);
         result.addRowData(new PrintTableRowData((byte) 2, Messages.getString("editors.weekly.WeeklyTimer") + " " + (i + 1)));
         result.addRow(com.zennotec.ipp.core.Messages.getString("dialog.listObjects.name"), timer.getName());
         GroupAddress ga = timer.getGA();
         // A timer without a release address prints an empty value instead of a label.
         result.addRow(Messages.getString("editors.weekly.releaseObject"), (ga == null) ? "" : GroupAddress.getAsLabel(ga));
         
         // Expects exactly ten non-null programs per timer; readFromConfig always builds arrays of
         // that size, using default programs where no scene was stored.
         for (int j=0;j<10;j++){             
             WeeklyTimerProgram program = timer.getPrograms()[j];
             printProgram(result, program, j);          
         }
    }

    private void printProgram(PrintTableData result, WeeklyTimerProgram program, int i){
    	// Each program starts with two level-1 rows: the parameter heading and the trigger time
    	// with a 1-based number, for example "… 3" for j=2.
    	result.addRowData(new PrintTableRowData((byte) 1, com.zennotec.ipp.parameters.Messages.getString("ApplicationsSettingsDialog.Parameters")));
        result.addRowData(new PrintTableRowData((byte) 1, Messages.getString("editors.weekly.triggerTime") + " " + (i + 1) ));
    
        //get days
        String selectedDays="";
        // Joins the selected weekday titles with ", " and then cuts off the trailing separator.
        // For example, days 0 and 4 give "Monday, Friday, " and then "Monday, Friday". With no day
        // selected the value stays empty.
        for (int j=0;j<7;j++){
        	if (program.getSelectedDay(j))
        		selectedDays+=WEEKDAYS_TITLES[j]+", ";
        }
        
        //remove the last ", "
        if (selectedDays.length()>2 )
        	selectedDays = selectedDays.substring(0,selectedDays.length()-2);
        result.addRow(Messages.getString("editors.weekly.daysSelected"), selectedDays);
        
        //get start time
        result.addRow(Messages.getString("editors.weekly.startTime"), program.getStartTime());
        // get active true or false
        result.addRow(Messages.getString("editors.weekly.active"),program.isActive());
 
        // The astro flag and the limit flag are always printed; the early and late limits are
        // printed even when the program is not limited, and then hold whatever the program
        // defaults to.
        result.addRow(Messages.getString("editors.weekly.astro"),program.isAstro());
        result.addRow(Messages.getString("editors.weekly.astroLimit"),program.isLimited());
        result.addRow(Messages.getString("editors.weekly.earlyLimit"), program.getEarlyTime());
        result.addRow(Messages.getString("editors.weekly.lateLimit"), program.getLateTime());
        
        // get special days
        for (int j=0; j<8; j++){
        	String value="";
        	// Maps each of the eight interval codes: 0 → always, 1 → inside, and any other value,
        	// including negative ones, → outside.
        	int k= program.getSpecailDay(j);
        	if (k==0)
        		value = Messages.getString("editors.weekly.trigger.always");
        	else if (k==1)
        		value = Messages.getString("editors.weekly.trigger.inside");
        	else
        		value = Messages.getString("editors.weekly.trigger.outside");
        	result.addRow(Messages.getString("editors.weekly.validityInterval") + " " + (j+1), value);
        }
        
        //set the scene name
    	PrintTableRowData p = new PrintTableRowData();
    	// The scene row is built by hand with row style 0 and a two-cell list, label then scene
    	// name, instead of through addRow.
    	p.setRowStyle((byte) 0);
    	ArrayList<Object> b = new ArrayList<Object>();
    	b.add(Messages.getString("editors.weekly.scene.name"));
    	b.add(program.getSceneName());
    	p.setRowCellsData(b);    	
    	result.addRowData(p);
        
        
    }
    
    
    private void readFromConfig(Vector<WeeklyTimer> timers ){
    	
    	// Finds the same resource manager as getPrintInfo: nearest IPanel parent, else the active
    	// editor object if it is a panel, else null.
    	IObject parent = this;
        while (parent != null && !(parent instanceof IPanel)) {
            parent = parent.getParent();
        }
        if (parent == null) {
            parent = EditorChanger.getActiveEditorObject();
            if (!(parent instanceof IPanel)) parent = null;
        }

        CPResourceManager manager = CPResourceManager.getInstance((IPanel) parent);
 
        // Check for config nodes for the CP-AUTOMATION
        ConfigNode cnAutomation = getNode().getChild("CP-AUTOMATION");
        if (cnAutomation == null) {
            cnAutomation = new ConfigNode();
            cnAutomation.setName("CP-AUTOMATION");
            getNode().addChild(cnAutomation);
        }
        
        // Check for config nodes for the CP-AUTOMATION.CONDITIONS
        ConfigNode cnConditions = cnAutomation.getChild("CONDITIONS");
        if (cnConditions == null) {
        	cnConditions = new ConfigNode();
        	cnConditions.setName("CONDITIONS");
            cnAutomation.addChild(cnConditions);
        }
    
        // Check for config nodes for the PERIODICAL TIMERS
        ConfigNode cnPeriodicalTimers = cnConditions.getChild("PERIODICAL_TIMERS");
        if (cnPeriodicalTimers == null) {
        	cnPeriodicalTimers = new ConfigNode();
        	cnPeriodicalTimers.setName("PERIODICAL_TIMERS");
            cnConditions.addChild(cnPeriodicalTimers);
        }
        
        // Check for config nodes for the TIMERS
        ConfigNode cnTimers = cnPeriodicalTimers.getChild("TIMERS");
        if (cnTimers == null) {
            cnTimers = new ConfigNode();
            cnTimers.setName("TIMERS");
            cnPeriodicalTimers.addChild(cnTimers);
        }
        
        
        ConfigNode node = cnPeriodicalTimers;
        ConfigNode cnSpecialDays = node.getChild("SPECIAL_DAYS");
        if (cnSpecialDays == null) {
        	cnSpecialDays = new ConfigNode();
        	cnSpecialDays.setName("SPECIAL_DAYS");
            node.addChild(cnSpecialDays);
        }
              
        // Check for config nodes for the RULES
        ConfigNode cnRules = cnAutomation.getChild("RULES");
        if (cnRules == null) {
        	cnRules = new ConfigNode();
        	cnRules.setName("RULES");
            cnAutomation.addChild(cnRules);
        }
    	
    	
    	 // Check for config nodes for the DATA_POINTS
        ConfigNode dataPoints = getNode().getChild("DATA_POINTS");
   	 
    	// Reads timer i from resource "NAMES.PROGRAM<i>.$NAME" and stops at the first missing
    	// name, so a gap ends the list even when later indexes hold names.
    	int maxCount =manager.getResourceCount(this);
    	for (int i = 0; i < maxCount; i++) {
            String timerName = manager.get(this, "NAMES.PROGRAM" + i +".$NAME");
            if (timerName==null) break;
            WeeklyTimer timer = new WeeklyTimer();
            timers.addElement(timer);
            timer.setName(timerName);
            // set the group address
            ConfigNode dp = dataPoints.getChild("DP" + (i + 8));
            timer.setGA(dp != null ? (GroupAddress) dp.getProperty("$ADDR0") : null);
             
           
            /* get the scenes */
            WeeklyTimerProgram programs[]=new WeeklyTimerProgram[10];
            // get 10 programs/scenes
            for (int j=0; j<10;j++){
            	//get the scene name
            	String sceneName=manager.get(this, "NAMES.PROGRAM" + i + ".$TIMER_NAME" + j );
            	
            	// A non-empty timer name is added after the scene name. For example,
            	// "$TIMER_NAME1"="Morning" with "$NAME"="Hall" gives "Morning Hall". An empty
            	// timer name leaves the scene name as it is.
            	if (sceneName!=null && !manager.get(this, "NAMES.PROGRAM" + i + ".$NAME" ).equals("")){
            		sceneName = sceneName+" "+manager.get(this, "NAMES.PROGRAM" + i + ".$NAME" );
            	}
            	WeeklyTimerProgram program = new WeeklyTimerProgram();
            	
            	// A program with no stored scene name keeps its defaults; the config node
            	// WP<i>_T<j> is read only when a name exists.
            	if (sceneName!=null){
            	    	// set scene name
            	    	program.setSceneName(sceneName);
            	// get Scene info
            	// Check for config nodes for the Scene
            	    ConfigNode cnScene = cnTimers.getChild("WP"+i+"_T"+j);
            	    
            	    if (cnScene!=null){
            	    	//start date:
            	    	program.setStartDate((String)cnScene.getProperty("$START_DATE"));
            	    	//start time:
            	    	program.setStartTime((String)cnScene.getProperty("$START_TIME"));
            	    	
            	    	//selected days:
            	    	String skipDays=(String)cnScene.getProperty("$SKIP_DAYS");
            	    	// $SKIP_DAYS must be present. A day counts as selected when its lowercase
            	    	// code from WeeklyTimerLogic.DAYS_OF_WEEK does not appear anywhere in the
            	    	// lowercased string, so an empty string selects all seven days.
            	    	skipDays = skipDays.toLowerCase();
            	    	for (int k=0;k<7;k++){
            	    		program.setSelectedDay(k, skipDays.indexOf(WeeklyTimerLogic.DAYS_OF_WEEK[k])==-1);
            	    	}
             	    	
            	    	//active:
            	    	Boolean enabledProperty = (Boolean) cnScene.getProperty("$ENABLED");
            	        // A missing $ENABLED counts as active.
            	        if (enabledProperty == null) enabledProperty = true;
            	    	program.setActive(enabledProperty);
            	    	
            	    	String specialDays = (String)cnScene.getProperty("$SPECIAL_DAYS");
            	    	if (specialDays != null) {           	    		
            	    		// When present, $SPECIAL_DAYS must hold at least eight comma-separated
            	    		// integers, one per interval, in the 0/1/other coding that
            	    		// printProgram decodes. Fewer tokens throw from nextToken, and a
            	    		// non-numeric token throws NumberFormatException.
            	    		StringTokenizer tokenizer = new StringTokenizer( specialDays,",");
            	    		for (int k=0;k<8;k++){           	    		
            	    			String tokenString=tokenizer.nextToken();
            	    			program.setSpecailDays(k, Integer.parseInt(tokenString));
            	    		}
            	    	}         	    		
            	    	program.setAstro((Boolean)cnScene.getProperty("$IS_ASTRO"));
            	    	
            	    	// $IS_LIMITED is unboxed into a primitive boolean, so it must be stored.
            	    	// The not-before and not-after times are read only when it is true.
            	    	boolean limited = (Boolean)cnScene.getProperty("$IS_LIMITED");
            	    	program.setLimited(limited);
            	    	
            	    	if (limited){
            	    		program.setEarlyTime((String) cnScene.getProperty("$NOT_BEFORE"));
                	    	program.setLateTime((String) cnScene.getProperty("$NOT_AFTER"));
            	    	}
            	    	
            	    	//Check for enabled property in the RULE node
            	    	ConfigNode cnRule = cnRules.getChild("WP"+i+"_T"+j);
            	    	// A rule node with the same WP<i>_T<j> name under RULES may override the
            	    	// rule-enabled flag; when the rule node or its $ENABLED property is
            	    	// missing, the program keeps its default.
            	    	if (cnRule!=null){
            	    		
            	    		Boolean enabled = (Boolean)cnRule.getProperty("$ENABLED");
            	    		
            	    		if (enabled!=null){
            	    			program.setRuleEnabled(enabled);
            	    		}
            	    		
            	    	}
   
            	    }                	
            	}            	
            	programs[j]=program;            	
            }
            
            // Every timer gets a full array of ten programs, one per index j, whether or not a
            // scene was stored for it.
            timer.setPrograms(programs);
    	}
    	
    }

    public List<String> getAdditionalConfigurations() {
        // Arrays.asList returns a fixed-size view of ADD_CFGS, so adding to or removing from the
        // list throws.
        return Arrays.asList(ADD_CFGS);
    }
    
    @Override
    public void iObjectStateChanged(MetaDataEvent evt) {
    	super.iObjectStateChanged(evt);
    		
        // Acts only on a GA_REMOVED_EVENT that comes from a group address, only while this object
        // has a parent, and not while DoManager performs a redo.
        if (evt.getType() == MetaDataEvent.Type.GA_REMOVED_EVENT && evt.getSourceType() == MetaDataEvent.Source.GROUP_ADDRESS && getParent() != null && !DoManager.getInstance().isPerformingRedo()) {
            GroupAddress gaForDelete = (GroupAddress) evt.getSource();
           
            for (DataPointDescriptor dpd : getPropertyDescriptors().getDps()) {
                for (GroupAddress ga : dpd.getAddresses(this)) {
                    if (ga.equals(gaForDelete)) {
                        // Removes the matching address by its position in the descriptor's current
                        // address list; every descriptor that holds the address is handled.
                        dpd.remove(this, dpd.getAddresses(this).indexOf(ga));
                    }
                }
            }          
           
            ConfigNode dataPoints = getNode().getChild("DATA_POINTS");
            ConfigNode next;
           
            // Scans the fixed range DP8 to DP999 and deletes each data point node whose $ADDR0
            // equals the removed address; nodes outside this range are not checked, and absent
            // numbers are skipped.
            for (int i=8;i<1000;i++){
            	  next= dataPoints.getChild("DP"+i);
                  if (next!=null){                
                    GroupAddress ga = (GroupAddress) next.getProperty("$ADDR0");
                    if (ga != null && ga.equals(gaForDelete)) dataPoints.remove(next);
                  }
            }
            
          
        }
    }    
    
    public static DataPointDescriptor getDPDescriptor(List<DataPointDescriptor> dpds, int dpNumber) {
        // Linear search for the descriptor whose id is this prefix plus the number, for example
        // dpNumber 9 → "CP-TPRG.DATA_POINTS.DP9". Returns null when no descriptor matches.
        String dpKey= "CP-TPRG.DATA_POINTS.DP";
        for(DataPointDescriptor d : dpds) {
            if (d.getId().equals(dpKey + dpNumber)) return d;
        }
        return null;
    }
    
    public static int getDPDescriptorID(List<DataPointDescriptor> dpds, int listIndex) {
        DataPointDescriptor dpd=dpds.get(listIndex);
        String dpID=dpd.getId();
        String dpKey= "CP-TPRG.DATA_POINTS.DP";
        // Cuts off the prefix by length without checking it and parses the rest. For example,
        // "CP-TPRG.DATA_POINTS.DP15" gives 15. A non-numeric rest throws NumberFormatException,
        // and an id shorter than the prefix throws from substring.
        String s= dpID.substring(dpKey.length());
        return new Integer(s);        	
    }
}
