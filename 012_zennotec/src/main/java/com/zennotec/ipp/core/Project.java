/*
 * Models one open project as the root container of its panels. Panels are filed under
 * slash-separated level names in `panels`, and the same panels sit in the flat child list
 * `allPanels`; `addPanel` and `removePanel` keep both in step with the cross-reference groups and
 * refresh the panels editor. Alongside, it keeps a group address registry keyed by integer
 * address, tables of group address folders, project metadata, an engineering locale and property
 * listeners. `init` (called by the name constructor, or by hand after the no-argument one) makes
 * the instance the static active project and must run before the dependence getters are used.
 */
package com.zennotec.ipp.core;

import com.zennotec.cp.sys.utils.KnxUtil;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.listeners.IProjectPropertyListener;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.GroupAddressFolder;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintHeadingData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.ProjectManager;
import com.zennotec.ipp.impl.core.dialogs.IppPrintDetailsDialog;
import com.zennotec.ipp.impl.core.dialogs.ProgramOptionsDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;

/**
 * A Project object.
 * 
 * 
 */
public class Project extends AbstractObject implements IGenericContainer
{
	/**
	 * Key under which `setDefaultCPLanguage` stores the chosen locale string as an ipp property,
	 * or null when the default locale applies.
	 */
	public static final String	ENG_LANG_PROP							= "engineer.selected.language";						//$NON-NLS-1$
	public static final String	LAST_CONSISTENCY_CHECK_DATE				= "lastConsistencyCheckDate";							//$NON-NLS-1$
	public static final String	CREATION_DATE							= "creationDate"; //$NON-NLS-1$
	public static final String	PROJECT_NOTE							= "projectNote"; //$NON-NLS-1$
	public static final String	CROSS_REFERENCES_PANEL_NAME				= "crossReferencePanel"; //$NON-NLS-1$
	/**
	 * Set by `init` and cleared by `removeActiveProject`; `getActiveProject` returns it, and
	 * `getPrintInfo` reads levels through it.
	 */
	private static Project		activeProject;
	private String				name;
	private String				engineerName;
	private String				groupAddressesPath;
	private CustomerData		customerData;
	/**
	 * Ordered level names, including levels added by `addLevel` that have no panels yet;
	 * `getLevels` hands out this live vector.
	 */
	private Vector<String>		levels									= new Vector<String>();
	/**
	 * Level name to the panels filed under it, in insertion order; each panel also carries its
	 * level in the ipp property "level", which `remove(IObject, boolean)` relies on.
	 */
	private Hashtable<String, Vector<IPanel>> panels = new Hashtable<String, Vector<IPanel>>();
	/**
	 * Flat list of all panels in the order they were added, returned as this container's children
	 * and used as the index space of the add/remove events.
	 */
	private Vector<IObject>	allPanels								= new Vector<IObject>();
	// The type is per-default 3 levels and may be 3 or 2 levels.
	private int					groupAddressType						= 3;
	private ObjectLibraryDependence	projectObject;
	private ObjectLibraryDependence	panelObject;
	private ObjectLibraryDependence	functionScreenObject;
	private ObjectLibraryDependence	applicationScreenObject;
	private ObjectLibraryDependence	operationObject;
	/**
	 * Path of the saved project; null means not yet saved, so `isReadOnly` answers false and
	 * `getLastModificationDate` returns "".
	 */
	private String				projectFile								= null;
	private boolean				dirty									= false;
	/** <Integer(address), GroupAddress> */
	private HashMap<Integer, GroupAddress>	groupAddresses		= new HashMap<Integer, GroupAddress>();
	/** Vector<GroupAddressFolder> */
	private Vector<GroupAddressFolder>			emptyGAs				= new Vector<GroupAddressFolder>();
	// Hashtable(<Integer(group), GroupAddressFolder>. Used for internal GAs 0-15
	private Hashtable<Integer, GroupAddressFolder> internalMain = new Hashtable<Integer, GroupAddressFolder>();
	// Hashtable(<String("group/address"), GroupAddressFolder>. Used for middle level for internal GAs 0-15
	private Hashtable<String, GroupAddressFolder>	internalMiddle		= new Hashtable<String, GroupAddressFolder>();
	// Hashtable(<Integer(group), GroupAddressFolder>. Used for main level
	private Hashtable<Integer, GroupAddressFolder>	main				= new Hashtable<Integer, GroupAddressFolder>();
	// Hashtable(<String("group/address"), GroupAddressFolder>. Used for middle level
	private Hashtable<String, GroupAddressFolder>	middle			= new Hashtable<String, GroupAddressFolder>();
	// Used to remember all illegal GAs (created one)
	private Hashtable<Integer, GroupAddress>		createdGAs		= new Hashtable<Integer, GroupAddress>();
	/**
	 * Groups cross-reference objects by an integer index starting at 1; each list's first element,
	 * unwrapped through `IWrapper`, identifies the group that other objects are matched against
	 * with equals.
	 */
	private Map<Integer, List<IObject>>				crossReferences	= new Hashtable<Integer, List<IObject>>();
	private HistoryData							history;
	private Vector<IProjectPropertyListener>		listeners		= new Vector<IProjectPropertyListener>();
	private long									creatonDate;
	private long									lastConsistencyCheckDate;
	private String									note;
	// null means: take the default locale of Messages
	private Locale									engLanguage				= null;
	
	/**
	 * Maps a bridge IP string to the username stored for it; `getPhilipsBridges` returns this live
	 * Properties object.
	 */
	private Properties								philipsBridges	= new Properties();
	
	
	/** Constructor.
	 * 
	 * @param name
	 *            Name of the Project. */
	public Project(String name)
	{
		// No parent and instance number -1 are passed to `AbstractObject`, since the project is
		// the top of the object tree.
		super(null, -1);
		init(name);
	}
	
	
	/** Constructor without initialization; init must be called afterwards. */
	public Project()
	{
		// Leaves the library dependences null until `init` is called.
		super(null,-1);
	}
	
	
	/** init
	 * 
	 * @param name
	 *            Name of the Project. */
	public void init(String name)
	{
		this.name = name;
		// Initialize the object library dependences
		Project.activeProject = this;
		// The return value of this lookup is not used; only the typed lookups below are kept.
		ObjectsRegistry.getObject("");
		this.projectObject = new ObjectLibraryDependence(null, true, false, false);
		// `objects[0]` needs the registry to return at least one panel object; the screen and
		// operation lookups below need the same, and only the application lookup falls back to a
		// null object when nothing is registered.
		IObject[] objects = ObjectsRegistry.getObject(IObject.Type.PANEL, null);
		this.panelObject = new ObjectLibraryDependence(objects[0], false, true, false);
		objects = ObjectsRegistry.getObject(IObject.Type.SCREEN, null);
		this.functionScreenObject = new ObjectLibraryDependence(objects[0], false, true, true);
		objects = ObjectsRegistry.getObject(IObject.Type.APPLICATION, null);
		if (objects == null || objects.length == 0)
		{
			this.applicationScreenObject = new ObjectLibraryDependence(null, true, false, false);
		}
		else
		{
			this.applicationScreenObject = new ObjectLibraryDependence(objects[0], true, false, false);
		}
		objects = ObjectsRegistry.getObject(IObject.Type.OPERATION, null);
		this.operationObject = new ObjectLibraryDependence(objects[0], false, false, true);
		// Set the GroupAddress type to the uses preference
		// This also sets the default group address type for an opened project,
		// if there is no address type saved.
		setGroupAddressType(ProgramOptionsDialog.GROUP_ADDRESS_TYPE);
	}
	
	
	/** Reterns the currently opened project or null.
	 * 
	 * @return Project */
	public static Project getActiveProject()
	{
		return Project.activeProject;
	}
	
	
	/** removes current active Project and cleans variables. */
	public static void removeActiveProject()
	{
		// Requires an active project; the instance is released first so its tables are emptied
		// before the static reference is dropped.
		Project.activeProject.release();
		Project.activeProject = null;
	}
	
	
	public String getName()
	{
		return name;
	}
	
	
	public CustomerData getCustomerData()
	{
		return customerData;
	}
	
	
	/**
	 * Pushes the new customer data to every panel of every level through `setDeviceInfoForPanel`,
	 * so panels added later do not get it from here.
	 */
	public void setCustomerData(CustomerData customerData)
	{
		this.customerData = customerData;
		
		Enumeration<Vector<IPanel>> p = panels.elements();
		while (p.hasMoreElements())
		{
			Vector<IPanel> tmp = p.nextElement();
			Iterator<IPanel> iter = tmp.iterator();
			while (iter.hasNext())
			{
				IPanel panel = iter.next();
				panel.setDeviceInfoForPanel(customerData);
			}
		}
	}
	
	
	public String getGroupAddressesPath()
	{
		return groupAddressesPath;
	}
	
	
	public void setGroupAddressesPath(String path)
	{
		groupAddressesPath = path;
	}
	
	
	/** Sets the panels of this project.
	 * 
	 * @param newpanels The panels. */
	public void setPanels(Vector<IPanel> newpanels, String level)
	{
		if (levels == null)
		{
			levels = new Vector<String>();
		}
		// Add the new level cat if it doesnt exist
		if (levels.indexOf(level) == -1)
		{
			levels.addElement(level);
		}
		else
		{
			if (panels.get(level) != null)
			{
				// Iterates over a copy because `removePanel` deletes from the same vector that
				// `panels.get(level)` returns.
				Vector<IPanel> pans = new Vector<IPanel>(panels.get(level));
				Iterator<IPanel> it = pans.iterator();
				while (it.hasNext())
				{
					IPanel pan = it.next();
					removePanel(pan, level);
				}
			}
		}
		Iterator<IPanel> it = newpanels.iterator();
		while (it.hasNext())
		{
			IPanel pan = it.next();
			addPanel(pan, level);
		}
		sendEventToPanelEditor();
	}
	
	
	/**
	 * Renames `oldLevel` and every level below it, where `newLevel` carries a trailing separator
	 * whose last character is dropped for the exact match. Example: old "A/", new "B/" turns level
	 * "A" into "B" and "A/x" into "B/x", moving the panel vectors and resetting each panel's
	 * "level" property.
	 */
	public void renamePanelLevels(String newLevel, String oldLevel)
	{
		if (levels == null)
		{
			levels = new Vector<String>();
		}
		// Walks from the end, so the renamed levels appended at the tail are not visited again.
		for (int i = levels.size() - 1; i >= 0; i--)
		{
			String level = levels.elementAt(i);
			String levelSep = level + '/';
			String panelsLevel = "";
			// The appended '/' lets an `oldLevel` given with a trailing separator match the bare
			// level name.
			if (level.startsWith(oldLevel) || levelSep.startsWith(oldLevel))
			{
				if (level.equals(oldLevel) || levelSep.equals(oldLevel))
				{
					panelsLevel = newLevel.substring(0,newLevel.length() - 1);
				}
				else
				{
					panelsLevel = new StringBuffer(newLevel).append(
							level.substring(oldLevel.length())).toString();
				}
				Vector<IPanel> panelsVec = getPanels(level);
				if (panelsVec != null)
				{
					Iterator<IPanel> it = panelsVec.iterator();
					while (it.hasNext())
					{
						IPanel pan = it.next();
						pan.setIppProperty("level", panelsLevel);
					}
					panels.put(panelsLevel, panelsVec);
					panels.remove(level);
				}
				levels.remove(level);
				levels.addElement(panelsLevel);
			}
		}
		sendEventToPanelEditor();
	}
	
	
	/**
	 * Before filing the panel, cross references found below its welcome screen and below the panel
	 * itself are registered. Then the panel is appended to the level's vector, creating the level
	 * if needed, and added to `allPanels` through `add`, which sets its parent and fires an add
	 * event.
	 */
	public void addPanel(IPanel panel, String level)
	{
		addChildrenCrossReferences(panel.getWelcomeScreen());
		addChildrenCrossReferences(panel);
		Vector<IPanel> p = panels.get(level);
		if (p == null)
		{
			p = new Vector<IPanel>(3);
			if (levels.indexOf(level) == -1)
			{
				levels.addElement(level);
			}
		}
		p.addElement(panel);
		panels.put(level, p);
		panel.setIppProperty("level", level);
		sendEventToPanelEditor();
		try
		{
			this.add(panel);
		}
		catch (IPPObjectOperationException e)
		{
			// Ignored
		}
	}
	
	
	/**
	 * Unlike the two-argument overload, only the panel's own children are scanned for cross
	 * references. `index` positions the panel within its level and must lie between 0 and that
	 * level's size, while in `allPanels` the panel is always appended.
	 */
	public void addPanel(IPanel panel, String level, int index)
	{
		addChildrenCrossReferences(panel);
		Vector<IPanel> p = panels.get(level);
		if (p == null)
		{
			p = new Vector<IPanel>(3);
			if (levels.indexOf(level) == -1)
			{
				levels.addElement(level);
			}
		}
		p.add(index, panel);
		panels.put(level, p);
		panel.setIppProperty("level", level);
		sendEventToPanelEditor();
		try
		{
			this.add(panel);
		}
		catch (IPPObjectOperationException e)
		{
			// Ignored
		}
	}
	
	
	/**
	 * Reverses `addPanel`: it drops the cross references below the welcome screen and the panel,
	 * removes the panel from the level vector if present and then from `allPanels`. It returns
	 * whether the panel was found in `allPanels`.
	 */
	public boolean removePanel(IPanel panel, String level)
	{
		removeChildrenCrossReferences(panel.getWelcomeScreen());
		removeChildrenCrossReferences(panel);
		Vector<IPanel> p = panels.get(level);
		if (p != null)
		{
			int index = p.indexOf(panel);
			if(index != -1) {
				p.remove(index);
			}
		}
		sendEventToPanelEditor();
		return remove0(panel);
	}
	
	
	/**
	 * For an unknown level a fresh empty vector is returned and not stored, so adding to it
	 * registers nothing.
	 */
	public Vector<IPanel> getPanels(String level)
	{
		Vector<IPanel> panelsVec = panels.get(level);
		if (panelsVec == null)
		{
			panelsVec = new Vector<IPanel>(1);
		}
		return panelsVec;
	}
	
	
	public Vector<String> getLevels()
	{
		return levels;
	}
	
	
	public String getEngineerName()
	{
		return engineerName;
	}
	
	
	public void setEngineerName(String engineerName)
	{
		this.engineerName = engineerName;
	}
	
	
	/**
	 * Adds the level only if no equal name is already listed, without creating a panel vector for
	 * it.
	 */
	public void addLevel(String level)
	{
		if (levels == null)
		{
			levels = new Vector<String>();
		}
		boolean hasLevel = false;
		for (int i = 0; i < levels.size(); i++)
		{
			String tmpLevel = levels.elementAt(i);
			if (tmpLevel.equals(level))
			{
				hasLevel = true;
			}
		}
		if (!hasLevel)
		{
			levels.addElement(level);
		}
		sendEventToPanelEditor();
	}
	
	
	/**
	 * Removes the level and every level below it. Example: "A" matches "A" and "A/b" but not "AB".
	 * Each matching panel goes through `remove(IObject, boolean)` and thus `removePanel`.
	 */
	public void removeLevel(String level)
	{
		if (level == null)
		{
			return;
		}
		Enumeration<String> keys = panels.keys();
		Vector<String> keysToRemove = new Vector<String>();
		String key;
		while (keys.hasMoreElements())
		{
			key = keys.nextElement();
			boolean startWith = false;
			if (key.startsWith(level) && key.startsWith(level + '/'))
			{
				startWith = true;
			}
			if (key.equals(level) || startWith)
			{
				keysToRemove.addElement(key);
			}
		}
		for (int i = 0; i < keysToRemove.size(); i++)
		{
			key = keysToRemove.elementAt(i);
			Vector<IPanel> tmp = panels.get(key);
			// Runs backwards because each removal deletes the panel from `tmp`, which is the
			// stored vector itself.
			for (int j = tmp.size() - 1; j >= 0; j--)
			{
				this.remove(tmp.get(j), true);
			}
			panels.remove(key);
		}
		for (int i = levels.size() - 1; i >= 0; i--)
		{
			String levelTmp = levels.elementAt(i);
			boolean startWith = false;
			if (levelTmp.startsWith(level) && levelTmp.startsWith(level + '/'))
			{
				startWith = true;
			}
			if (levelTmp.equals(level) || startWith)
			{
				levels.removeElementAt(i);
			}
		}
		sendEventToPanelEditor();
	}
	
	
	/**
	 * Only when the panels editor is the active one is it set again with this project; for any
	 * other editor nothing happens.
	 */
	private void sendEventToPanelEditor()
	{
		if (EditorChanger.getActiveEditor().equals("panels.editor"))
		{
			EditorChanger.setActiveEditor("panels.editor", this);
		}
	}
	
	
	/** Closes the currently opened Project and all it's child Elements (e.g.
	 * associated Panels). */
	public void release()
	{
		this.name = null;
		this.engineerName = null;
		this.groupAddressesPath = null;
		this.customerData = null;
		this.panels = null;
		this.groupAddressType = 3;
		this.history = null;
		this.groupAddresses = null;
		this.emptyGAs = null;
		this.projectObject = null;
		this.panelObject = null;
		this.operationObject = null;
		this.applicationScreenObject = null;
		// `configuration` is a field of `AbstractObject`.
		this.configuration = null;
		if (this.crossReferences != null)
		{
			this.crossReferences.clear();
		}
		this.customerData = null;
		this.functionScreenObject = null;
		if (this.allPanels != null)
		{
			this.allPanels.removeAllElements();
		}
		ActionRegistry.clearPasteObjects();
	}
	
	
	/**
	 * Example: with a current type of 3, a call with 5 counts as a change, is stored as 3, and
	 * still notifies every listener with `GROUP_ADDRESS_TYPE_CHANGED`.
	 */
	public void setGroupAddressType(int type)
	{
		// The change test uses the raw argument, before values other than 2 or 3 are clamped to 3.
		boolean refresh = this.groupAddressType != type;
		if ((type != 2) && (type != 3))
		{
			type = 3;
		}
		this.groupAddressType = type;
		if (refresh)
		{
			for (int i = 0; i < this.listeners.size(); i++)
			{
				IProjectPropertyListener listener = this.listeners.elementAt(i);
				listener.projectPropertyChanged(IProjectPropertyListener.GROUP_ADDRESS_TYPE_CHANGED);
			}
		}
	}
	
	
	/** Gets the group address type of the Project.
	 * 
	 * @return The group address type of the Project. */
	public int getGroupAddressType()
	{
		return groupAddressType;
	}
	
	
	public ObjectLibraryDependence getProjectDependence()
	{
		return projectObject;
	}
	
	
	public ObjectLibraryDependence getPanelDependence()
	{
		return panelObject;
	}
	
	
	public ObjectLibraryDependence getFunctionScreenDependence()
	{
		return functionScreenObject;
	}
	
	
	public ObjectLibraryDependence getApplicationScreenDependence()
	{
		return applicationScreenObject;
	}
	
	
	public ObjectLibraryDependence getOperationDependence()
	{
		return operationObject;
	}
	
	
	/**
	 * Picks the dependence by runtime type in the order Project, panel, operation, screen,
	 * application. An object that is both an operation and a screen gets the operation dependence,
	 * and any other type gets null.
	 */
	public ObjectLibraryDependence getObjectDependence(IObject activeObject)
	{
		ObjectLibraryDependence objectDep = null;
		if ((activeObject == null) || (activeObject instanceof Project))
		{
			objectDep = this.getProjectDependence();
		}
		else if (activeObject instanceof IPanel)
		{
			objectDep = this.getPanelDependence();
		}
		else if (activeObject instanceof IOperation)
		{
			objectDep = this.getOperationDependence();
		}
		else if (activeObject instanceof IScreen)
		{
			objectDep = this.getFunctionScreenDependence();
		}
		else if (activeObject instanceof IApplication)
		{
			objectDep = this.getApplicationScreenDependence();
		}
		return objectDep;
	}
	
	
	public void setProjectFile(String projectFile)
	{
		this.projectFile = projectFile;
	}
	
	
	public String getProjectFile()
	{
		return projectFile;
	}
	
	
	/**
	 * The project menu status is refreshed on every call, whether the flag becomes true or false.
	 */
	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
		ProjectManager.changeProjectMenuStatus(true);
	}
	
	
	public boolean isDirty()
	{
		return this.dirty;
	}
	
	
	/** Returns the Group Address registered for the given address string
	 * (anything after a space is ignored).
	 * 
	 * @return The GroupAddress or null. */
	public GroupAddress getGroupAddress(String address)
	{
		if ((address != null) && (address.indexOf(' ') >= 0))
		{
			address = address.substring(0, address.indexOf(' '));
		}
		int intAddress = -1;
		int ind1 = address.indexOf('/');
		int ind2 = address.indexOf('/', ind1 + 1);
		if (ind1 != -1)
		{
			if (ind2 != -1)
			{
				intAddress = KnxUtil.toAddress(address);
			}
			else
			{
				intAddress = KnxUtil.toAddress2Digits(address);
			}
		}
		Integer key = new Integer(intAddress);
		return this.groupAddresses.get(key);
	}
	
	
	/**
	 * Converts the address like `getGroupAddress` but does not strip text after a space. The value
	 * is stored without touching the `createdGAs` table that `addGroupAddress` maintains.
	 */
	public void setGroupAddress(String address, GroupAddress ga)
	{
		int intAddress = -1;
		int ind1 = address.indexOf('/');
		int ind2 = address.indexOf('/', ind1 + 1);
		if (ind1 != -1)
		{
			if (ind2 != -1)
			{
				intAddress = KnxUtil.toAddress(address);
			}
			else
			{
				intAddress = KnxUtil.toAddress2Digits(address);
			}
		}
		Integer key = new Integer(intAddress);
		this.groupAddresses.put(key, ga);
	}
	
	
	/** Removes all GA's from the list whose main group is 0-15. */
	public void removeNotInternalGAs()
	{
		Iterator<Integer> iterator = groupAddresses.keySet().iterator();
		Vector<Integer> vecToRemove = new Vector<Integer>();
		while (iterator.hasNext())
		{
			Integer next = iterator.next();
			String string = "";
			// Each key is turned back into text in the current format, so its first segment is the
			// main group that is compared against 15.
			if (groupAddressType == 3)
			{
				string = KnxUtil.toString(next.intValue());
			}
			else
			{
				string = KnxUtil.to2DigitsString(next);
			}
			StringTokenizer tokenizer = new StringTokenizer(string, "/"); //$NON-NLS-1$
			String nextElement = (String) tokenizer.nextElement();
			int first = new Integer(nextElement).intValue();
			if (first <= 15)
			{
				vecToRemove.addElement(next);
			}
		}
		// Keys are gathered first and removed afterwards, because removing from a HashMap while
		// iterating its key set would throw ConcurrentModificationException.
		for (int i = vecToRemove.size() - 1; i >= 0; i--)
		{
			groupAddresses.remove(vecToRemove.elementAt(i));
		}
	}
	
	
	public HashMap<Integer, GroupAddress> getAllGroupAddress()
	{
		return groupAddresses;
		
	}
	
	
	/**
	 * A removed "CP+EIB" address is also dropped from `createdGAs`, which is keyed by its hash
	 * code, so `hasCreatedGroupAddresses` no longer counts it.
	 */
	public void removeGroupAddress(Integer key)
	{
		GroupAddress remove = groupAddresses.remove(key);
		if ((remove != null) && remove.getKind().equals("CP" + "+EIB"))
		{
			Integer hashCode = new Integer(remove.hashCode());
			createdGAs.remove(hashCode);
		}
	}
	
	
	public void removeAllGAs()
	{
		Iterator<Integer> iterator = groupAddresses.keySet().iterator();
		Vector<Integer> vecToRemove = new Vector<Integer>();
		while (iterator.hasNext())
		{
			Integer next = iterator.next();
			vecToRemove.addElement(next);
		}
		for (int i = vecToRemove.size() - 1; i >= 0; i--)
		{
			Integer element = vecToRemove.elementAt(i);
			// The address object is fetched before `removeGroupAddress` deletes it from the map,
			// so that `removeAddress` can still be called on it.
			GroupAddress groupAddress = groupAddresses.get(element);
			removeGroupAddress(element);
			groupAddress.removeAddress();
		}
		// Runs backwards because `removeGAFolder` deletes the folder from `emptyGAs`.
		for (int i = emptyGAs.size() - 1; i >= 0; i--)
		{
			GroupAddressFolder element = emptyGAs.elementAt(i);
			removeGAFolder(element);
		}
	}
	
	
	/**
	 * Stores the address under the given key. A "CP+EIB" address is also recorded in `createdGAs`
	 * under its hash code, where an entry already present for that hash code is kept.
	 */
	public void addGroupAddress(Integer key, GroupAddress ga)
	{
		groupAddresses.put(key, ga);
		if (ga.getKind().equals("CP" + "+EIB"))
		{
			Integer hashCode = new Integer(ga.hashCode());
			if (createdGAs.get(hashCode) == null)
			{
				createdGAs.put(hashCode, ga);
			}
		}
	}
	
	
	public boolean hasCreatedGroupAddresses()
	{
		return createdGAs.size() != 0 ? true : false;
	}
	
	
	/**
	 * Empties the table and replaces it with a new instance, so `hasCreatedGroupAddresses` returns
	 * false until another "CP+EIB" address is added.
	 */
	public void cleanCreatedGroupAddresses()
	{
		createdGAs.clear();
		createdGAs = new Hashtable<Integer, GroupAddress>();
	}
	
	
	public Vector<GroupAddressFolder> getEmptyGAFolders()
	{
		return emptyGAs;
	}
	
	
	/**
	 * Finds the folder's table the same way `addGAFolder` does and removes it from there and from
	 * `emptyGAs`. A middle folder is located only when its main group is set, using the key
	 * "main/address".
	 */
	public void removeGAFolder(GroupAddressFolder folder)
	{
		Integer address = new Integer(folder.getAddress());
		Hashtable<Integer, GroupAddressFolder> mainTable = null;
		Hashtable<String, GroupAddressFolder> middleTable = null;
		String kind = folder.getKind();
		int type = folder.getType();
		// Kind "CP" selects the internal tables, any other kind selects the regular ones; type 0
		// means a main-level folder keyed by its own address, any other type a middle-level
		// folder.
		if (kind.equals("CP"))
		{
			mainTable = type == 0 ? internalMain : null;
			middleTable = type == 0 ? null : internalMiddle;
		}
		else
		{
			mainTable = type == 0 ? main : null;
			middleTable = type == 0 ? null : middle;
		}
		
		if (mainTable != null)
		{
			mainTable.remove(address);
		}
		if (middleTable != null && folder.getMainGroup() != null)
		{
			String key = folder.getMainGroup().getAddress() + "/" + address;
			middleTable.remove(key);
		}
		emptyGAs.removeElement(folder);
	}
	
	
	/**
	 * Every folder filed here is also appended to `emptyGAs`. When a folder with the same key
	 * already exists, it is replaced in the table and removed from `emptyGAs`. Example: a middle
	 * folder with address 4 under main group 1 is keyed "1/4". A middle folder with no main group
	 * ends up in neither the table nor `emptyGAs`.
	 */
	public void addGAFolder(GroupAddressFolder ga)
	{
		Integer address = new Integer(ga.getAddress());
		Hashtable<Integer, GroupAddressFolder> mainTable = null;
		Hashtable<String, GroupAddressFolder> middleTable = null;
		String kind = ga.getKind();
		int type = ga.getType();
		if (kind.equals("CP"))
		{
			mainTable = type == 0 ? internalMain : null;
			middleTable = type == 0 ? null : internalMiddle;
		}
		else
		{
			mainTable = type == 0 ? main : null;
			middleTable = type == 0 ? null : middle;
		}
		
		if (mainTable != null)
		{
			GroupAddressFolder groupAddressFolder = mainTable.get(address);
			mainTable.put(address, ga);
			if (groupAddressFolder != null)
			{
				emptyGAs.removeElement(groupAddressFolder);
			}
			emptyGAs.addElement(ga);
		}
		if (middleTable != null && ga.getMainGroup() != null)
		{
			String key = ga.getMainGroup().getAddress() + "/" + address;
			GroupAddressFolder groupAddressFolder = middleTable.get(key);
			middleTable.put(key, ga);
			if (groupAddressFolder != null)
			{
				emptyGAs.removeElement(groupAddressFolder);
			}
			emptyGAs.addElement(ga);
		}
	}
	
	
	/**
	 * Appends the object to the first group whose leading object, unwrapped, equals its own
	 * unwrapped object; otherwise it opens a new group. Example: with keys 1 and 3 present and no
	 * match, the new group gets index 4; with an empty map it gets 1. `addChildrenCrossReferences`
	 * checks `isCrossReferenceInList` before calling this.
	 */
	public void addCrossReference(IObject crossReference)
	{
		if (!crossReferences.isEmpty())
		{
			final IObject realObject1 = crossReference instanceof IWrapper
					? ((IWrapper) crossReference).getRealObject() : crossReference;
			boolean knownCrossReference = false;
			Integer highestCrRefIndex = -1;
			for (final Integer crRefIndex : crossReferences.keySet())
			{
				highestCrRefIndex = Math.max(highestCrRefIndex, crRefIndex);
				List<IObject> crossRefs = crossReferences.get(crRefIndex);
				if (!crossRefs.isEmpty())
				{
					IObject crossRef = crossRefs.get(0);
					final IObject realObject2 = crossRef instanceof IWrapper
							? ((IWrapper) crossRef).getRealObject()
							: crossRef;
					if (realObject1.equals(realObject2) && !crossRefs.contains(crossReference))
					{
						crossRefs.add(crossReference);
						knownCrossReference = true;
						break;
					}
				}
			}
			if (!knownCrossReference)
			{
				List<IObject> crossRefs = new ArrayList<IObject>();
				crossRefs.add(crossReference);
				crossReferences.put(highestCrRefIndex + 1, crossRefs);
			}
		}
		else
		{
			List<IObject> crossRefs = new ArrayList<IObject>();
			crossRefs.add(crossReference);
			crossReferences.put(new Integer(1), crossRefs);
		}
	}
	
	
	public void removeCrossReference(IObject crossReference)
	{
		removeAllCrossReferencesByType(crossReference);
	}
	
	
	/**
	 * Removes and returns the whole group whose leading object matches, or null if there is none.
	 * The method returns immediately after removing from the map, so the key set iteration does
	 * not continue past the change.
	 */
	public List<IObject> removeAllCrossReferencesByType(IObject type)
	{
		final IObject realObject1 = type instanceof IWrapper ? ((IWrapper) type).getRealObject() : type;
		for (final Integer crRefIndex : crossReferences.keySet())
		{
			List<IObject> crossRefType = crossReferences.get(crRefIndex);
			if (!crossRefType.isEmpty())
			{
				IObject crossRef = crossRefType.get(0);
				final IObject realObject2 = crossRef instanceof IWrapper
						? ((IWrapper) crossRef).getRealObject()
						: crossRef;
				if (realObject1.equals(realObject2))
				{
					crossReferences.remove(crRefIndex);
					return crossRefType;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the live list of the first matching group, so changes to it change the stored group.
	 */
	public List<IObject> getAllCrossReferencesByType(IObject type)
	{
		final IObject realObject1 = type instanceof IWrapper ? ((IWrapper) type).getRealObject() : type;
		for (List<IObject> crossRefType : crossReferences.values())
		{
			if (!crossRefType.isEmpty())
			{
				IObject crossRef = crossRefType.get(0);
				final IObject realObject2 = crossRef instanceof IWrapper
						? ((IWrapper) crossRef).getRealObject()
						: crossRef;
				if (realObject1.equals(realObject2))
				{
					return crossRefType;
				}
			}
		}
		return null;
	}
	
	
	public Integer getCrossReferencesIndexByType(IObject type)
	{
		final IObject realObject1 = type instanceof IWrapper ? ((IWrapper) type).getRealObject() : type;
		for (final Integer crRefIndex : crossReferences.keySet())
		{
			List<IObject> crossRefType = crossReferences.get(crRefIndex);
			if (!crossRefType.isEmpty())
			{
				IObject crossRef = crossRefType.get(0);
				final IObject realObject2 = crossRef instanceof IWrapper
						? ((IWrapper) crossRef).getRealObject()
						: crossRef;
				if (realObject1.equals(realObject2))
				{
					return crRefIndex;
				}
			}
		}
		return null;
	}
	
	
	public Map<Integer, List<IObject>> getCrossReferences()
	{
		return crossReferences;
	}
	
	
	/**
	 * Compares by identity (==), unlike the equals-based group matching, so an equal but distinct
	 * object is reported as not listed.
	 */
	public boolean isCrossReferenceInList(IObject crossReference)
	{
		boolean result = false;
		for (final List<IObject> crossRefType : crossReferences.values())
		{
			if ((crossRefType != null) && !crossRefType.isEmpty())
			{
				for (final IObject crossRef : crossRefType)
				{
					if (crossRef == crossReference)
					{
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Descends the whole child tree but does not enter a parent that is itself a cross reference.
	 * Every cross-reference child found is removed from its group.
	 */
	public void removeChildrenCrossReferences(IObject parent)
	{
		if ((parent != null) && (parent.getChildren() != null) && !parent.isCrossReference())
		{
			for (IObject child : parent.getChildren())
			{
				if (child.isCrossReference())
				{
					_removeCrossReference(child);
				}
				removeChildrenCrossReferences(child);
			}
		}
	}
	
	
	/**
	 * Visits every group, not just the first match. A matching group holding only one object is
	 * dropped entirely; otherwise the object is removed from the list by equals, which may change
	 * the group's leading object.
	 */
	private void _removeCrossReference(IObject type)
	{
		final IObject realObject1 = type instanceof IWrapper ? ((IWrapper) type).getRealObject() : type;
		for (Iterator<Integer> it = crossReferences.keySet().iterator(); it.hasNext();)
		{
			final Integer crRefIndex = it.next();
			List<IObject> crossRefType = crossReferences.get(crRefIndex);
			if (!crossRefType.isEmpty())
			{
				IObject crossRef = crossRefType.get(0);
				final IObject realObject2 = crossRef instanceof IWrapper
						? ((IWrapper) crossRef).getRealObject()
						: crossRef;
				if (realObject1.equals(realObject2))
				{
					if (crossRefType.size() == 1)
					{
						// remove through the iterator to keep iterating safely
						it.remove();
					}
					else
					{
						crossRefType.remove(type);
					}
				}
			}
		}
	}
	
	
	/**
	 * Unlike the removal walk, this also descends into children that are cross references. Objects
	 * already present by identity are skipped.
	 */
	public void addChildrenCrossReferences(IObject parent)
	{
		if ((parent != null) && (parent.getChildren() != null))
		{
			for (IObject child : parent.getChildren())
			{
				if (child.isCrossReference() && !isCrossReferenceInList(child))
				{
					addCrossReference(child);
				}
				addChildrenCrossReferences(child);
			}
		}
	}
	
	
	@Override public IObject create(IGenericContainer parent) throws IPPObjectOperationException { return this; }
	
	
	@Override public IObject createTemplate() { return null; }
	
	
	/**
	 * Returns the live `allPanels` vector, so callers see and can change the project's flat panel
	 * list.
	 */
	@Override public Vector<IObject> getChildren() { return allPanels; }
	
	
	@Override public String getID() { return "Project"; }
	
	
	@Override public int getInstanceID(IPanel panel) { return 0; }
	
	
	@Override public PropertyDescriptorGroup getPropertyDescriptors() { return null; }
	
	
	@Override public String getSavePath() { return null; }
	
	
	@Override public String getSubType() { return "Project"; }
	
	
	@Override public IObject.Type getType() { return IObject.Type.CUSTOM; }
	
	
	@Override public boolean isCrossReference() { return false; }
	
	
	@Override public boolean isTemplate() { return false; }
	
	
	@Override public Status isValid() { return null; }
	
	
	@Override public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps) throws IllegalArgumentException, IOException { return null; }
	
	
	@Override public IObject loadFromClipboard(File file) throws IllegalArgumentException { return null; }
	
	
	@Override public IObject loadFromTemplate(File file) throws IllegalArgumentException { return null; }
	
	
	@Override public void prepareForPreview(IPanel panel) {}
	
	
	@Override public void save(IPanel panel, ZipOutputStream out) throws IOException { }
	
	
	@Override public void saveAsTemplate(File file) { }
	
	
	@Override public void saveAsTemplate(File file, boolean editTemplate) { }
	
	
	@Override public void saveInClipboard(ZipOutputStream out) { }
	
	
	@Override public void setCrossReference(boolean b) { }
	
	
	@Override public void setName(String name) 
	{ 
		this.name = name;
		this.fireIObjectEvent(new IObjectEvent(this, this, IObjectEvent.Type.IOBJECT_NAME_CHANGE, 0));
	}
	
	
	/**
	 * The event index `allPanels.size()-1` is the position just taken by the appended element.
	 */
	@Override public void add(IObject element) throws IPPObjectOperationException
	{
		allPanels.add(element);
		element.setParent(this);
		this.fireIObjectEvent(new IObjectEvent(this, element, IObjectEvent.Type.IOBJECT_ADD, allPanels.size()-1));
	}
	

	/**
	 * Inserts relative to `point`. Example: `point` at index 2 with offset 1 inserts at 3, just
	 * after it. If `point` is not in the list, the base index is -1.
	 */
	@Override public void add(IObject element, IObject point, int offset) throws IPPObjectOperationException 
	{
		int i = allPanels.indexOf(point);
		add(element, i + offset);
	}
		
	
	@Override public void add(IObject element, int offset) throws IPPObjectOperationException 
	{
		allPanels.add(offset, element);
		element.setParent(this);
		this.fireIObjectEvent(new IObjectEvent(this, element, IObjectEvent.Type.IOBJECT_ADD, offset));
	}
	
	
	@Override public Vector<IObject> getCurrentPageChildren() 
	{
		return allPanels;
	}
	
	
	/**
	 * Works only on `allPanels`; the level table and the cross-reference groups are left as they
	 * are.
	 */
	@Override public IObject remove(int  index, boolean resetConfig) 
	{
		IObject result = allPanels.remove(index);
		this.fireIObjectEvent(new IObjectEvent(this, result, IObjectEvent.Type.IOBJECT_REMOVE, index));
		result.setParent(null);
		return result;
	}
	
	/**
	 * The element must be a panel carrying the "level" property set by `addPanel`, because that
	 * property selects the level vector for `removePanel`.
	 */
	@Override public boolean remove(IObject element, boolean resetConfig) 
	{ 
		boolean result = removePanel((IPanel) element, (String) element.getIppProperty("level"));
		element.setParent(null);
		return result;
	}

	
	public boolean remove0(IObject element) {
		// The index is captured before removal so the remove event can report the old position;
		// the event fires only when the element was present, but the parent is cleared in either
		// case.
		int index = allPanels.indexOf(element);
		boolean result = allPanels.remove(element);
		if(result) this.fireIObjectEvent(new IObjectEvent(this, element, IObjectEvent.Type.IOBJECT_REMOVE, index));
		element.setParent(null);
		return result;
	}
	
	
	/** Sets the history data. */
	public void setHistoryData(HistoryData historyData)
	{
		// A null argument installs a fresh `HistoryData`, so `getHistoryData` is non-null after
		// any call to this method.
		if (historyData != null)
		{
			this.history = historyData;
		}
		else
		{
			this.history = new HistoryData();
		}
	}
	
	
	/** Gets the history data */
	public HistoryData getHistoryData()
	{
		return this.history;
	}
	
	
	/** Adds the listener so that the listener can be informed about a
	 * property-changes. */
	public void addProjectPropertyListener(IProjectPropertyListener listener)
	{
		this.listeners.addElement(listener);
	}
	
	
	/** Removes the listener. */
	public void removeProjectPropertyListener(IProjectPropertyListener listener)
	{
		this.listeners.removeElement(listener);
	}
	
	
	/** Gets the creation date of the project as string. */
	public String getCreationDateAsString()
	{
		return HistoryData.getDateFromLong(this.creatonDate);
	}
	
	
	/** Gets the creation date of the project as long. */
	public long getCreationDateAsLong()
	{
		return this.creatonDate;
	}
	
	
	/** Sets the time of the project creation. */
	public void setCreationDate(long time)
	{
		this.creatonDate = time;
	}
	
	
	/** Gets the last modification date of the project as string. */
	public String getLastModificationDate()
	{
		// Reads the file's modification time on each call. Any exception is logged and "" is
		// returned.
		String date = "";
		try
		{
			if (this.projectFile != null)
			{
				long time = new File(this.projectFile).lastModified();
				date = HistoryData.getDateFromLong(time);
			}
		}
		catch (Exception e)
		{
			Activator.log(IStatus.ERROR, getClass().getName() + " getLastModificationDate(): " + this.projectFile, e); //$NON-NLS-1$
		}
		return date;
	}
	
	
	/** Gets the number of devices in project. */
	public int getDevicesNumber()
	{
		// Counts the panels over every level key in `panels`; levels without a panel vector add
		// nothing.
		int number = 0;
		Enumeration<String> e = this.panels.keys();
		while (e.hasMoreElements())
		{
			number += this.panels.get(e.nextElement()).size();
		}
		return number;
	}
	
	
	/** sets the date of consistency check. */
	public void setLastConsistencyCheck(long date)
	{
		this.lastConsistencyCheckDate = date;
	}
	
	
	/** gets the date of consistency check in long form. */
	public long getLastConsistencyCheckAsLong()
	{
		return this.lastConsistencyCheckDate;
	}
	
	
	/** gets the date of consistency check in String form. */
	public String getLastConsistencyCheckAsString()
	{
		String date = "";
		try
		{
			// A stored value of 0 means no consistency check has been recorded, and yields "".
			if (this.lastConsistencyCheckDate != 0)
			{
				date = HistoryData.getDateFromLong(this.lastConsistencyCheckDate);
			}
		}
		catch (Throwable e)
		{
			Activator.log(IStatus.ERROR, getClass().getName() + " getLastConsistencyCheckAsString(): " //$NON-NLS-1$
					+ this.projectFile, e);
		}
		return date;
	}
	
	
	/**
	 * Defaults to "translation.txt" in the workspace root's raw location; the initializer runs for
	 * every new project, so it needs the Eclipse workspace to be available.
	 */
	private String eltFile = ResourcesPlugin.getWorkspace().getRoot().getRawLocation().addTrailingSeparator()
			.append("translation.txt").toOSString(); //$NON-NLS-1$
	
	
	public String getExportLanguageTranslationsFile()
	{
		return eltFile;
	}
	
	
	public void setExportLanguageTranslationsFile(String file)
	{
		eltFile = file;
	}
	
	
	@Override
	public IStatus canAdd(IObject element, IObject source, OperationType op)
	{
		return Status.OK_STATUS;
	}
	
	
	@Override
	public void resetConfiguration() { }
	
	
	
	public void setProjectNote(String note)
	{
		this.note = note;
	}
	
	
	public String getProjectNote()
	{
		return this.note;
	}
	
	
	/**
	 * Splits on "_" into language, country and variant. Example: "de_CH" becomes Locale("de",
	 * "CH"). More than three parts leave the locale null, which is then handled as the default
	 * language.
	 */
	public void setDefaultCPLanguage(String localeString)
	{
		String[] params = localeString.split("_");
		Locale loc = null;
		switch (params.length)
		{
			case 1: loc = new Locale(params[0]); break;
			case 2: loc = new Locale(params[0], params[1]); break;
			case 3: loc = new Locale(params[0], params[1], params[2]); break;
		}
		setDefaultCPLanguage(loc);
	}
	
	
	public void setDefaultCPLanguage(Locale locale)
	{
		Locale oldLang = engLanguage;
		// A locale equal to the default of `Messages` is stored as null, so `getDefaultCPLanguage`
		// follows the default and the ipp property is cleared. Passing the default when nothing
		// was stored leaves both values null and does not mark the project dirty.
		engLanguage = Messages.getLocale().equals(locale) ? null : locale;
		setIppProperty(ENG_LANG_PROP,engLanguage==null?null:engLanguage.toString());
		// Sets the dirty field directly, so unlike setDirty the project menu status is not
		// refreshed here.
		if (oldLang != engLanguage || (oldLang != null && !oldLang.equals(engLanguage)))
		{
			dirty = true;
		}
		// Each panel then recomputes its languages, and each listener is told
		// `PROJECT_LANGUAGE_CHANGED`, even when the stored locale did not change.
		updateAvailableLanguages(locale);
		if (listeners != null)
		{
			for (int i = 0; i < this.listeners.size(); i++)
			{
				IProjectPropertyListener listener = this.listeners.elementAt(i);
				listener.projectPropertyChanged(IProjectPropertyListener.PROJECT_LANGUAGE_CHANGED);
			}
		}
	}
	
	
	/**
	 * Walks each level in `levels` and calls `setAvailableLanguages` on every panel filed under
	 * it.
	 */
	private void updateAvailableLanguages(Locale locale)
	{
		Vector<IPanel> nextPanels = new Vector<IPanel>();
		Vector<String> v = getLevels();
		if (v != null)
		{
			for (Iterator<String> iter = v.iterator(); iter.hasNext();)
			{
				String level = iter.next();
				Vector<IPanel> panels = getPanels(level);
				if (panels != null)
				{
					for (Iterator<IPanel> iter2 = panels.iterator(); iter2.hasNext();)
					{
						IPanel nextPanel = iter2.next();
						nextPanel.setAvailableLanguages();
					}
				}
			}
		}
	}
	
	
	public Locale getDefaultCPLanguage()
	{
		return engLanguage == null ? Messages.getLocale() : engLanguage;
	}
	
	
	/**
	 * An unsaved project is writable. Otherwise the result follows `File.canWrite`, which is also
	 * false for a path that does not exist.
	 */
	public boolean isReadOnly()
	{
		if(projectFile == null)
		{
			return false;
		}
		
		File file = new File(projectFile);
		return !file.canWrite();
	}



	/**
	 * The heading with the project name is always produced. The detail table is added only when
	 * the `PROJECT_INFO` bit is set in `infoToPrint`, and what gets added is the table returned by
	 * the customer data after it appends its own rows.
	 */
	@Override public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint)
	{
		List<IPrintData> printableTables = new ArrayList<IPrintData>();
		
		printableTables.add(new PrintHeadingData(PrintHeadingData.HeadingType.HEADING_1, 
				Messages.getString("project.details.project").toUpperCase() + ": " + getName()));
		// PROJECT_INFO selects the project detail table. customerData must be set when this bit is
		// given.
		if((infoToPrint & IppPrintDetailsDialog.PROJECT_INFO) > 0)
		{
			PrintTableData table = new PrintTableData(Messages.getString("menu.PrintAll.project"), 
					new String[]{ Messages.getString("printAll.name"), Messages.getString("printAll.value") });
			table.setColWidths((new byte[]{50, 50}));
			
			table.addRow(Messages.getString("project.details.projectname"), name);
			table.addRow(Messages.getString("project.details.notes"), note);
			table.addRow(Messages.getString("project.create.engineer"), engineerName);
			printableTables.add(customerData.getPrintInfo(table));
			
			if (panels != null)
			{
				levels = getActiveProject().getLevels();
			}	
		}
		
		return printableTables;
	}
	
	
	/**
	 * True as soon as either a group address or a filed folder exists.
	 */
	public boolean hasGAsFolders()
	{
		if (groupAddresses.size() == 0  && emptyGAs.size() == 0)
		{
			return false;
		}
		return true;
	}



	/**
	 * A second call with the same IP replaces the stored username.
	 */
	public void addPhilipsBridge(String bridgeIP, String username)
	{
		philipsBridges.put(bridgeIP, username);
	}
	
	
	public String getPhilipsBridge(String bridgeIP)
	{
		return (String)philipsBridges.get(bridgeIP);
	}
	
	
	public Properties getPhilipsBridges()
	{
		return philipsBridges;
	}
}
