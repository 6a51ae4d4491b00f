package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;

/**
 * 3.23 to 3.24 converter. Performs changes for User Preferences application.
 * 
 * 
 */
public class Converter3_23To3_24 extends AbstractConverter2
{
	/**
	 * Version constants
	 */
	private static final int MINOR_VERSION = 24;
	
	/**
	 * User preferences file
	 */
	private static final String USER_PREFERENCES_FILE = "configuration/always_present/applications/CP-SYS-PREFS/config.xml";
	
	/**
	 * Constants
	 */
	private static final String DATA_POINTS = "DATA_POINTS";
	private static final String DP4 = "DP4";

	/**
	 * Constructor
	 */
	public Converter3_23To3_24()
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
		// Process CP-SYS-PREFS
		File configFile = new File(panel, USER_PREFERENCES_FILE);
		ConfigNode node = ConverterUtil.loadConfigNode(configFile);
		boolean toStore = processApp(node);
		if (toStore)
		{
			ConverterUtil.storeConfigNode(node, configFile);
		}
	}
		
	/**
	 * Processes data point properties.
	 * 
	 * @param node
	 *            the node
	 * @return if changed
	 */
	private boolean processApp(ConfigNode node)
	{
		boolean toStore = false;
		
		// Get DATA_POINTS and remove DP4
		ConfigNode dataPoints = node.getChild(DATA_POINTS);
		// Configs without DATA_POINTS are left unchanged.
		if (dataPoints != null)
		{
			// Only DP4 is removed; other data points keep their names and are not renumbered. Once
			// DP4 is gone this is a no-op, so a converted file is not rewritten.
			ConfigNode dp4 = dataPoints.getChild(DP4);
			if (dp4 != null)
			{
				dataPoints.remove(dp4);
				toStore = true;
			}
		}
		
		return toStore;
	}
}
