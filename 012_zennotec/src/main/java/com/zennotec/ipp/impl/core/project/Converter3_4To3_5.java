package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;

/**
 * 3.4 to 3.5 converter. Performs change for system preferences: MSM_OFFSET changed 
 * from <code>int</code> type to <code>byte</code>.
 * 
 * 
 */
public class Converter3_4To3_5 extends AbstractConverter2
{
	/**
	 * Version constants
	 */
	private static final int MINOR_VERSION = 5;

	/**
	 * Properties and values
	 */
	private static final String MSM_OFFSET = "MSM_OFFSET";

	/**
	 * CP-SYS-PREFS file
	 */
	private static final String CP_SYS_PREFS_FILE = "configuration/always_present/applications/CP-SYS-PREFS/config.xml";

	/**
	 * Constructor
	 */
	public Converter3_4To3_5()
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
		File sysFile = new File(panel, CP_SYS_PREFS_FILE);
		if (sysFile.exists())
		{
			ConfigNode node = ConverterUtil.loadConfigNode(sysFile);
			boolean toStore = processOffsetProp(node);
			if (toStore)
			{
				ConverterUtil.storeConfigNode(node, sysFile);
			}
		}
	}

	/**
	 * Processes the MSM offsets.
	 * 
	 * @param node
	 *            the node
	 * @return if changed
	 */
	private boolean processOffsetProp(ConfigNode node)
	{
		boolean toStore = false;

		Object offset = node.getProperty(MSM_OFFSET);
		// Only Integer values are converted; a Byte value is left alone, so a converted file is
		// not rewritten.
		if (offset != null && offset instanceof Integer)
		{
			toStore = true;
			// byteValue keeps the low 8 bits, so 100 stays 100, 200 becomes -56 and 300 becomes
			// 44.
			node.setProperty(MSM_OFFSET, new Byte(((Integer) offset)
					.byteValue()));
		}

		return toStore;
	}
}
