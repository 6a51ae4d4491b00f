/*
 * Keeps a calendar application's active days as a vector of Date entries sorted by total day
 * index, and builds its default configuration tree, its print tables and an undoable reset.
 * addElement, removeElement and getDay all locate entries with the recursive findIndex search, so
 * the vector has to stay sorted and should grow only through addElement. When the vector is empty
 * at print time, getPrintInfo first rebuilds it from the SCENES_DAYS configuration children
 * through readFromConfig, which also updates the "scenes" property. resetConfiguration clears the
 * days and the configuration through DoManager operations, and ClearElementsOperation keeps the
 * snapshot that its undo restores.
 */
package com.zennotec.ipp.impl.editors.app.calendar;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.editor.SceneData;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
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
import com.zennotec.ipp.impl.editors.app.scene.SceneEditor;
import com.zennotec.ipp.objects.applications.BasicApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("nls")
public class CalendarApplication extends BasicApplication {
		
	/**
	 * Active days sorted ascending by total day index; entries with an equal index are all kept,
	 * with later additions placed after earlier ones.
	 */
	private Vector<Date> elements;
	
	/**
	 * Classpath folder that holds the metadata XML and its localized properties file.
	 */
	static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/calendar"; //$NON-NLS-1$
	
	private static final String XML_ID = "CalendarEditor"; //$NON-NLS-1$
				
	   private static final String[] ADD_CFGS =
	   {
		   "calendar" //$NON-NLS-1$
	   };
	
	/**
	 * Loads the metadata once per class load from PKG_PATH, for example CalendarEditor.xml plus
	 * CalendarEditor_<language>.properties; any error is logged and swallowed, so the class still
	 * loads.
	 */
	static 
	{
		try 
		{
		MetaDataManager.load(XML_ID,
                            CalendarApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"), //$NON-NLS-1$ //$NON-NLS-2$
                            CalendarApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		catch (Throwable t)
		{
		    LogUtil.logError(CalendarApplication.class,
		                          "Failed to load configuration XML", t);  		
		}
	}

	/**
	 * Value returned by getCfgName.
	 */
	private static String CONFIG_NAME = "CP-CAL"; //$NON-NLS-1$
    /**
     * Zero-based month names, filled by the static block further down; static initializers run in
     * source order, so the array exists before that block writes into it.
     */
    protected static String[] MONTH_TITLES = new String[12];
	
	/**
	 * Creates an empty day list and makes sure the configuration tree has its required nodes; when
	 * the core release constant equals "R1", the application is also hidden in the library.
	 */
	public CalendarApplication(IGenericContainer parent) throws IPPObjectOperationException
	{
		super(parent,false);
		if(IPPCore.BJE_RELEASE.equals("R1"))
		{
			setIppProperty("IPP.HideInLibrary", Boolean.TRUE);	
		}
		this.elements = new Vector<Date>();
		
		defaultConfig();
		
		
	}
		
	public CalendarApplication() throws IPPObjectOperationException
	{
		this(null);
	}
	
	/**
	 * Creates each missing node among SCENES_DAYS, DATA_POINTS and CP-AUTOMATION, with
	 * COMMANDS/DP_COMMANDS and SEQUENCES beneath CP-AUTOMATION; nodes already present keep their
	 * contents, so a repeated call changes nothing.
	 */
	private void defaultConfig()
	{
		ConfigNode scenesDaysNode = getNode().getChild("SCENES_DAYS"); //$NON-NLS-1$
		if (scenesDaysNode == null)
		{
			scenesDaysNode = new ConfigNode();
			scenesDaysNode.setName("SCENES_DAYS");//$NON-NLS-1$			
			getNode().addChild(scenesDaysNode);			
		}
		
		ConfigNode node = getNode();
		ConfigNode dataPoints =  node.getChild("DATA_POINTS"); //$NON-NLS-1$
		if (dataPoints == null)
		{
		    dataPoints = new ConfigNode();
		    dataPoints.setName("DATA_POINTS");//$NON-NLS-1$          
		    node.addChild(dataPoints);          
		}
		
		ConfigNode automation = node.getChild("CP-AUTOMATION");//$NON-NLS-1$
		if (automation == null)
		{
			automation = new ConfigNode();
			automation.setName("CP-AUTOMATION"); //$NON-NLS-1$
			node.addChild(automation);
		}	
		ConfigNode commands = automation.getChild("COMMANDS");//$NON-NLS-1$
		if (commands == null)
		{
			commands = new ConfigNode();
			commands.setName("COMMANDS"); //$NON-NLS-1$
			automation.addChild(commands);
		}
		ConfigNode sequences = automation.getChild("SEQUENCES");//$NON-NLS-1$
		if (sequences == null)
		{
			sequences = new ConfigNode();
			sequences.setName("SEQUENCES"); //$NON-NLS-1$
			automation.addChild(sequences);
		}		
		ConfigNode dpCommands = commands.getChild("DP_COMMANDS"); //$NON-NLS-1$
		if (dpCommands == null)
		{  
		    dpCommands = new ConfigNode();
		    dpCommands.setName("DP_COMMANDS"); //$NON-NLS-1$
		    commands.addChild(dpCommands);
		}
		
	}
	
	
	/**
	 * Keeps the vector sorted by placing the new day right after the last entry whose index is not
	 * greater than its own. With indices 3, 10 and 20, adding 15 gives findIndex 1 and insertion
	 * at 2, while adding 1 gives -1 and insertion at 0. An equal index goes after the existing
	 * ones.
	 */
	public void addElement(Date element)
	{
		int totalDayIndex = element.getTotalDayIndex();
		
		// findIndex needs at least one element, so an empty vector is handled directly.
		if (elements.size() == 0)
		{
			elements.add(element);
		}
		else
		{	
			int positionIndex = findIndex(0, elements.size(), totalDayIndex);
			elements.add(positionIndex + 1, element);
		}
		
	}
	
	// Binary search for the last position whose day index is not greater than the given one (-1 if none)
	private int findIndex(int start, int end, int index)
	{
		// Precondition is end - start >= 1; the range [start, end) halves on each call until one
		// element is left, and that element decides between start and start - 1.
		if (end - start == 1)
		{
			
			if (elements.get(start).getTotalDayIndex() > index)
			{
				return (start - 1);
			}
			else
			{
				return start;
			}			
		}
		
		// If the entry at med is greater than the target, neither it nor anything after it can be
		// the answer, so the left half is kept; otherwise med itself qualifies and the right half
		// is kept. For [5, 5] and target 5 the result is 1, the last duplicate.
		int med = (start+end)/2;			
				
		if (elements.get(med).getTotalDayIndex() > index)
		{
			return findIndex(start, med, index);
		}
		else
		{
			return findIndex(med, end, index);
		}
	}
	
	/**
	 * Removes at most one entry, the last one with exactly this index; an absent index leaves the
	 * vector unchanged.
	 */
	public void removeElement(int totalDayIndex)
	{
		if (elements.size() == 0)
		{
			return;
		}
		
		int positionIndex = findIndex(0, elements.size(), totalDayIndex);
			
		if (positionIndex == -1)
		{
			return;
		}
		else
		{
			if (elements.get(positionIndex).getTotalDayIndex() == totalDayIndex)
			{
				elements.remove(positionIndex);
			}
		}
		
	}
	
	/**
	 * Returns the field itself, so changes made by a caller can break the sort order that the
	 * search relies on.
	 */
	public Vector<Date> getElements()
	{
		return elements;
	}
	/**
	 * Returns the last entry whose index equals totalDayIndex, or null when the vector is empty or
	 * no entry matches.
	 */
	public Date getDay(int totalDayIndex)
	{
		if (elements.size() == 0)
		{
			return null;
		}
		
		int positionIndex = findIndex(0,elements.size(),totalDayIndex);
		
		if (positionIndex == -1)
		{
			return null;
		}
		else
		{
			if (elements.get(positionIndex).getTotalDayIndex() == totalDayIndex)
			{
				return elements.get(positionIndex);
			}
			else
			{
				return null;
			}
		}
	}
	
	/**
	 * Replaces the vector instead of emptying it, so a vector obtained earlier from getElements
	 * keeps its old contents.
	 */
	public void clear()
	{
		this.elements = new Vector<Date>();
	}
	/**
	 * Opens the calendar editor dialog on the shell of the given composite and passes this
	 * application to it.
	 */
	public void createComponent(Composite parent) {
	    CalendarEditor editor = null;
		try {	          
			editor = new CalendarEditor(parent.getShell(),this);
			editor.open();
			} finally {
				if (editor != null && editor.getPropMngr() != null) {
				}
			}
	}
	
	/**
	 * Reads the descriptor stored under the inherited cfgName followed by ".TITLE".
	 */
	protected PropertyDescriptor getNamePD() {
        return (PropertyDescriptor) (MetaDataManager.get(cfgName+ "." + "TITLE"));
    }

	protected String getCfgName() {
		return CONFIG_NAME;
	}


	protected String getGenericID() {
		return XML_ID;
	}

	protected String getAppSavePath() {
		return "singletons";
	}

	public String getGroup() {
		return "app.group.homeControl";
	}

	
	public boolean isCompact()
	{
		return false;
	}
	
	
	/**
	 * Reports OK regardless of the day list or the configuration.
	 */
	public Status isValid()
	{
		return Status.OK_STATUS;
	}


    /* (non-Javadoc)
     * @see com.zennotec.ipp.objects.applications.BasicApplication#hasCustomEditor()
     */
    @Override
    public boolean hasCustomEditor()
    {
        return true;
    }
    
    /**
     * Deletes the application's resources first, then clears the days and the configuration as two
     * DoManager operations issued between startBackwardBatch and stopBackwardBatch. The runnable
     * empties the configuration and the IPP properties and then sets IPP.HideInLibrary to TRUE
     * again, whatever the release.
     */
    @Override
    public void resetConfiguration()
    {
        CPResourceManager.delete(this);

        Runnable op = new Runnable()
        {
            public void run() 
            {
                configuration.clearAll();

                if (ippProps != null)
                {
                	ippProps.clear();
                }
                setIppProperty("IPP.HideInLibrary", Boolean.TRUE);
            }
            
        };
        
        // Inside the batch, the element clear runs before the configuration update.
        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute(new ClearElementsOperation());
        DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
        DoManager.getInstance().stopBackwardBatch();

    }
    
    /**
     * Undoable clear of the outer day vector; it reads the elements field on every call, so it
     * follows a vector that clear() has replaced.
     */
    private class ClearElementsOperation extends AbstractOperation 
	implements IDoManagerOperation
	{
    	
    	/**
    	 * Shallow copy taken on the first execute only; its Date objects are shared with the live
    	 * vector, and later executes keep this first copy.
    	 */
    	private Vector<Date> initialElements;
	    
    	ClearElementsOperation()
		{
			super(Messages.getString("editors.calendar.updateElements"));
		}
		
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException 
		{
	           
			if (initialElements == null)
            {
                initialElements = elements == null ? null : (Vector<Date>)elements.clone();
            }
			
			 if (elements != null)
		        {
		            elements.clear();    
		        }
			 
			return Status.OK_STATUS;
		}
		
		/**
		 * Empties the vector again without taking a new snapshot, so an undo after a redo restores
		 * the first snapshot.
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException 
		{
	         
	           if (elements != null)
	            {
	                elements.clear();    
	            }
	         
			return Status.OK_STATUS;
		}
		
		/**
		 * Restores the snapshot in its saved order, which keeps the vector sorted; without a
		 * snapshot the vector is just emptied.
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException 
		{
	         
			if (elements != null)
            {
                elements.clear();    
                
                if (initialElements != null)
                {
                    elements.addAll(initialElements);
                }
            }

			return Status.OK_STATUS;
		}

		public IObject getChangedIObject()
		{
			return CalendarApplication.this;
		}

	/**
	 * Returns null rather than a list.
	 */
	public List<IObject> getRemovedIObjects()
		{
			return null;
		}
		
	}
	static {
		 MONTH_TITLES[0] = Messages.getString("editors.months.January");  //$NON-NLS-0$ //$NON-NLS-1$
		 MONTH_TITLES[1] = Messages.getString("editors.months.February"); //$NON-NLS-0$ //$NON-NLS-1$
		 MONTH_TITLES[2] = Messages.getString("editors.months.March"); //$NON-NLS-0$ //$NON-NLS-1$
		 MONTH_TITLES[3] = Messages.getString("editors.months.April"); //$NON-NLS-0$ //$NON-NLS-1$
		 MONTH_TITLES[4] = Messages.getString("editors.months.May"); //$NON-NLS-0$ //$NON-NLS-1$
		 MONTH_TITLES[5] = Messages.getString("editors.months.June"); //$NON-NLS-0$ //$NON-NLS-1$
		 MONTH_TITLES[6] = Messages.getString("editors.months.July"); //$NON-NLS-0$ //$NON-NLS-1$
		 MONTH_TITLES[7] = Messages.getString("editors.months.August"); //$NON-NLS-0$ //$NON-NLS-1$
		 MONTH_TITLES[8] = Messages.getString("editors.months.September"); //$NON-NLS-0$ //$NON-NLS-1$
		 MONTH_TITLES[9] = Messages.getString("editors.months.October"); //$NON-NLS-0$ //$NON-NLS-1$
		 MONTH_TITLES[10] = Messages.getString("editors.months.November"); //$NON-NLS-0$ //$NON-NLS-1$
		 MONTH_TITLES[11] = Messages.getString("editors.months.December"); //$NON-NLS-0$ //$NON-NLS-1$
	}


    /**
     * Returns null unless the APPLICATIONS bit is set in infoToPrint. Otherwise it returns two
     * tables: one with the general property groups and a block for each active day, and the scene
     * table that SceneEditor builds for this application.
     */
    @Override
    public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint) {
    	
    	if ((infoToPrint & IppPrintDetailsDialog.APPLICATIONS) <1)
    	{
    		return null;
    	}
    	
        List<IPrintData> printableTables = new ArrayList<IPrintData>();
        String tableHeader = getSubType() + " : " + ObjectUtil.getPath(this, '/');
        PrintTableData result = new PrintTableData(tableHeader, new String[]{com.zennotec.ipp.core.Messages.getString("printAll.property"), com.zennotec.ipp.core.Messages.getString("printAll.value")});
        // Column widths for the property and value columns, 70 and 30.
        result.setColWidths(new byte[]{70,30});
        
        
		// Style 2 is used for section rows such as this one and for each day title, and style 1
		// for the property groups.
		result.addRowData(new PrintTableRowData((byte) 2, Messages.getString("editors.GeneralSettings"))); //$NON-NLS-1$
        
        PropertyDescriptorGroup propDscrs = getPropertyDescriptors();
        ObjectUtil.getGroupsData(this, propDscrs.getDialogSubGroups(), result, (byte) 1);
        
        result.addRowData(new PrintTableRowData((byte) 2, Messages.getString("editors.calendar.activeDays"))); //$NON-NLS-1$

		// An empty list is first filled from the saved configuration, which also adds or activates
		// entries in the "scenes" property; a calendar with no saved days prints only the section
		// heading.
		if (elements.size() == 0)
		{
			readFromConfig();
		}
		for (int i =0 ; i < elements.size(); i++)
		{
			getDay(result, i);
		}
        printableTables.add(result);
        
        SceneEditor sceneEditor = SceneEditor.getInstance();
        PrintTableData additional = (PrintTableData)sceneEditor.printScenes(this);
        printableTables.add(additional);
        
        return printableTables;
    }
    
    /**
     * Rebuilds Date entries from each SCENES_DAYS child whose name is DAY followed by the total
     * day index, creating SCENES_DAYS if it is missing. Each day is active, repeats unless
     * SCENE_RECURRENT says false, and starts at SCENE_START_TIME or 00:00. Entries are added
     * through addElement, so calling this while days are already present adds duplicates.
     */
    private void readFromConfig()
    {
    	ConfigNode scenesDaysNode = getNode().getChild("SCENES_DAYS"); //$NON-NLS-1$
		if (scenesDaysNode == null)
		{
			scenesDaysNode = new ConfigNode();
			scenesDaysNode.setName("SCENES_DAYS");//$NON-NLS-1$			
			getNode().addChild(scenesDaysNode);			
		}
		
		String prefix = "DAY"; //$NON-NLS-1$
    	for (int i = 0; i < scenesDaysNode.getChildrenCount(); i++)
    	{
    		ConfigNode dayNode = scenesDaysNode.getChildAt(i);
    		
    		Date dateElement = new Date();
    		boolean active = true;
    		boolean repeat = true;
    		
    		if (dayNode.getProperty("SCENE_RECURRENT") != null)
    		{
    			repeat = ((Boolean)(dayNode.getProperty("SCENE_RECURRENT"))).booleanValue();
    		}
    		
    		String time = "00:00";
    		
    		if (dayNode.getProperty("SCENE_START_TIME") != null)
    		{
    			time = (String)dayNode.getProperty("SCENE_START_TIME");
    		}
    		
    		String nodeName = dayNode.getName(); 
    		if (nodeName != null)
    		{
    			// Strips the three-letter prefix, so a child named DAY45 gives 45; a suffix that
    			// is not an integer throws NumberFormatException.
    			int totalDayIndex = (new Integer(nodeName.substring(prefix.length()))).intValue();
    			// The day and month from getDateByNumber are stored minus one, so Date holds them
    			// zero-based, and getSceneName receives the same zero-based pair.
    			int[] dateData = CalendarEditor.getDateByNumber(totalDayIndex);
        		int day = dateData[0];
        		int month = dateData[1];
        		
        		dateElement.setActive(active);
        		dateElement.setRepeat(repeat);
        		dateElement.setTime(time);
        		dateElement.setDay(day - 1);
        		dateElement.setMonth(month - 1);
        		dateElement.setTotalDayIndex(totalDayIndex);
        		
        		addElement(dateElement);
        		Vector<SceneData> scenes = (Vector<SceneData>)getIppProperty("scenes");  //$NON-NLS-1$
        		if (scenes == null)
        		{
        			scenes = new Vector<SceneData>();
        			setIppProperty("scenes", scenes); //$NON-NLS-1$
        		}
        		
        		String name = CalendarEditor.getSceneName(day - 1, month - 1);
        		
        		boolean isNew = true;
        		for (SceneData sc : scenes)
        		{ 
        			// Scenes are numbered one below the total day index, so day 45 matches scene
        			// 44; a matching scene is only re-activated, otherwise a new active scene
        			// named after the date is appended.
        			if (sc.getNumber() == totalDayIndex - 1)
        			{
        				sc.setActive(true);
        				isNew = false;
        				break;
        			}
        		}
        		if (isNew)
        		{
            		SceneData current = new SceneData(getNode().getName(), true);
        			current.setName(name);
        			current.setNumber(totalDayIndex - 1);
        			current.setActive(true);
        			scenes.add(current);
        		}
    		}
    		
    		
    	}
    	
    }
    
    
    /**
     * Adds one day block: a style 2 title with the total day index, the one-based date, a
     * parameter heading, the active, start time and repeat rows, and a style 0 row naming the
     * scene. Day 0 in month 2, for example, prints as 1 followed by the third entry of
     * MONTH_TITLES.
     */
    private void getDay(PrintTableData result, int i)
    {
    	 Date day = elements.get(i);
    	 result.addRowData(new PrintTableRowData((byte) 2, Messages.getString("editors.calendar.day") + " " + day.getTotalDayIndex())); //$NON-NLS-1$ //$NON-NLS-2$
    	 result.addRow(Messages.getString("editors.calendar.date"), 
    			 String.valueOf(day.getDay() + 1) + " " + MONTH_TITLES[day.getMonth()]
    	         );
    	 
    	 result.addRowData(new PrintTableRowData((byte) 1, com.zennotec.ipp.parameters.Messages.getString("ApplicationsSettingsDialog.Parameters"))); //$NON-NLS-1$
    	 
    	 result.addRow(Messages.getString("editors.calendar.active"), day.isActive()); //$NON-NLS-1$
    	 result.addRow(Messages.getString("editors.weekly.startTime"), day.getTime());
    	 result.addRow(Messages.getString("editors.calendar.repeat"), day.isRepeat()); //$NON-NLS-1$
    	 
    	 PrintTableRowData rowData = new PrintTableRowData();
    	 rowData.setRowStyle((byte) 0);
    	 ArrayList<Object> cells = new ArrayList<Object>();
    	 cells.add(Messages.getString("editors.weekly.scene.name"));
    	 cells.add(String.valueOf(day.getDay() + 1) + " " + MONTH_TITLES[day.getMonth()]);
    	 rowData.setRowCellsData(cells);
    	 
    	 result.addRowData(rowData);
    	 
    }

    /**
     * Fixed-size list view over the static ADD_CFGS array.
     */
    public List<String> getAdditionalConfigurations()
    {
       return Arrays.asList(ADD_CFGS);
    }
}
