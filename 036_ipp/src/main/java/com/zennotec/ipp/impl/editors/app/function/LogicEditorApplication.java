/*
 * Keeps the logic-function worksheets of an always-present application in a config node tree,
 * opens a custom editor for them, keeps element UIDs unique, prints the worksheets and reacts when
 * group addresses are removed or changed. Each worksheet is a pair of root children: a sheet node
 * and a companion node named "IPP-" plus the sheet name. Most methods walk the root children, skip
 * the companions and look up the partner by name. Group-address removals, whether from metadata
 * events or from removeGroupAddress, go through the inner undoable operation RefreshDP, which
 * snapshots the whole node before and after its edit. Printing rebuilds Element objects and their
 * connections from both nodes in readConfig, then writes element rows and connection rows into one
 * table.
 */
package com.zennotec.ipp.impl.editors.app.function;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.HelperPropertyDescriptor;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.gui.print.PrintTableRowData;
import com.zennotec.ipp.impl.core.dialogs.IppPrintDetailsDialog;
import com.zennotec.ipp.impl.editors.app.function.model.CommentElement;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.INElement;
import com.zennotec.ipp.impl.editors.app.function.model.IOElement;
import com.zennotec.ipp.impl.editors.app.function.model.IPINElement;
import com.zennotec.ipp.impl.editors.app.function.model.IPOUTElement;
import com.zennotec.ipp.impl.editors.app.function.model.OUTElement;
import com.zennotec.ipp.library.actions.RemoveAssignmentsHelper;
import com.zennotec.ipp.library.core.LibraryView;
import com.zennotec.ipp.objects.applications.AlwaysPresentApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;

public class LogicEditorApplication extends AlwaysPresentApplication implements RemoveAssignmentsHelper
{
	/**
	 * Resource folder from which the static block reads the metadata XML and its localized
	 * properties file, both named after XML_ID.
	 */
	static final String PKG_PATH = "/com/zennotec/ipp/impl/editors/app/function"; //$NON-NLS-1$
	private static final String XML_ID = "LogicEditor"; //$NON-NLS-1$
	
	// Config node path for saving data
	protected static final String CONFIG_NAME = "CP-LOGIC";
	/**
	 * Returned by getAppSavePath as the location where this application's configuration is kept.
	 */
	private static String SAVE_PATH = "always_present/services";

	/**
	 * Runs once when the class loads: registers metadata under XML_ID from "LogicEditor.xml" and
	 * from the properties file for the current localization language, e.g. language "de" reads
	 * "LogicEditor_de.properties". Any failure, including a missing resource, is only logged, so
	 * the class still loads without that metadata.
	 */
	static
	{
		try
		{
			MetaDataManager.load(
					XML_ID, 
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + ".xml"),  //$NON-NLS-1$ //$NON-NLS-2$
					LogicEditorApplication.class.getResourceAsStream(PKG_PATH + "/" + XML_ID + "_" + MetaDataManager.getLocalizationLanguage() + ".properties"));  //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch(Throwable t)
		{
			LogUtil.logError(LogicEditorApplication.class, "Failed to load configuration XML", t);
		}
	}

	/**
	 * Set only for the duration of the open() call in createComponent and reset to null right
	 * after it.
	 */
	public static LogicFunctionEditor editor;
	/**
	 * Returned as is by getChildren; nothing in this class adds to it.
	 */
	private Vector<IObject> children = new Vector<IObject>();
	/**
	 * Empty group returned by getPropertyDescriptors in place of the inherited descriptors.
	 */
	private PropertyDescriptorGroup pd = new PropertyDescriptorGroup();

	public LogicEditorApplication() throws IPPObjectOperationException
	{
		this(null);
	}
	
	/**
	 * Hides the object from the library and registers it as a metadata listener, so
	 * iObjectStateChanged receives group-address events.
	 */
	public LogicEditorApplication(IGenericContainer parent) throws IPPObjectOperationException
	{
		super(parent, false);
		setIppProperty("IPP.HideInLibrary", Boolean.TRUE);
		MetaDataManager.addMetaDataListener(this);
	}
	
	protected String getAppSavePath()
	{
		return SAVE_PATH;
	}

	protected String getCfgName()
	{
		return CONFIG_NAME;
	}

	protected String getGenericID()
	{
		return "FunctionEditor"; 
	}
	
	protected PropertyDescriptor getNamePD()
	{
		// cfgName comes from the superclass; the descriptor is looked up as "<cfgName>.TITLE" in
		// the loaded metadata.
		return (PropertyDescriptor)MetaDataManager.get(cfgName + "." + "TITLE");
	}
	
	public String getGroup()
	{
		return "app.group.system";
	}

	public boolean hasCustomEditor()
	{
		return true;
	}
	
	public boolean isCompact()
	{
		return false;
	}

	/**
	 * Prepares the UID counter and opens the function editor on the parent's shell. History
	 * recording is stopped first so the UID update is not recorded as an undoable step; the
	 * finally block restarts it even when the editor throws.
	 */
	public void createComponent(Composite parent)
	{
		try
		{
			DoManager.getInstance().stopAddToHistoryState();
			Long id = (Long)getIppProperty("UID");
			if (id == null)
				id = new Long(0);
			// Raises the stored counter to at least the highest UID found in the worksheets, so
			// getNextElementUID never hands out a UID already in use; e.g. stored 4 and highest
			// found 9 gives 9.
			Long highestUID = Math.max(findHighestUID(), id);
			setIppProperty("UID", highestUID);
			editor = new LogicFunctionEditor(parent.getShell(), this);
			editor.open();
			editor = null;
		}
		catch (Throwable e)
		{
			LogUtil.logError(getClass(), "createComponent()", e);
		}
		finally
		{
			DoManager.getInstance().startAddToHistoryState();
		}
	}
	
	public Status isValid()
	{
		return Validator.isValid(getNode(), this);
	}
	
	/**
	 * Deletes the object's resources, then clears its configuration and IPP properties inside one
	 * ConfigurationUpdateOperation wrapped in a backward batch.
	 */
	public void resetConfiguration()
	{
		CPResourceManager.delete(this);
    
    Runnable op = new Runnable()
    {
      public void run()
      {
        configuration.clearAll();
        if(ippProps != null)
          ippProps.clear();
        
        // Clearing ippProps also drops the library-hiding flag, so it is set again; the UID
        // counter is reset, and createComponent rebuilds it from the worksheets.
        setIppProperty("IPP.HideInLibrary", Boolean.TRUE);
        setIppProperty("UID", null);
      }
    };

    DoManager.getInstance().startBackwardBatch();
    DoManager.getInstance().execute(new ConfigurationUpdateOperation(this, op, true));
    DoManager.getInstance().stopBackwardBatch();
	}

	protected String getPDName()
  {
    return "CP-ADDAPPS.LOGIC_MODULE_ACTIVE";
  }

  /**
   * Only delegates to the superclass.
   */
  @Override
	public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps) throws IllegalArgumentException, IOException
	{
		return super.load(panel, file, id, ippProps);
	}
	
	@Override
	public PropertyDescriptorGroup getPropertyDescriptors()
	{
		return pd;
	}
	
	public Vector<IObject> getChildren()
	{
		return children;
	}
	
	public String getIppName()
	{
		return Resources.getString("Logic_editor");
	}
	
	/**
	 * Forwards the event to the superclass, then turns a group-address removal or change into a
	 * RefreshDP operation on the DoManager history.
	 */
	@Override
	public void iObjectStateChanged(MetaDataEvent evt)
	{
		super.iObjectStateChanged(evt);

		// Events raised while undoing or redoing are ignored, because RefreshDP's own undo and
		// redo restore the node snapshots; handling them again would record a second operation.
		if (((evt.getType() == MetaDataEvent.Type.GA_REMOVED_EVENT) ||
				(evt.getType() == MetaDataEvent.Type.GA_CHANGED_EVENT)) &&
				(evt.getSource() instanceof GroupAddress) &&
				(!DoManager.getInstance().isPerformingRedo()) &&
				(!DoManager.getInstance().isPerformingUndo()))
		{
			RefreshDP operation = new RefreshDP("", evt.getType(), evt.getSource(), evt.getNewValue());
			DoManager.getInstance().execute(operation);
		}
	}
	
	/**
	 * Undoable edit that brings every worksheet's data points in line with a removed or changed
	 * group address. execute performs the edit once and keeps snapshots of the node from before
	 * and after it; undo and redo copy those snapshots back instead of repeating the logic.
	 */
	private class RefreshDP extends AbstractOperation implements IDoManagerOperation
	{
		private ConfigNode beforeExec = new ConfigNode();
		private ConfigNode afterExec = new ConfigNode();
		MetaDataEvent.Type type;
		Object source;
		Object newValue;
		/**
		 * Counts how often execute unassigned each group address from this application, so undo
		 * reassigns and redo unassigns it exactly that many times.
		 */
		private Hashtable<GroupAddress, Integer> gas = new Hashtable<GroupAddress, Integer>();
		
		public RefreshDP(String label, MetaDataEvent.Type type, Object source, Object newValue)
		{
			super(label);
			this.type = type;
			this.source = source;
			this.newValue = newValue;
		}
		
		/**
		 * For each worksheet pair: rewrites the sheet's DATA_POINTS, then the data points of the
		 * logic elements in the companion, then clears conditions, rules and logic references of
		 * every sheet data point left without any address.
		 */
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			// Taken before any edit so undo can restore the exact prior tree.
			getNode().copyTo(beforeExec);
			String ga = "";
			Object currGA;
			String currGAString;

			// A change event takes the same path with remove false, so no address is dropped but
			// every data point is rebuilt from its current addresses.
			boolean remove = (type == MetaDataEvent.Type.GA_REMOVED_EVENT);
			// The address string comes from the source, or from the new value when the source is
			// no address; with neither, nothing is edited and no after-snapshot is taken.
			if (source instanceof GroupAddress)
				ga = ((GroupAddress)source).getAddressAsString();
			else if (newValue instanceof GroupAddress)
				ga = ((GroupAddress)newValue).getAddressAsString();
			else
				return Status.OK_STATUS;
			
			for (int i = 0; i < getNode().getChildrenCount(); i++)
			{
				ConfigNode schemeNode = getNode().getChildAt(i);
				// Companion nodes are reached through their sheet node, so they are skipped here.
				if (schemeNode.getName().startsWith("IPP-"))
					continue;
				
        // The companion holds the element list of this sheet's LOGIC scheme.
        ConfigNode schemeNode2 = getNode().getChild("IPP-" + schemeNode.getName());       

				Vector<String> dpsToRemove = new Vector<String>();
				ConfigNode dataPointsNode = schemeNode.getChild("DATA_POINTS");
				// Iterates backwards because data point nodes may be removed inside the loop,
				// which would shift the later indices.
				for (int j = dataPointsNode.getChildrenCount() - 1; j >= 0; j--)
				{
					ConfigNode dpNode = dataPointsNode.getChildAt(j);
					Hashtable<String, Object> props = dpNode.getProperties();
					if (props != null)
					{
						// Remove the group address if exists
						Enumeration<String> addrDPs = props.keys();
						Vector<GroupAddress> stayingGA = new Vector<GroupAddress>();
						while (addrDPs.hasMoreElements())
						{
							String addr = addrDPs.nextElement();
							// Only keys starting with "$ADDR" hold addresses; NAME and other keys
							// are not compared.
							if (!addr.startsWith("$ADDR"))
								continue;
							
							currGA = dpNode.getProperty(addr);
							currGAString = currGA.toString();
							// Addresses may be stored as GroupAddress objects or as other values;
							// both are compared by their address string.
							if (currGA instanceof GroupAddress)
								currGAString = ((GroupAddress)currGA).getAddressAsString();
							
							if (ga.equals(currGAString) && remove) // User wants to remove this GA
							{
								// Only a removal event drops the key; the address is then
								// unassigned from this application and the count recorded for undo
								// and redo.
								dpNode.remove(addr);
								
								((GroupAddress)currGA).unassignFrom(LogicEditorApplication.this);
								
								// Keep track of this - so that undo and redo work properly
								Integer count = gas.get(currGA);
								if (count == null)
									count = 0;
								
								count = count + 1;
								gas.put((GroupAddress)currGA, count);
							}
							else // Does not have the same GA
							{
								// Staying addresses are collected in the order the Hashtable
								// enumerates their keys.
								stayingGA.addElement((GroupAddress)currGA);
							}
						}
						
						// If no more GA's, remove the whole DP
						if (stayingGA.size() == 0)
						{
							// Remembered so the clean-up loop below can drop the data type,
							// condition, rule and logic entries that name this data point.
							dpsToRemove.add(dpNode.getName());
							dataPointsNode.remove(dpNode);
						}
						else // There are still some GA's, so add them one by one
						{
							// Remove all properties (first store the name!)
							Object name = dpNode.getProperty("NAME");
							dpNode.clearAll();
							// NAME is written back first; the loop below stores the remaining
							// addresses under consecutive keys, so leftover $ADDR0 and $ADDR2
							// become $ADDR0 and $ADDR1.
							dpNode.setProperty("NAME", name);
							
							// Add GA props back in
							for (int k = 0; k < stayingGA.size(); k++)
								dpNode.setProperty("$ADDR" + k, stayingGA.elementAt(k));
							
							// Update the data point properties from the first remaining GA if it has a type
							int index = Integer.parseInt(dpNode.getName().substring(2));
							// The index is parsed from the node name after its first two
							// characters, e.g. two letters followed by 7 give index 7; data point
							// properties are refreshed from the first remaining address only when
							// its type is not blank.
							if (!stayingGA.get(0).getType().trim().equals(""))
								LogicFunctionEditor.setDPProps(schemeNode, index, stayingGA.get(0));
						}
					}
				}
				
				// Remove the group address from the data points of the logic elements
				ConfigNode logic2 = schemeNode2.getChild("CP-AUTOMATION").getChild("COMMANDS").getChild("LOGIC");
        // In the companion, element data points match either by address string or by equality with
        // the event source.
        for (int j = 0; j < logic2.getChildrenCount(); j++)
        {
          ConfigNode element = logic2.getChildAt(j);
          
          ConfigNode dpsNode = element.getChild("DATA_POINTS");
          if (dpsNode == null)
            continue;

          for (int k = dpsNode.getChildrenCount() - 1; k >= 0; k--)
          {
            ConfigNode dpNode = dpsNode.getChildAt(k);
            Hashtable<String, Object> props = dpNode.getProperties();
            if (props != null)
            {
              // Remove the group address if exists
              Enumeration<String> addrDPs = props.keys();
              Vector<GroupAddress> stayingGA = new Vector<GroupAddress>();
              while (addrDPs.hasMoreElements())
              {
                String addr = addrDPs.nextElement();
                if (!addr.startsWith("$ADDR"))
                  continue;
                
                currGA = dpNode.getProperty(addr);
                currGAString = currGA.toString();
                if (currGA instanceof GroupAddress)
                  currGAString = ((GroupAddress)currGA).getAddressAsString();
                
                // In both branches the key is removed, and staying addresses are collected and
                // re-added below under consecutive $ADDR keys. These removals are not counted in
                // gas. A node that has $FLAGS is kept even with no address left, and its other
                // properties are not cleared before the addresses go back in.
                if (remove && (ga.equals(currGAString) || (source != null && source.equals(currGA)))) // User wants to remove this GA
                {
                  dpNode.remove(addr);
                }
                else // Does not have the same GA
                {
                  dpNode.remove(addr);
                  stayingGA.addElement((GroupAddress)currGA);
                }
              }
              
              // If no more GA's (and not a flag), remove the whole DP
              if ((stayingGA.size() == 0) && dpNode.getProperty("$FLAGS") == null)
              {
                dpsNode.remove(dpNode);
              }
              else // There are still some GA's (or a flag), so add them one by one
              {
                // Remove all properties (apart from flag)
                if (dpNode.getProperty("$FLAGS") == null)
                  dpNode.clearAll();
                
                // Add GA props back in
                for (int l = 0; l < stayingGA.size(); l++)
                  dpNode.setProperty("$ADDR" + l, stayingGA.elementAt(l));
              }
            }
          }
          
          // An element whose DATA_POINTS node ends up empty loses that node altogether.
          if (dpsNode.getChildrenCount() == 0)
            element.remove(dpsNode);
        }			
				
				// Remove all the trace of the removed data point if the whole data point has been deleted
				for (int j = 0; j < dpsToRemove.size(); j++)
				{
					// Remove datatype info for this DP
					schemeNode.remove("$" + dpsToRemove.elementAt(j) + "_DATATYPE");
					// With "$" plus the name as prefix, a data point named N drops the keys
					// "$N_DATATYPE", "$N_VALUE_FORMAT" and "$N_DEC_PLACES".
					schemeNode.remove("$" + dpsToRemove.elementAt(j) + "_VALUE_FORMAT");
					schemeNode.remove("$" + dpsToRemove.elementAt(j) + "_DEC_PLACES");
					
					// Each fully removed data point is also cleared from DP_CONDITIONS, from RULES
					// and from INPUTS and OUTPUTS references in both LOGIC nodes.
					ConfigNode automationNode = schemeNode.getChild("CP-AUTOMATION");
					
					// Remove entry in DP_CONDITIONS
					ConfigNode dpConditionsNode = automationNode.getChild("CONDITIONS").getChild("DP_CONDITIONS");
					ConfigNode dpNode = dpConditionsNode.getChild(dpsToRemove.elementAt(j));
					if (dpNode != null)
						dpConditionsNode.remove(dpNode);
					
					// Remove any entries with this condition type in RULES
					ConfigNode rulesNode = automationNode.getChild("RULES");
					// Backwards because matching rules are removed; a data point named N matches
					// every rule whose $CONDITION_TYPE_ID ends in ".N".
					for (int k = rulesNode.getChildrenCount() - 1; k >= 0; k--)
					{
						ConfigNode ruleNode = rulesNode.getChildAt(k);
						String conditionTypeID = (String)ruleNode.getProperty("$CONDITION_TYPE_ID");
						if (conditionTypeID.endsWith("." + dpsToRemove.elementAt(j)))
							rulesNode.remove(ruleNode);
					}
					
					// Remove all direct references in LOGIC
					ConfigNode logicNode = automationNode.getChild("COMMANDS").getChild("LOGIC");
					removeDP(logicNode, dpsToRemove.elementAt(j));

          // The companion's element list holds the same kind of references, so it is cleaned as
          // well.
          removeDP(schemeNode2.getChild("CP-AUTOMATION").getChild("COMMANDS").getChild("LOGIC"), dpsToRemove.elementAt(j));
				}

			}
			
			// Taken after all edits, so redo can restore the result without repeating the search.
			getNode().copyTo(afterExec);
			
			// Check which GA's should stay
			LibraryView.refreshGAs();
			
			return Status.OK_STATUS;
		}
		
		/**
		 * Restores the post-edit snapshot and repeats each recorded unassignment as many times as
		 * counted.
		 */
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			afterExec.copyTo(getNode());
			
		    Enumeration<GroupAddress> gaEnum = gas.keys();
		    while (gaEnum.hasMoreElements())
			{
		      GroupAddress ga = gaEnum.nextElement();
				int count = gas.get(ga);
				for (int i = 0; i < count; i++)
					ga.unassignFrom(LogicEditorApplication.this);
		    }
		    
			// Check whether the GA's should stay
			LibraryView.refreshGAs();

			return Status.OK_STATUS;
		}
		
		/**
		 * Restores the pre-edit snapshot and reassigns each recorded address the counted number of
		 * times, within this application's parent panel.
		 */
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
		{
			beforeExec.copyTo(getNode());

		    Enumeration<GroupAddress> gaEnum = gas.keys();
		    while (gaEnum.hasMoreElements())
		    {		      
		      GroupAddress ga = gaEnum.nextElement();
				int count = gas.get(ga);
				for (int i = 0; i < count; i++)
					ga.assignTo(LogicEditorApplication.this, ObjectUtil.getParentPanel(LogicEditorApplication.this));
		    }
		    
			// Check whether the GA's should stay
			LibraryView.refreshGAs();

			return Status.OK_STATUS;
		}
		
		public IObject getChangedIObject()
		{
			return LogicEditorApplication.this;
		}

		/**
		 * The operation removes no objects, so it reports null here.
		 */
		public List<IObject> getRemovedIObjects()
		{
			return null;
		}
	}
	
	/**
	 * Removes, from each element under the given LOGIC node, every INPUTS or OUTPUTS property
	 * whose whole value equals "$" plus the data point name; e.g. data point N removes the values
	 * "$N". Elements are visited from the last to the first.
	 */
	private void removeDP(ConfigNode logicNode, String dp)
	{
		// Remove all direct references in sheet
		for (int k = logicNode.getChildrenCount() - 1; k >= 0; k--)
		{
			ConfigNode element = logicNode.getChildAt(k);
			ConfigNode inputs = element.getChild("INPUTS");
			if (inputs != null)
			{
				Hashtable<String, Object> props = inputs.getProperties();
				if (props != null)
				{
					Enumeration<String> keys = props.keys();
					while (keys.hasMoreElements())
					{
						String key = keys.nextElement();
						if (props.get(key).equals("$" + dp))
							inputs.remove(key);
					}
				}
			}
			ConfigNode outputs = element.getChild("OUTPUTS");
			if (outputs != null)
			{
				Hashtable<String, Object> props = outputs.getProperties();
				if (props != null)
				{
					Enumeration<String> keys = props.keys();
					while (keys.hasMoreElements())
					{
						String key = keys.nextElement();
						if (props.get(key).equals("$" + dp))
							outputs.remove(key);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null unless the APPLICATIONS bit is set in infoToPrint; otherwise a list with one
	 * two-column table, headed by sub type and object path, that holds every worksheet.
	 */
	@Override
	public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint)
	{
		if ((infoToPrint & IppPrintDetailsDialog.APPLICATIONS) < 1)
			return null;
		
		List<IPrintData> printableTables = new ArrayList<IPrintData>();
		String tableHeader = getSubType() + " : " + ObjectUtil.getPath(this, '/');
		
		PrintTableData result = new PrintTableData(tableHeader, new String[]{Messages.getString("printAll.property"), Messages.getString("printAll.value")});
		// Splits the width 70 to 30 between property and value columns.
		result.setColWidths(new byte[] {70, 30});
		
		// Print actual sheet data
		printWorksheets(result);
		
		// Add all the tables to the printable tables
		printableTables.add(result);
		
		return printableTables;
	}
	
	/**
	 * Does nothing without a node; companion nodes are never printed alone, only alongside their
	 * sheet.
	 */
	private void printWorksheets(PrintTableData result)
	{
		ConfigNode rootNode = getNode();
		
		if (rootNode == null)
			return;

		// Go through every worksheet and print them
		for (int i = 0; i < rootNode.getChildrenCount(); i++)
		{
			ConfigNode worksheetNode1 = rootNode.getChildAt(i);
			
			String name = worksheetNode1.getName();
			if (name.startsWith("IPP-"))
				continue;
			
			ConfigNode worksheetNode2 = rootNode.getChild("IPP-" + name);			
			
			// Print worksheet information
			printWorksheet(result, worksheetNode1, worksheetNode2);
		}
	}
	
	/**
	 * Prints a heading row, reads the worksheet into elements and connections, then prints both
	 * lists.
	 */
	private void printWorksheet(PrintTableData result, ConfigNode sheet1, ConfigNode sheet2)
	{
		// Print worksheet name
		String name = sheet1.getName();
		
		// Chop off the higher number if more than one sheet
		String previewName = name.substring(0, name.lastIndexOf(":"));

		// Takes everything before the last colon, e.g. "Main:2" gives "Main"; a name without a
		// colon makes substring throw.
		result.addRowData(new PrintTableRowData((byte) 2, previewName));
		
		Vector<ElementData> elements = new Vector<ElementData>();
		Vector<ElementConnection> connections = new Vector<ElementConnection>();
		
		// readConfig renames the element nodes at its end, so printing must run after it.
		readConfig(sheet1, sheet2, elements, connections);
		
		printElements(result, elements, connections);
		printConnections(result, connections);
	}

	/**
	 * Rebuilds Element objects from the companion LOGIC node, taking properties from the sheet
	 * element of the same name when one exists and from the companion element otherwise, then
	 * resolves the wiring into ElementConnection entries. A failure for one element is logged and
	 * only that element is skipped.
	 */
	private void readConfig(ConfigNode sheet1, ConfigNode sheet2, Vector<ElementData> elements, Vector<ElementConnection> connections)
	{
    ConfigNode commandsNode1 = sheet1.getChild("CP-AUTOMATION").getChild("COMMANDS");		
		ConfigNode schemeNode1 = commandsNode1.getChild("LOGIC");
		
    ConfigNode schemeNode2 = sheet2.getChild("CP-AUTOMATION").getChild("COMMANDS").getChild("LOGIC");    

	  ConfigNode ipConditions1 = sheet1.getChild("CP-AUTOMATION").getChild("CONDITIONS").getChild("IP_CONDITIONS");
	  ConfigNode ipCommands1 = commandsNode1.getChild("IP_COMMAND");
	  
    for (int j = 0; j < schemeNode2.getChildrenCount(); j++)
    {
      ConfigNode elementNode2 = schemeNode2.getChildAt(j);
      
      ConfigNode elementNode1 = schemeNode1.getChild(elementNode2.getName());
      
      try
      {
        Object type = null;
        if(elementNode1 != null)
          type = elementNode1.getProperty("OP");
        else
          type = elementNode2.getProperty("OP");

        if(type != null)
        {
          // The OP value picks the element class through Constants.OP_TYPE_CLASS; a UID of -1
          // means no UID has been found yet.
          String clazz = Constants.OP_TYPE_CLASS.get(type);
          Long uid = new Long(-1);
          Element el = createElement(Class.forName(clazz), uid);
          el.setNodeName(elementNode1 != null ? elementNode1.getName() : elementNode2.getName());
          
          // GA's are stored directly in the sheet elements for IP IN and OUT
          if (el instanceof IPINElement)
          {
            // The IN1 value names the IP condition once its first character is dropped; the
            // element takes its whole configuration from that condition node.
            String ipCondition = ((String)elementNode2.getChild("INPUTS").getProperty("IN1")).substring(1);
            el.setConfiguration(ipConditions1.getChild(ipCondition), true);
            
            if (el.getProperty("UID") != null)
              uid = (Long)el.getProperty("UID");
          }
          else if (el instanceof IPOUTElement)
          {
            // IP OUT works the same way through OUT0 and the IP command node; the companion's
            // DATA_POINTS node is also attached to the element.
            String ipCommand = ((String)elementNode2.getChild("OUTPUTS").getProperty("OUT0")).substring(1);
            el.setConfiguration(ipCommands1.getChild(ipCommand), true);       
            
            if (el.getProperty("UID") != null)
              uid = (Long)el.getProperty("UID");
            
            ConfigNode dps = elementNode2.getChild("DATA_POINTS");
            
            if (dps != null)
            	el.getNode().addChild(dps);
          }
          else
          {
            el.setConfiguration(elementNode2, true);
          }
          
          // UID priority: the one from the IP condition or command, then the element node's own,
          // then a freshly drawn one from getNextElementUID.
          if (uid.longValue() == -1L)
          {
          	uid = (Long)(elementNode1 != null ? elementNode1.getProperty("UID") : elementNode2.getProperty("UID"));
          }

          if(uid == null)
            uid = getNextElementUID();
      
          el.setProperty("UID", uid);
          String elementNodeName = elementNode2.getName();
          // The node carries the class name while descriptors are applied and gets the sheet name
          // back afterwards.
          el.getNode().setName(el.getClass().getSimpleName());
          
          // Properties are already correct for IP IN and OUT
          if (!(el instanceof IPINElement) && !(el instanceof IPOUTElement))
          {
          List<PropertyDescriptor> props = el.getPropertyDescriptors().getProperties();
          if(props != null)
          {
            for(int k = 0; k < props.size(); k++)
            {
              PropertyDescriptor descr = props.get(k);
              String id = descr.getId();
              // The part after the first dot is the config key, e.g. id "X.DELAY" reads "DELAY";
              // an id without a dot is used whole, since indexOf gives -1.
              String shortID = id.substring(id.indexOf('.') + 1);
              Object value =  (elementNode1 != null) ? elementNode1.getProperty(shortID) : elementNode2.getProperty(shortID);
              // Compared by reference; setValue runs only when the stored object differs, and the
              // value is also stored under the full id.
              if(descr.getCurrentValue(el) != value)
                descr.setValue(el, value);

              el.setProperty(descr.getId(), value);
            }
          }

          if(el.getPropertyDescriptors().getEditorSubGroups() != null)
          {
            props = el.getPropertyDescriptors().getEditorSubGroups().get(0).getProperties();
            for(int k = 0; k < props.size(); k++)
            {
              PropertyDescriptor descr = props.get(k);
              String id = descr.getId();
              String shortID = id.substring(id.indexOf('.') + 1);
              Object value = (elementNode1 != null) ? elementNode1.getProperty(shortID) : elementNode2.getProperty(shortID);
              // Falls back to the companion element when the sheet element lacks the key.
              if (value == null && elementNode2 != null)
                value = elementNode2.getProperty(shortID);
              
              if(descr.getCurrentValue(el) != value)
                descr.setValue(el, value);

              el.setProperty(descr.getId(), value);
            }
          }

          if(el.getPropertyDescriptors().getDialogSubGroups() != null)
          {
            props = el.getPropertyDescriptors().getDialogSubGroups().get(0).getProperties();
            for(int k = 0; k < props.size(); k++)
            {
              PropertyDescriptor descr = props.get(k);
              String id = descr.getId();
              String shortID = id.substring(id.indexOf('.') + 1);
              Object value = (elementNode1 != null) ? elementNode1.getProperty(shortID) : elementNode2.getProperty(shortID);
              if (value == null && elementNode2 != null)
                value = elementNode2.getProperty(shortID);

              if(descr.getCurrentValue(el) != value)
              {
                // For helper descriptors a missing value keeps the current one instead of clearing
                // it.
                if(descr instanceof HelperPropertyDescriptor && value == null)
                  value = descr.getCurrentValue(el);
                
                descr.setValue(el, value);
              }
              el.setProperty(descr.getId(), value);
            }
          }

          }

          // Restore the original node name so it matches the sheet's config node
          el.getNode().setName(elementNodeName);
          el.setProperty("UID", uid);

          ElementData data = new ElementData();
          data.element = el;
          elements.addElement(data);
      
          // Keeps the addresses of the first data point, and for output elements also of the
          // second, in data.ga; empty lists are not stored.
          if(el instanceof IOElement)
          {
            if (el instanceof INElement)
            {
              List<GroupAddress> gaList = el.getPropertyDescriptors().getDps().get(0).getAddresses(el);
              if(gaList.size() > 0)
                data.ga[0] = gaList;
            }
            else if(el instanceof OUTElement || el instanceof IPOUTElement)
            {
              List<GroupAddress> gaList = el.getPropertyDescriptors().getDps().get(0).getAddresses(el);
              if(gaList.size() > 0)
                data.ga[0] = gaList;
              gaList = el.getPropertyDescriptors().getDps().get(1).getAddresses(el);
              if(gaList.size() > 0)
                data.ga[1] = gaList;
            }
          }
        }
      }
      catch (Throwable t)
      {
        LogUtil.logError(getClass(), "readData()", t);
      }
		}

		// Second pass: links are read from the sheet element's INPUTS, or, without a sheet
		// element, from the companion's INPUTS for output elements and OUTPUTS for input elements.
		// Each value is a comma-separated list of tokens in ELEMENT.PORT form.
		for(int j = 0; j < elements.size(); j++)
		{
			Element element = elements.elementAt(j).element;
			ConfigNode elementNode = schemeNode1.getChild(element.getNode().getName());
			Hashtable<String, Object> inputs = null;
			
      if (elementNode == null)
      {
        if (element instanceof OUTElement || element instanceof IPOUTElement)
        {
          inputs = schemeNode2.getChild(element.getNode().getName()).getChild("INPUTS").getProperties();
        }
        else if(element instanceof INElement || element instanceof IPINElement)
        {
          inputs = schemeNode2.getChild(element.getNode().getName()).getChild("OUTPUTS").getProperties();
        }
      }
      else
      {
        inputs = elementNode.getChild("INPUTS").getProperties();
      }
      
			if(inputs != null && inputs.size() > 0)
			{
				Enumeration<String> inputsEn = inputs.keys();
				while(inputsEn.hasMoreElements())
				{
					String inputString = inputsEn.nextElement();
					String outputs = (String)inputs.get(inputString);
					StringTokenizer st = new StringTokenizer(outputs, ",");
					while(st.hasMoreElements())
					{
						String output = st.nextToken();
						String input = inputString;
						// Data point references with a "$" prefix and tokens without a dot are not
						// links; numeric constants such as "2.5" do contain a dot and are dropped
						// by the parse below.
						if(output.startsWith("$"))
							continue;
						if(output.indexOf('.') == -1)
							continue;
						try
						{
							// numeric constant
							Double.valueOf(output);
							continue;
						}
						catch(NumberFormatException e)
						{
						}

						ElementConnection connection = new ElementConnection();
						// the name of target input is in inputString
						// the name of the source output is in "output", but in ELEMENT.XXXXX format
						// recognize the right elements
						
            if ((element instanceof INElement) || (element instanceof IPINElement))
						{
							String inElementName = output.substring(0, output.indexOf('.'));
							
							for(int k = 0; k < elements.size(); k++)
								if(elements.elementAt(k).element.getNode().getName().equals(inElementName))
								{
									connection.trgElement = elements.elementAt(k).element;
									input = output.substring(output.indexOf('.') + 1);
									output = inputString;
									break;
								}
						}
						else // the only trgElement is the one we originally searched for
							connection.trgElement = element;
						
						// find the right target input
						if(connection.trgElement == null)
							continue;

						// A reverse lookup in the target's input map turns the config port name
						// into the terminal key; a name with no entry leaves target null and the
						// token is dropped below.
						Hashtable<String, String> inputsHash = Constants.inputMap.get(connection.trgElement.getClass().getName());
						Enumeration<String> keys = inputsHash.keys();
						while(keys.hasMoreElements())
						{
							String key = keys.nextElement();
							if(inputsHash.get(key).equals(input))
							{
								connection.target = key;
								break;
							}
						}
						// find the right source output element name
						String outElementName = null;
						String outName = null;
            if ((element instanceof INElement) || (element instanceof IPINElement))
						{
              outElementName = element.getNode().getName();
              outName = output;
            }
            else
            {
              outElementName = output.substring(0, output.indexOf('.'));
              outName = output.substring(output.indexOf('.') + 1);
            }
							
						// Finds the source element by node name; for IN elements that is the
						// element itself.
						for(int k = 0; k < elements.size(); k++)
							if(elements.elementAt(k).element.getNode().getName().equals(outElementName))
							{
								connection.srcElement = elements.elementAt(k).element;
						
								// find the right src output
								Hashtable<String, String> outputsHash = Constants.outputMap.get(connection.srcElement.getClass().getName());
								keys = outputsHash.keys();
								while(keys.hasMoreElements())
								{
									String key = keys.nextElement();
									if (outputsHash.get(key).equals(outName))
									{
										connection.source = key;
										break;
									}
								}
								if (connection.source != null)
									break;
							}

						// Only fully resolved links are kept; anything unresolved is skipped
						// without logging.
						if(connection.source == null || connection.target == null || connection.srcElement == null || connection.trgElement == null)
							continue;
						connections.addElement(connection);
					}
				}
			}
		}
		// Set static element names
		for(int j = 0; j < elements.size(); j++)
		{
			// Node names are reset only after every connection is resolved, because the matching
			// above relies on the sheet names.
			Element element = elements.elementAt(j).element;
			if(element instanceof INElement)
				element.getNode().setName("INElement");
			else if(element instanceof OUTElement)
				element.getNode().setName("OUTElement");
			else if(element instanceof IPINElement)
				element.getNode().setName("IPINElement");
      else if(element instanceof IPOUTElement)
        element.getNode().setName("IPOUTElement");
			else
				element.getNode().setName(element.getClass().getSimpleName());
		}
	}
	
	/**
	 * Instantiates through the no-argument constructor and names the node after the class; when
	 * instantiation fails it logs the error and returns null.
	 */
	private Element createElement(Class clazz, long id)
	{
		Element element = null;
		try
		{
			element = (Element)clazz.newInstance();
			element.getNode().setName(clazz.getSimpleName());
			element.setProperty("UID", id);
		}
		catch (InstantiationException e)
		{
			LogUtil.logError(getClass(), "createElement()", e);
		}
		catch (IllegalAccessException e)
		{
			LogUtil.logError(getClass(), "createElement()", e);
		}
		return element;
	}

    /**
     * Increments the counter stored in the UID IPP property, stores it back and returns it; e.g.
     * stored 5 gives 6, and a missing value gives 1.
     */
    private long getNextElementUID()
    {
      Long id = (Long)getIppProperty("UID");
      if (id == null)
        id = new Long(0);
     
      id++;
      setIppProperty("UID", id);
      return id;
    }

    /**
     * Skips comment elements; for each other element prints its name, type, node name as UID,
     * visible non-separator dialog properties, terminal counts, assigned addresses and an attached
     * note.
     */
    private void printElements(PrintTableData result, Vector<ElementData> elements, Vector<ElementConnection> connections)
	{
		result.addRowData(new PrintTableRowData((byte) 2, Resources.getString("Elements")));
	    
		for (int i = 0; i < elements.size(); i++)
	    {
	    	ElementData data = elements.get(i);
	    	Element element = data.element;
	    	
	    	if(element instanceof CommentElement)
	    		continue;
	    	
	    	result.addRowData(new PrintTableRowData((byte) 1, element.getProperty("NAME")));

	    	result.addRow(Resources.getString("Type"), Constants.FUNCTION_NAME.get(element.getClass().getName()));
			result.addRow(Resources.getString("UID"), element.getNodeName());	    	

      List<PropertyDescriptorGroup> prdgs = element.getPropertyDescriptors().getDialogSubGroups();
      if (prdgs != null)
      {
        for (int j = 0; j < prdgs.size(); j++)
        {
          PropertyDescriptorGroup prdg = prdgs.get(j);
          
          if(prdg.getProperties() != null)
          {
            for(PropertyDescriptor prd : prdg.getProperties())
            {
              if (prd.isVisible(element) && (prd.getEditorType(element) != PropertyDescriptor.PropertyEditor.SEPARATOR))
              {
                if(prd.isNumberedNode())
                  ObjectUtil.printNumberNode(element, prd, result);
                else
                  result.addRowData(ObjectUtil.getPropData(element, prd));
              }
            }
          }
        }
      }
 	  
      if(element.getInTerminals() != null && element.getInTerminals().length > 0)
      {
        PrintTableRowData propLine = new PrintTableRowData();
        propLine.addRowCellData(Resources.getString("NumberInputs"));
        propLine.addRowCellData(element.getInTerminals().length);
        result.addRowData(propLine);
      }
      if(element.getOutTerminals() != null && element.getOutTerminals().length > 0)
      {
        PrintTableRowData propLine = new PrintTableRowData();
        propLine.addRowCellData(Resources.getString("NumberOutputs"));
        propLine.addRowCellData(element.getOutTerminals().length);
        result.addRowData(propLine);
      }
            
           
      // Add data points
      List<DataPointDescriptor> dpds = element.getPropertyDescriptors().getDps();
      if(dpds != null && dpds.size() > 0)
      {
        for (int j = 0; j < dpds.size(); j++)
        {
          DataPointDescriptor dpd = dpds.get(j);
          
          List<GroupAddress> gas = dpd.getAddresses(element);
          
          if (gas.size() == 0)
            continue;
          
          // The first address sits next to the data point name; further addresses get rows with an
          // empty label.
          result.addRow(dpd.getDataPointNameKey(element), GroupAddress.getAsLabel(gas.get(0)));

          for (int k = 1; k < gas.size(); k++)
            result.addRow("", GroupAddress.getAsLabel(gas.get(k)));                   
        }
      }

      // The note is found through the connection leaving the "Note" terminal; its text is this
      // object's IPP property keyed by the note element's UID, e.g. UID 12 gives key "my notes
      // constant12".
      if (element.getNoteTerminal() != null && element.getNoteTerminal().equals("Note"))
      {
			  for (ElementConnection connection: connections)
			  {
				  if ("Note".equals(connection.source))
          {
            if (element == connection.srcElement)
            {
              Element noteElement = connection.trgElement;
              if (noteElement != null)
              {
                String propKey = "my notes constant" + (Long)noteElement.getProperty("UID");
                Object note = getIppProperty(propKey);
                if (note != null)
                {
                  result.addRow(Resources.getString("Note"), note);
                }
              }
            }
          }
        }
      }

    }
	}

	/**
	 * Note links are skipped without using a number, so the printed connections are numbered 0, 1,
	 * 2 and so on without gaps.
	 */
	private void printConnections(PrintTableData result, Vector<ElementConnection> connections)
	{
		result.addRowData(new PrintTableRowData((byte) 2, Resources.getString("Connections")));
		
		int counter = 0;
		for(int i = 0; i < connections.size(); i++)
		{
			ElementConnection data = connections.get(i);
			if("Note".equals(data.source) == true)
				continue;
			
			result.addRowData(new PrintTableRowData((byte) 1, Resources.getString("Connection") + " " + counter++));
      
			String sourcePort = data.source;
			String targetPort = data.target;
			Element source = data.srcElement;
			Element target = data.trgElement;
			result.addRow(Resources.getString("Source"), printElementString(sourcePort, source, true));
			result.addRow(Resources.getString("Target"), printElementString(targetPort, target, false));
		}
	}
	
	/**
	 * Turns a port key into a zero-based terminal index for the tooltip: one capital letter maps
	 * by position, e.g. "C" gives "2", while any other key is parsed as a one-based number, e.g.
	 * "3" gives "2". The text returned reads "<tooltip> @ <type> #<node name>".
	 */
	private String printElementString(String port, Element element, boolean source)
	{
		String result = "";
		
		String elType = Constants.FUNCTION_NAME.get(element.getClass().getName());
		String uid = element.getNodeName();
		
		String elPort = "";
		
			// Set appropriate new port for the doPrint
			if (port.length() == 1 && port.charAt(0) >= 'A' && port.charAt(0) <= 'Z')
			    elPort = "" + (char)(48 + port.charAt(0) - 65);
			else
			    elPort = new Integer(port).intValue() - 1 + "";
		
		String toolTipPort = source ? element.getOutputToolTipText(new Integer(elPort).intValue()) : element.getInputToolTipText(new Integer(elPort).intValue());
		result = elType + "/" + uid + "/" + toolTipPort;
		result = toolTipPort + " @ " + elType + " #" + uid;
		
		
		return result;
	}

	/**
	 * A removal requested from outside runs the same undoable RefreshDP as a removal event.
	 */
	public void removeGroupAddress(GroupAddress ga)
	{
				// Create a remove group address operation
				RefreshDP operation = new RefreshDP("", MetaDataEvent.Type.GA_REMOVED_EVENT, ga, null);
				DoManager.getInstance().execute(operation);
	}
	
	/**
	 * Highest element UID over all worksheets; 0 when the node is missing or no element has a UID.
	 */
	private Long findHighestUID()
	{
		Long highestUID = new Long(0);
	    
		ConfigNode rootNode = getNode();
		
		if (rootNode == null)
			return highestUID;
		
		for (int i = 0; i < rootNode.getChildrenCount(); i++)
      {
        ConfigNode worksheetNode1 = rootNode.getChildAt(i);
        
        String name = worksheetNode1.getName();
        if (name.startsWith("IPP-"))
          continue;
        
        ConfigNode worksheetNode2 = rootNode.getChild("IPP-" + name);       
        
        // Take the highest UID of this worksheet into account
        highestUID = Math.max(highestUID.longValue(), getHighestUID(worksheetNode1, worksheetNode2).longValue());
      }
		
		return highestUID;
	}
	
	/**
	 * Takes each companion element's UID from the sheet element of the same name when present,
	 * else from the companion element; elements without a UID are ignored.
	 */
	private Long getHighestUID(ConfigNode sheet1, ConfigNode sheet2)
	{
		Long highestUID = new Long(0);
	      
    ConfigNode schemeNode1 = sheet1.getChild("CP-AUTOMATION").getChild("COMMANDS").getChild("LOGIC");
    ConfigNode schemeNode2 = sheet2.getChild("CP-AUTOMATION").getChild("COMMANDS").getChild("LOGIC");
        
    for (int j = 0; j < schemeNode2.getChildrenCount(); j++)
    {
      ConfigNode elementNode2 = schemeNode2.getChildAt(j);
  
      ConfigNode elementNode1 = schemeNode1.getChild(elementNode2.getName());

      Long uid = (Long)(elementNode1 != null ? elementNode1.getProperty("UID") : elementNode2.getProperty("UID"));
  
      if (uid != null)
      {
        highestUID = Math.max(highestUID.longValue(), uid.longValue());
      }
    }

    return highestUID;
	}
}
