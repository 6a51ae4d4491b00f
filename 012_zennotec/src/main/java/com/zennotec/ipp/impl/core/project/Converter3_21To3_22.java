package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.properties.db.DBAccessFactory;
import com.zennotec.ipp.core.properties.db.IDBAccess;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * 3.21 to 3.22 converter. Stores button texts state1 and state2 in the
 * UTF8Properties in the project's DB.
 */
public class Converter3_21To3_22 extends AbstractConverter2
{
	/**
	 * Version constants
	 */
	private static final int MINOR_VERSION = 22;
	
	/**
	 * CP-PB1 and CP-PB2 directory
	 */
	private static final String CP_PB1_DIR = "configuration/multiples/CP-PB1";
	private static final String CP_PB2_DIR = "configuration/multiples/CP-PB2";
	
	/**
	 * Constants
	 */
	private static final String TEXT1 = "BUTTON_TEXT_STATE1";
	private static final String TEXT2 = "BUTTON_TEXT_STATE2";

	/**
	 * Project language property 
	 */
	private String projectLanProp = null;
	
	/**
	 * Constructor
	 */
	public Converter3_21To3_22()
	{
		super();
	}

	/**
	 * Gets the minor version.
	 * 
	 * @return the minor version
	 */
	protected int getMinorVersion()
	{
		return MINOR_VERSION;
	}
	
	/**
	 * Parses the project data.
	 * 
	 * @param files
	 *            the files
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void parseProjectData(File[] files) throws IOException 
	{
		Properties props = new Properties();
		// Read before the super call. If the file is missing or unreadable, the locale stays null
		// and only DB entries with a null locale are then merged.
		try (FileInputStream in = new FileInputStream(new File(TMP_DIR, "project_ipp.properties")))
		{
			props.load(in);
			projectLanProp = props.getProperty("engineer.selected.language");
		} catch (FileNotFoundException notFound)
		{
			// No project properties, the language stays unset
		} catch (IOException ioEx)
		{
			// Unreadable project properties, the language stays unset
		}
		
		// Call super
		super.parseProjectData(files);
	}

	/**
	 * Processes the panel.
	 * 
	 * @param panel
	 *            the panel
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void processPanel(File panel) throws IOException
	{
		List<UTF8Properties> utf8Props = new LinkedList<UTF8Properties>();
		
		String filename = panel.getName();
		// A panel directory named "12.zip.uncmp" gives panel id 12, and one without the suffix
		// gives -1. A non-numeric prefix throws NumberFormatException.
		int index = filename.indexOf(".zip.uncmp");
		int panelId = index > 0 ? Integer.valueOf(filename.substring(0, index)).intValue() : -1;
		
		processDir(panel, CP_PB1_DIR, utf8Props, panelId);
		processDir(panel, CP_PB2_DIR, utf8Props, panelId);
		
		// The DB is opened only when some button text was moved.
		if (utf8Props.size() > 0)
		{
			addToDB(utf8Props);
		}
	}

	/**
	 * Processes CP-PB1 or CP-PB2 directory.
	 * 
	 * @param panel the panel dir
	 * @param dirName the name of the directory
	 * @param utf8Props the list of utf8 props
	 * @param panelId the panel id
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void processDir(File panel, String dirName, List<UTF8Properties> utf8Props, int panelId) throws IOException
	{
		File pb1Dir = new File(panel, dirName);
		if (pb1Dir.exists())
		{
			File[] configFiles = pb1Dir.listFiles();
			for (int i = 0; i < configFiles.length; i++)
			{
				ConfigNode node = ConverterUtil.loadConfigNode(configFiles[i]);
				Hashtable<String, String> localizedProps = new Hashtable<String, String>();
				boolean toStore = processNode(node, localizedProps);
				if (toStore)
				{					
					// Get CFG ID and IPP UID
					String filename = configFiles[i].getName();
					// A file named "7.xml" gives id 7, otherwise the id is -1.
					int index = filename.indexOf(".xml");
					int id = index > 0 ? Integer.valueOf(filename.substring(0, index)).intValue() : -1;
					// IPP_UID must be present as an Integer in every config that holds a button
					// text.
					int ippUID = ((Integer)node.getProperty("IPP_UID")).intValue();
					
					utf8Props.add(createUTF8Properties(node.getName(), id, ippUID, panelId, localizedProps));
					// The texts are removed from the XML here, and from now on they exist only in
					// the collected UTF8Properties.
					ConverterUtil.storeConfigNode(node, configFiles[i]);
				}
			}
		}
	}

	/**
	 * Processes a configuration node.
	 * 
	 * @param node the node to process
	 * @param localizedProps receives the removed button texts
	 * @return did it change
	 */
	private boolean processNode(ConfigNode node, Hashtable<String, String> localizedProps)
	{
		boolean toStore = false;
		
		// Each text is moved out of the node into localizedProps; a non-String value makes the
		// cast fail.
		Object text1 = node.getProperty(TEXT1);
		if (text1 != null)
		{
			String value = (String) text1;
			localizedProps.put(TEXT1, value);
			node.remove(TEXT1);
			toStore = true;
		}
		
		Object text2 = node.getProperty(TEXT2);
		if (text2 != null)
		{
			String value = (String) text2;
			localizedProps.put(TEXT2, value);
			node.remove(TEXT2);
			toStore = true;
		}

		return toStore;
	}
	
	/**
	 * Creates a UTF8Properties configuration.
	 * @param cfgName the unique name of the property
	 * @param id the id
	 * @param ippUID the ippUID
	 * @param panelId the panel id
	 * @param localizedChanges the localized changes
	 * @return the UTF8Properties
	 */
	private UTF8Properties createUTF8Properties(String cfgName, int id, int ippUID, int panelId, Hashtable<String,String> localizedChanges)
	{
		UTF8Properties properties = new UTF8Properties();
		properties.cfgName = cfgName;
		properties.objectId = id;
		properties.objectUid = ippUID;
		properties.panelId = panelId;
		// Every entry from this run gets the same project locale.
		properties.locale = projectLanProp;
		for (String key : localizedChanges.keySet())
		{
			String value = localizedChanges.get(key);
			properties.setProperty(key, value);
		}
		
		return properties;
	}
	
	/**
	 * Add properties to the DB.
	 * @param allProperties all properties
	 */
	private void addToDB(List<UTF8Properties> allProperties)
	{
		IDBAccess dao = DBAccessFactory.getDao(new File(TMP_DIR, "properties.db").getAbsolutePath());
		ObjectContainer db = dao.getDB();
		
		for (UTF8Properties newProps : allProperties)
		{
			// Entries are matched on objectUid only; cfgName, objectId and panelId are not
			// compared.
			Query q = db.query();
			q.constrain(UTF8Properties.class);
			q.descend("objectUid").constrain(newProps.objectUid);
			ObjectSet<UTF8Properties> res = q.execute();
			boolean merged = false;
			for (UTF8Properties oldProps : res)
			{
				// We found a property with the same UID
				// does it have the same locale?
				if ((oldProps.locale == null && newProps.locale == null)
						|| (oldProps.locale != null && oldProps.locale.equals(newProps.locale)))
				{
					// A property has the same ID and locale
					// Merge new and existing props
					Iterator iter = newProps.keySet().iterator();
					while (iter.hasNext())
					{
						String key = (String)iter.next();
						oldProps.setProperty(key, newProps.getProperty(key));
					}
					
					// Store old - updated props
					dao.store(oldProps);
					// Committed per merged entry, so entries merged before a failure stay stored.
					dao.commit();
					merged = true;
				}
			}
			if (!merged)
			{
				dao.store(newProps);
				dao.commit();
			}
		}
		
		dao.close();
	}
}
