package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;

/**
 * 3.20 to 3.21 converter. Performs changes for CP-PB2 configurations.
 * 
 * 
 */
public class Converter3_20To3_21 extends AbstractConverter2
{
	/**
	 * Version constants
	 */
	private static final int MINOR_VERSION = 21;
	
	/**
	 * Properties and values
	 */
	private static final String DATATYPE = "DATATYPE";
	
	/**
	 * CP-PB2 directory
	 */
	private static final String CP_PB2_DIR = "configuration/multiples/CP-PB2";

	/**
	 * Constructor
	 */
	public Converter3_20To3_21()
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
		File pb2Dir = new File(panel, CP_PB2_DIR);
		if (pb2Dir.exists())
		{
			// Every file in the CP-PB2 directory is loaded as a configuration.
			File[] configFiles = pb2Dir.listFiles();
			for (int i = 0; i < configFiles.length; i++)
			{
				ConfigNode node = ConverterUtil.loadConfigNode(configFiles[i]);
				boolean toStore = processProperties(node);
				if (toStore)
				{
					ConverterUtil.storeConfigNode(node, configFiles[i]);
				}
			}
		}
	}

	/**
	 * Processes properties in CP-PB2
	 * 
	 * @param node
	 *            the node
	 * @return if changed
	 */
	private boolean processProperties(ConfigNode node)
	{
		boolean toStore = false;

		// DATATYPE must be held as a Byte; any other type makes the cast fail.
		Object dataType = node.getProperty(DATATYPE);
		if (dataType != null)
		{
			byte value = ((Byte) dataType).byteValue();
			// Values 0 and 1 are kept. Values of 2 and above move up by one, e.g. 2 becomes 3, so
			// no converted value is 2.
			if (value > 1)
			{
				node.setProperty(DATATYPE, Byte.valueOf((byte) (value + 1)));
				toStore = true;
			}
		}
		return toStore;
	}

}
