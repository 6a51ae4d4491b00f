/*
 * Models the access-control (PIN) application that is always present on a panel. Its metadata
 * loads once per class. PIN levels 1 to 8 are read from the configuration node into a lazily built
 * map of AccessLevelElement, and isValid checks that the stored PINs lie in 0..9999. Editing
 * happens in a separate AccessControlEditor dialog opened by createComponent. resetConfiguration
 * runs resource deletion, removal of panel user levels, clearing of the level map and a
 * configuration reset between startBackwardBatch and stopBackwardBatch. getPrintInfo builds one
 * print table of general settings, the configured levels with padded PINs, and the user level
 * assigned to each screen, frame, page and floor of the panel.
 */
package com.zennotec.ipp.impl.editors.app.access;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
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
import com.zennotec.ipp.objects.applications.AlwaysPresentApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;

/**
 * Always-present application whose levelsData caches the per-level state and is null whenever it
 * must be rebuilt from the configuration node.
 */
public class AccessControlApplication extends AlwaysPresentApplication {

    /**
     * Enabler property descriptor ID, returned by getPDName.
     */
    private static final String ENABLER_PD_ID = "CP-ADDAPPS.ACCESS_CTRL_ACTIVE";
    /**
     * Extra configuration names reported by getAdditionalConfigurations.
     */
    private static final String[] ADD_CFGS = { "pin"};

    static {
        // Runs once when the class loads; the properties stream is chosen by the current
        // localization language, e.g. a language value of en selects AccessControl_en.properties.
        MetaDataManager.load("AccessControl",
                        AccessControlApplication.class.getResourceAsStream("AccessControl.xml"),
                        AccessControlApplication.class.getResourceAsStream("AccessControl_"
                                        + MetaDataManager.getLocalizationLanguage() + ".properties"));
    }

    /**
     * Maps level number to element; the constructors reset it to null through initConfiguration,
     * so the first getLevelsData call builds it from the configuration.
     */
    private Map<Integer, AccessLevelElement> levelsData = new HashMap<Integer, AccessLevelElement>();

    public AccessControlApplication(IGenericContainer parent) throws IPPObjectOperationException {
        super(parent, false);
        // Leaves levelsData null and hides the object in the library.
        initConfiguration();
    }

    public AccessControlApplication() throws IPPObjectOperationException {
        this(null);
    }
    
    @Override
    protected PropertyDescriptor getNamePD() {
        // Looks up the title descriptor under the inherited cfgName, e.g. CP-PIN.TITLE when
        // cfgName is CP-PIN.
        return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
    }
    
    @Override
    protected String getCfgName() {
        return "CP-PIN";
    }

    @Override
    protected String getGenericID() {
        return "AccessControl";
    }

    @Override
    protected String getAppSavePath() {
        return "always_present/services";
    }

    @Override
    public String getGroup() {
        return "app.group.settings";
    }

    @Override
    public boolean hasCustomEditor() {
        return true;
    }

    @Override
    public boolean isCompact() {
        return false;
    }

    /**
     * Checks the PINs of levels 0 through 8 and collects one line per level whose PIN lies outside
     * 0..9999; e.g. a PIN of 12345 at level 3 adds the message, a space and 3. Any such line
     * yields a single ERROR status carrying all lines. A non-numeric PIN makes Integer.parseInt
     * throw NumberFormatException out of this method.
     */
    @Override
    public Status isValid() {
        String errorMessage = "";
        for (int i = 0; i < 9; i++) {
            Object pinValue = getProperty("CP-PIN.LEVEL" + i + ".$PIN");
            // Levels without a stored PIN are skipped.
            if (pinValue != null) {
                int pin = Integer.parseInt(pinValue.toString());
                if (pin < 0 || pin > 9999) {
                    errorMessage += Messages
                                    .getString("consistency.check.error.incorrect.invalid.pin")
                                    + " "
                                    + i
                                    + System.getProperty("line.separator");
                }
            }
        }

        // An empty message means every present PIN passed.
        if (!"".equals(errorMessage)) {
            return new Status(IStatus.ERROR, "dummy", errorMessage, this);
        }

        return Status.OK_STATUS;
    }

    @Override
    public void createComponent(Composite parent) {
        // Opens the editor as its own dialog on the parent's shell instead of building controls
        // inside parent.
        new AccessControlEditor(parent.getShell(), this).open();
    }

    @Override
    public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps)
        throws IllegalArgumentException, IOException {
        return super.load(panel, file, id, ippProps);
    }

    /**
     * Builds the map on first use, or again after initConfiguration has set it to null.
     */
    public Map<Integer, AccessLevelElement> getLevelsData() {
        if (levelsData == null) {
            loadConfiguration();
        }
        return levelsData;
    }

    /**
     * Callers must pass a HashMap, since ClearElementsOperation casts the field to HashMap to
     * clone it.
     */
    public void setLevelsData(Map<Integer, AccessLevelElement> levelsData) {
        this.levelsData = levelsData;
    }

    @Override
    public String getSavePath() {
        return "always_present/services";
    }

    @Override
    public String getPDName() {
        return ENABLER_PD_ID;
    }
    
    /**
     * Resets the application to its empty state: resource strings are deleted first, then three
     * operations run between startBackwardBatch and stopBackwardBatch.
     */
    public void resetConfiguration() {

    	CPResourceManager.delete(this);
        
        // Work handed to ConfigurationUpdateOperation: empties the configuration and the IPP
        // properties, then re-applies the defaults, which also sets levelsData back to null.
        Runnable op = new Runnable() {
            public void run() {
                configuration.clearAll();

                // ippProps may be null, so it is cleared only when present.
                if (ippProps != null) {
                    ippProps.clear();
                }

                initConfiguration();
            }

        };

        DoManager.getInstance().startBackwardBatch();
        try {
        	// Walks up the parent chain to the nearest PANEL-type object; if none is found, the
        	// user-level removal is skipped.
        	IObject tmp = this;
        	
        	while(tmp != null) {
        		if (tmp.getType() == IObject.Type.PANEL) {
        			break;
        		}
        		tmp = tmp.getParent();
        	}
        	
        	if (tmp != null && tmp instanceof IPanel) {
        		DoManager.getInstance().execute(new RemoveUserLevelsOperation((IPanel) tmp));
        	}
        	
            // Executes before the configuration update, so its snapshot is taken from the levels
            // held at this moment.
            DoManager.getInstance().execute(new ClearElementsOperation());
            DoManager.getInstance()
                        .execute(new ConfigurationUpdateOperation(this, op, true));
        }
        finally {
            // The finally block closes the batch even if one of the operations throws.
            DoManager.getInstance().stopBackwardBatch();
        }
    }

    /**
     * Drops the cached levels and marks the object hidden in the library; called on construction
     * and from the reset runnable.
     */
    private void initConfiguration() {
        levelsData = null;
        setIppProperty("IPP.HideInLibrary", Boolean.TRUE);
    }

    /**
     * Fills levelsData for levels 1 to 8 from the child nodes LEVEL1..LEVEL8. A level is active
     * only when its child exists, and only active levels get a name from the resource manager and
     * a PIN. An entry for the same level is overwritten, so repeated calls do not add duplicates.
     */
    void loadConfiguration() {
        setIppProperty("IPP.HideInLibrary", Boolean.TRUE);

        if (levelsData == null) {
            levelsData = new HashMap<Integer, AccessLevelElement>();
        }

        CPResourceManager manager = AccessControlEditor.getCPResourceManager(this);

        for (int i = 1; i < 9; i++) {
            AccessLevelElement ale = null;
            if (i % 2 == 1) {
                ale = new AccessLevelElement(null, i, null);
            }
            else {
                ale = new AccessLevelElement(null, i, null);
            }

            ale.setActive(getNode().getChild("LEVEL" + i) != null);

            if (ale.isActive()) {
                ale.setName(manager.get(this, "LEVEL" + i + ".$NAME"));

                // Stores the PIN as text via string concatenation, e.g. an Integer 42 becomes "42"
                // without padding, and a missing $PIN gives "null".
                ale.setPin("" + getNode().getChild("LEVEL" + i).getProperty("$PIN"));
            }

            levelsData.put(i, ale);
        }
    }

    /**
     * Builds one table with general settings, access levels and assignments as successive
     * sections; the rows built with byte 2 carry the section titles, and property group data is
     * added at level 1.
     */
    @Override
    public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint) {

        // Without APPLICATIONS this returns null, not an empty list.
        if ((infoToPrint & IppPrintDetailsDialog.APPLICATIONS) < 1) {
            return null;
        }

        List<IPrintData> printableTables = new ArrayList<IPrintData>();

        String tableHeader = getSubType() + " : " + ObjectUtil.getPath(this, '/');

        PrintTableData result = new PrintTableData(tableHeader, new String[] {
                        com.zennotec.ipp.core.Messages.getString("printAll.property"),
                        com.zennotec.ipp.core.Messages.getString("printAll.value")});

        // The property column gets 70 and the value column 30 of the width.
        result.setColWidths(new byte[] {70, 30});

        result.addRowData(new PrintTableRowData((byte) 2, Messages
                        .getString("editors.GeneralSettings")));

        PropertyDescriptorGroup propDscrs = getPropertyDescriptors();
        ObjectUtil.getGroupsData(this, propDscrs.getDialogSubGroups(), result,
                        (byte) 1);
        readFromConfig(result);
        printAssignments(result);

        printableTables.add(result);

        return printableTables;
    }

    /**
     * Adds the access-levels section: a description row with the fixed value 0000, then one row
     * per configured level from 1 to 8 with its resource name and a PIN padded to four digits.
     */
    private void readFromConfig(PrintTableData result) {
        result.addRowData(new PrintTableRowData((byte) 2, Messages
                        .getString("editors.access.accessLevels")));

        ConfigNode root = getNode();
        result.addRow(Messages.getString("editors.access.descriptionText"), "0000");
        // find the enclosing panel for the resource manager
        IGenericContainer parent = getParent(); 
        while(parent!=null)
        {
        	if(parent instanceof IPanel)
        	{
        		break;
        	}
            parent = parent.getParent();
        }
        CPResourceManager manager = CPResourceManager.getInstance((IPanel)parent);
        
        for (int i = 1; i <= 8; i++) {
            ConfigNode child = root.getChild("LEVEL" + i);

            if (child != null) {
                // The name key carries the CP-PIN prefix here, e.g. CP-PIN.LEVEL3.$NAME.
                String name = manager.get(this, "CP-PIN.LEVEL" + i + ".$NAME");
                // $PIN must be stored as an Integer; any other type throws ClassCastException.
                String value = ((Integer) child.getProperty("$PIN")).toString();
                // pad the PIN to four digits
                value = "0000" + value;

                // Keeps the last four characters, e.g. PIN 42 becomes 000042 and then 0042.
                value = value.substring(value.length() - 4);
                result.addRow(name, value);
            }
        }
    }

    /**
     * Adds the assignment section listing the user level of each panel element: three fixed system
     * screens first, then the panel children, the welcome screen and any CP-RTC or CP-SIM
     * application. The assignments list records what was printed and is checked before printing a
     * top-level element or a container child. The direct parent must be an IPanel, or the cast
     * throws ClassCastException.
     */
    public void printAssignments(PrintTableData table) {
        table.addRowData(new PrintTableRowData((byte) 2,
                        Messages.getString("editors.access.assignment")));

        IPanel panel = (IPanel) getParent();

        int k = 1;
        // Always present screens
        addPrintData(table, null, Messages.getString("editors.access.UserPreferences"), panel
                        .getNode("CP-SYS-PREFS"));
        addPrintData(table, null, Messages.getString("editors.access.Import"), panel
                        .getNode("CP-IMPORT"));
        addPrintData(table, null, Messages.getString("editors.access.Export"), panel
                        .getNode("CP-EXPORT"));

        // Seeded with the three fixed nodes so that elements equal to them are skipped below.
        ArrayList<Object> assignments = new ArrayList<Object>();
        assignments.add(panel.getNode("CP-SYS-PREFS"));
        assignments.add(panel.getNode("CP-IMPORT"));
        assignments.add(panel.getNode("CP-EXPORT"));

        Vector<IObject> elements = new Vector<IObject>();
        elements.addAll(panel.getChildren());

        // The welcome screen is added explicitly to the elements gathered from the panel's
        // children.
        elements.add(panel.getWelcomeScreen());

        for (IApplication app : panel.getApplications()) {
            if (app.getNode().getName().equals("CP-RTC")) {
                elements.add(app);
            }

            if (app.getNode().getName().equals("CP-SIM")) {
                elements.add(app);
            }
        }

        try {
            elementLoop:
            for (IObject o : elements) {
                // Wrappers are compared and printed through their real object.
                if (o instanceof IWrapper) {
                    o = ((IWrapper) o).getRealObject();
                }

                for (Object ae : assignments) {
                    if (o.equals(ae)) {
                        o = null;
                        break;
                    }
                }
                // A null here marks an element already in assignments.
                if (o == null) {
                    continue;
                }

                // Containers print their direct children; each unprinted non-wrapper child gets a
                // row, and screen children also get rows for their pages and frames.
                if (o instanceof IContainer) {
                    for (IObject object : ((IContainer) o).getChildren()) {
                        if (object instanceof IWrapper) {
                            object = ((IWrapper) object).getRealObject();
                        }

                        for (Object ae : assignments) {
                            if (object.equals(ae)) {
                                object = null;
                                break;
                            }
                        }

                        // an already assigned child is skipped
                        if (object == null) {
                            continue;
                        }

                        if (!(object instanceof IWrapper)) {
                            addPrintData(table, object);
                            assignments.add(object);
                        }

                        if (object instanceof IScreen) {
                            // Each child of the SWAP node is named PAGEn; the number after PAGE
                            // selects the page, e.g. PAGE3 gives 3, which addPrintData turns into
                            // SWAP/PAGE3 and the title key CP-CS.SWAP.PAGE3.TITLE.
                            if (((IScreen) object).getScreenSubType().equals(CSType.SWAP)) {
                                ConfigNode node = object.getNode().getChild("SWAP");
                                for (int i = 0; i < node.getChildrenCount(); i++) {
                                    addPrintData(table, object, -1, (CSType) ((IScreen) object)
                                                    .getScreenSubType(),
                                                    Integer.parseInt(node.getChildAt(i).getName()
                                                                    .substring("PAGE".length())));
                                    assignments.add(object);
                                }
                            }
                            else if (((IScreen) object).getScreenSubType().equals(CSType.ROOM)) {
                                ConfigNode node = object.getNode().getChild("ROOM");
                                for (int i = 0; i < node.getChildrenCount(); i++) {
                                    addPrintData(table, object, -1, (CSType) ((IScreen) object)
                                                    .getScreenSubType(),
                                                    Integer.parseInt(node.getChildAt(i).getName()
                                                                    .substring("ROOM".length())));
                                    assignments.add(object);
                                }
                            }

                            // process children
                            for (IObject frame : object.getChildren()) {
                                if (!(frame instanceof IWrapper)) {
                                    addPrintData(table, frame);
                                    assignments.add(frame);
                                    k++;
                                }
                            }
                        }
                    }
                }
                else {
                    // Non-container elements are printed directly; screens then also get rows for
                    // their pages, floors or children.
                    if (!(o instanceof IWrapper)) {
                        addPrintData(table, o);
                        assignments.add(o);
                        k++;
                    }

                    if (o instanceof IScreen) {
                    	if (((IScreen) o).getScreenSubType().equals(CSType.SWAP)) {
							ConfigNode node = o.getNode().getChild("SWAP");
							for (int i = 0; i < node.getChildrenCount(); i++) {
								addPrintData(table, o, -1, (CSType) ((IScreen) o).getScreenSubType(),
										Integer.parseInt(node.getChildAt(i).getName().substring("PAGE".length())));
								assignments.add(o);
							}
						}
						else if (((IScreen) o).getScreenSubType().equals(CSType.ROOM)) {
							ConfigNode node = o.getNode().getChild("ROOM");
							for (int i = 0; i < node.getChildrenCount(); i++) {
								addPrintData(table, o, -1, (CSType) ((IScreen) o).getScreenSubType(),
										Integer.parseInt(node.getChildAt(i).getName().substring("ROOM".length())));
								assignments.add(o);
							}
						}
						IScreen scr = (IScreen) o;
						// A floor plan screen prints one row per floor instead of its children;
						// name index i maps to FLOOR(i+1), e.g. two floors give FLOOR1 and FLOOR2.
						if (scr.getScreenSubType() == IScreen.Types.FLOOR_PLAN_SCREEN) {
							// special for floor plan
							String[] floors = scr.getSubPageNames();
							for (int i = 0; i < floors.length; i++) {
								addPrintData(table, scr, i + 1, null, -1);
								assignments.add(scr);
							}
						}
						else {
                        	// process children
                        	for (IObject object : o.getChildren()) {
								// Because && binds tighter than ||, this skips CP-FEED under
								// CP-WELCOME as well as any wrapper child.
								if (o.getNode().getName().equals("CP-WELCOME") && object.getNode().getName().equals("CP-FEED")
										|| object instanceof IWrapper) {
									continue;
								}
								else {
									addPrintData(table, object);
									assignments.add(object);
	                                k++;
								}
							}
                        }
                    }
                }
            }
        }
        catch (RuntimeException e) {
            // Any runtime failure, such as a page name whose suffix is not a number, is logged
            // here and the rows added so far stay in the table.
            LogUtil.logError(getClass(), "Error in printAssignment()", e);
        }
    }

    /**
     * Prints an object by its own name and USER_LEVEL; -1 and null select the plain branch of the
     * full overload.
     */
    private void addPrintData(PrintTableData table, IObject object) {
        addPrintData(table, object, -1, null, -1);
    }
    
    /**
     * Resolves the user level and row title for an object, one of its floors, or one of its
     * content-screen pages. A floorIndex of 0 or more takes precedence over csType, which is used
     * only when floorIndex is negative. A missing USER_LEVEL prints as 0.
     */
    private void addPrintData(PrintTableData table, IObject data, int floorIndex, CSType csType, int csSubLevel) {
        Number accNum;
        if (floorIndex >= 0) {
            accNum = (Number) data.getNode().getChild("PLAN").getChild("FLOOR" + floorIndex)
                            .getProperty("USER_LEVEL");
        }
        else if (csType != null) {
            if (csType.equals(CSType.SWAP)) {
                accNum = (Number) data.getNode().getChild("SWAP").getChild("PAGE" + csSubLevel)
                                .getProperty("USER_LEVEL");
            }
            else if (csType.equals(CSType.ROOM)) {
                accNum = (Number) data.getNode().getChild("ROOM").getChild("ROOM" + csSubLevel)
                                .getProperty("USER_LEVEL");
            }
            else {
                // Other content-screen types read the level from the object's own node.
                accNum = (Number) data.getNode().getProperty("USER_LEVEL");
            }

        }
        else {
            accNum = (Number) data.getNode().getProperty("USER_LEVEL");
        }

        int accessLevel = (accNum == null) ? 0 : (accNum.intValue());

		// find the enclosing panel for the resource manager
		IGenericContainer parent = data.getParent(); 
		while(parent!=null)
		{
			if(parent instanceof IPanel)
			{
				break;
			}
			parent = parent.getParent();
		}
		CPResourceManager manager = CPResourceManager.getInstance((IPanel)parent);
        
        String name = "";

        // Floor and page titles come from the resource manager, and plain objects use their own
        // name; a csType outside the SWAP and ROOM families leaves the title empty.
        if (floorIndex >= 0) {
            name = manager.get(data, "CP-WELCOME.PLAN.FLOOR" + floorIndex + ".TITLE");
        }
        else if (csType != null) {
            if (csType.equals(CSType.SWAP) || csType.equals(CSType.SWAP5)) {
                name = manager.get(data, "CP-CS.SWAP.PAGE" + csSubLevel + ".TITLE");
            }
            else if (csType.equals(CSType.ROOM) || csType.equals(CSType.ROOM5)) {
                name = manager.get(data, "CP-CS.ROOM.ROOM" + csSubLevel + ".TITLE");
            }
        }
        else {
            name = data.getName();
        }

        table.addRow(name, accessLevel);
    }

    /**
     * Prints a fixed system screen from its config node under the given title; a missing
     * USER_LEVEL prints as 0.
     */
    private void addPrintData(PrintTableData table, IObject object, String title, ConfigNode node) {
        Number accNum = (Number) node.getProperty("USER_LEVEL");
        int accessLevel = (accNum == null) ? 0 : (accNum.intValue());

        table.addRow(title, accessLevel);
    }

    /**
     * Undoable step that empties levelsData and keeps a copy of its entries so that undo can put
     * them back.
     */
    private class ClearElementsOperation extends AbstractOperation implements
                    IDoManagerOperation {

        /**
         * Taken on the first execute only, so executing again does not replace it with an already
         * cleared map; stays null if levelsData was null then.
         */
        private Map<Integer, AccessLevelElement> initialLevelsData = null;

        ClearElementsOperation() {
            super(Messages.getString("editors.access.updateElements"));
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException {
            if (initialLevelsData == null) {
                // HashMap.clone copies the mappings but shares the AccessLevelElement objects.
                initialLevelsData = (levelsData == null) ? null
                                : (Map<Integer, AccessLevelElement>) ((HashMap<Integer, AccessLevelElement>) levelsData)
                                                .clone();
            }

            if (levelsData != null) {
                levelsData.clear();
            }

            return Status.OK_STATUS;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // Redo only clears; the snapshot from the first execute is kept for a later undo.
            if (levelsData != null) {
                levelsData.clear();
            }

            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // If levelsData has been set to null in the meantime, undo restores nothing.
            if (levelsData != null) {
                levelsData.clear();
                if (initialLevelsData != null) {
                    levelsData.putAll(initialLevelsData);
                }
            }

            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            // Reports the outer application as the changed object.
            return AccessControlApplication.this;
        }

        public List<IObject> getRemovedIObjects() {
            // Returns null rather than an empty list, since this step removes no objects.
            return null;
        }

    }

    public List<String> getAdditionalConfigurations() {
        // Returns a fixed-size list backed by ADD_CFGS, so add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(ADD_CFGS);
    }
    

}
