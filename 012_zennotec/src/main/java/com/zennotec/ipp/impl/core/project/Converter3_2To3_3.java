package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 3.2 to 3.3 converter. Performs changes for CP-VALTXT configurations.
 * 
 * 
 */
public class Converter3_2To3_3 extends AbstractConverter2
{
	/**
	 * Version constants
	 */
	private static final int MINOR_VERSION = 3;

	/**
	 * CP-VALTXT directory
	 */
	private static final String CP_VALTXT_DIR = "configuration/multiples/CP-VALTXT";

	/**
	 * Constructor
	 */
	public Converter3_2To3_3()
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
		File valtxtDir = new File(panel, CP_VALTXT_DIR);
		if (valtxtDir.exists())
		{
			File[] configFiles = valtxtDir.listFiles();
			for (int i = 0; i < configFiles.length; i++)
			{
				ConfigNode node = ConverterUtil.loadConfigNode(configFiles[i]);
				boolean toStore = processControlFrame(node);
				if (toStore)
				{
					ConverterUtil.storeConfigNode(node, configFiles[i]);
				}
			}
		}
	}

	/**
	 * Processes ControlFrame configuration.
	 * 
	 * @param node
	 *            the node
	 * @return if changed
	 */
	private boolean processControlFrame(ConfigNode node)
	{
		boolean changed = false;

		Byte type = (Byte) node.getProperty("DISPLAY_TYPE");
		// A missing DISPLAY_TYPE counts as type 1, and other types are left untouched.
		if (type == null || type.byteValue() == 1)
		{
			// Plain remove all area artifacts and leave just area1
			node.remove("DSP_AREAS");
			// Plain configs must have a PLAIN child, otherwise getProperties throws.
			ConfigNode plain = node.getChild("PLAIN");
			Hashtable<String, Object> properties = plain.getProperties();
			if (properties != null)
			{
				Enumeration<String> propertyNames = properties.keys();
				while (propertyNames.hasMoreElements())
				{
					String key = propertyNames.nextElement();
					// Matched by substring, so any key that names AREA2, AREA3, $DP1 or $DP2 is
					// dropped.
					if (key.contains("AREA2") || key.contains("AREA3")
							|| key.contains("$DP1") || key.contains("$DP2"))
					{
						plain.remove(key);
						changed = true;
					}
				}
			}
			// Modify 'plain' properties
			Byte value = (Byte) plain.getProperty("DATATYPE_AREA1");
			if (value == null)
			{
				// default when not set
				value = Byte.valueOf((byte) 2);
			}
			// Stored one higher, e.g. the default 2 becomes 3. Since this always runs, every plain
			// config is rewritten.
			plain.setProperty("DATATYPE_AREA1", Byte.valueOf((byte) (value.byteValue() + 1)));
			changed = true;

			// Remove all ControlFrame DPs except DP0
			ConfigNode dps = node.getChild("DATA_POINTS");
			if (dps != null)
			{
				int index = dps.getChildPosition("DP1");
				if (index != -1)
				{
					dps.remove(index);
					changed = true;
				}
				// Looked up again after DP1 is removed, since that removal may shift DP2's
				// position.
				index = dps.getChildPosition("DP2");
				if (index != -1)
				{
					dps.remove(index);
					changed = true;
				}
			}
		}

		return changed;
	}

}
