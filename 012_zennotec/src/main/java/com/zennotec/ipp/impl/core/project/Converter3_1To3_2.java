/*
 * Renumbers the ten data points of a panel's CP-LOG configuration for the 3.2 layout. processPanel
 * loads the config, processDPProps moves both the DPn child nodes and the matching "$DPn_..."
 * properties to new indices, and the file is written back only when something changed.
 * getNewDPIndex supplies the mapping used for the properties, and the child renames hard-code the
 * same mapping. Properties are first removed, then children renamed, then properties re-added, so
 * no moved value is overwritten by an old one.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 3.1 to 3.2 converter. Performs changes for the CP-LOG application.
 * 
 * 
 */
public class Converter3_1To3_2 extends AbstractConverter2
{
	/**
	 * Version constants
	 */
	private static final int MINOR_VERSION = 2;
	
	/**
	 * CP-LOG file
	 */
	private static final String CP_LOG_FILE = "configuration/singletons/CP-LOG/config.xml";
	
	/**
	 * Properties and values
	 */
	private static final String DP = "$DP";
	private static final String DATATYPE = "_DATATYPE";
	private static final String DEC_PLACES = "_DEC_PLACES";
	private static final String VALUE_MIN = "_VALUE_MIN";
	private static final String VALUE_MAX = "_VALUE_MAX";
	private static final String DISPLAY_MIN = "_DISPLAY_MIN";
	private static final String DISPLAY_MAX = "_DISPLAY_MAX";	
	
	/**
	 * Constructor
	 */
	public Converter3_1To3_2()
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
	 * Processes the panel.
	 * 
	 * @param panel
	 *            the panel
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void processPanel(File panel) throws IOException
	{
		// The path is relative to the panel directory; a panel without this file is left
		// untouched.
		File dataLoggerFile = new File(panel, CP_LOG_FILE);
		if (dataLoggerFile.exists())
		{
			ConfigNode node = ConverterUtil.loadConfigNode(dataLoggerFile);
			boolean toStore = processDPProps(node);
			if (toStore)
			{
				ConverterUtil.storeConfigNode(node, dataLoggerFile);
			}
		}
	}
		
	/**
	 * Processes data point properties.
	 * 
	 * @param node
	 *            the node
	 * @return if changed
	 */
	private boolean processDPProps(ConfigNode node)
	{
		boolean toStore = false;
		// With no DATA_POINTS child nothing is moved, not even the $DP properties, and false is
		// returned.
		ConfigNode dpNode = node.getChild("DATA_POINTS");
		if (dpNode != null)
		{
			// All ten children are fetched before any rename, since renaming DP0 to DP2 first
			// would let the DP2 lookup find the already renamed node.
			ConfigNode dp0Node = dpNode.getChild("DP0");
			ConfigNode dp1Node = dpNode.getChild("DP1");
			ConfigNode dp2Node = dpNode.getChild("DP2");
			ConfigNode dp3Node = dpNode.getChild("DP3");
			ConfigNode dp4Node = dpNode.getChild("DP4");
			ConfigNode dp5Node = dpNode.getChild("DP5");
			ConfigNode dp6Node = dpNode.getChild("DP6");
			ConfigNode dp7Node = dpNode.getChild("DP7");
			ConfigNode dp8Node = dpNode.getChild("DP8");
			ConfigNode dp9Node = dpNode.getChild("DP9");
			Hashtable props = node.getProperties();
			// Moved values collect in this separate table rather than going straight back into
			// props, because old and new keys overlap: old DP0 moves to $DP2_..., and the later
			// pass for i = 2 would otherwise remove that moved value.
			Hashtable newProps = new Hashtable(8, 1);
			// This loop removes the data point properties and keeps them
			// under their new indices.
			for (int i = 0; i < 10; i++)
			{
				// Keys are built as "$DP" + index + suffix, e.g. i = 3 removes "$DP3_DATATYPE" and
				// re-adds it as "$DP14_DATATYPE".
				Object datatype = props.remove(DP + i + DATATYPE);
				Object decPlaces = props.remove(DP + i + DEC_PLACES);
				Object valueMin = props.remove(DP + i + VALUE_MIN);
				Object valueMax = props.remove(DP + i + VALUE_MAX);
				Object displayMin = props.remove(DP + i + DISPLAY_MIN);
				Object displayMax = props.remove(DP + i + DISPLAY_MAX);
				if (datatype != null)
				{
					newProps.put(DP + getNewDPIndex(i) + DATATYPE, datatype);
				}
				if (decPlaces != null)
				{
					newProps.put(DP + getNewDPIndex(i) + DEC_PLACES, decPlaces);
				}
				if (valueMin != null)
				{
					newProps.put(DP + getNewDPIndex(i) + VALUE_MIN, valueMin);
				}
				if (valueMax != null)
				{
					newProps.put(DP + getNewDPIndex(i) + VALUE_MAX, valueMax);
				}
				if (displayMin != null)
				{
					newProps.put(DP + getNewDPIndex(i) + DISPLAY_MIN,
							displayMin);
				}
				if (displayMax != null)
				{
					newProps.put(DP + getNewDPIndex(i) + DISPLAY_MAX,
							displayMax);
				}
			}
			
			if (dp0Node != null)
			{
				dp0Node.setName("DP2");
				toStore = true;
			}
			if (dp1Node != null)
			{
				dp1Node.setName("DP6");
				toStore = true;
			}
			if (dp2Node != null)
			{
				dp2Node.setName("DP10");
				toStore = true;
			}
			if (dp3Node != null)
			{
				dp3Node.setName("DP14");
				toStore = true;
			}
			if (dp4Node != null)
			{
				dp4Node.setName("DP18");
				toStore = true;
			}
			if (dp5Node != null)
			{
				dp5Node.setName("DP22");
				toStore = true;
			}
			if (dp6Node != null)
			{
				dp6Node.setName("DP26");
				toStore = true;
			}
			if (dp7Node != null)
			{
				dp7Node.setName("DP30");
				toStore = true;
			}
			if (dp8Node != null)
			{
				dp8Node.setName("DP0");
				toStore = true;
			}
			if (dp9Node != null)
			{
				dp9Node.setName("DP1");
				toStore = true;
			}

			// Add the new properties back now that the children have been
			// renamed
			Enumeration<String> newDPKeys = newProps.keys();
			// This write-back also marks the node changed, so a config with $DP properties but no
			// DPn children is still stored.
			while (newDPKeys.hasMoreElements())
			{
				String next = newDPKeys.nextElement();
				node.setProperty(next, newProps.get(next));
				toStore = true;
			}
		}
		return toStore;
	}
	
	/**
	 * Gets new data point index.
	 * 
	 * @param oldDPIndex
	 *            the old dp index
	 * @return new index
	 */
	private int getNewDPIndex(int oldDPIndex)
	{
		// Indices 0 to 7 map to 2 + 4 * i (7 gives 30), while 8 and 9 map to 0 and 1; any other
		// index falls through to 0, though processDPProps only passes 0 to 9.
		int res = 0;

		switch (oldDPIndex)
		{
			case 0 :
				res = 2;
				break;
			case 1 :
				res = 6;
				break;
			case 2 :
				res = 10;
				break;
			case 3 :
				res = 14;
				break;
			case 4 :
				res = 18;
				break;
			case 5 :
				res = 22;
				break;
			case 6 :
				res = 26;
				break;
			case 7 :
				res = 30;
				break;
			case 8 :
				res = 0;
				break;
			case 9 :
				res = 1;
				break;
		}

		return res;
	}
}
