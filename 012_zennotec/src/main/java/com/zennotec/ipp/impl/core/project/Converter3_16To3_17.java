/*
 * Upgrades the CP-RTC configs in a panel by rewriting the $FLAGS mask of certain data points, but
 * only where the mask still equals one exact old default. processPanel loads each file in the RTC
 * directory and passes the parsed node to processRTCProps. That method edits the data point
 * children in memory and reports whether any mask was replaced. Only then is the file written
 * back, so files that need no change are not rewritten.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.properties.DataPointDescriptor;

import java.io.File;
import java.io.IOException;

public class Converter3_16To3_17 extends AbstractConverter2
{
	/**
	 * Value returned by getMinorVersion.
	 */
	private static final int MINOR_VERSION = 17;

	/**
	 * Path relative to the panel directory; every entry directly inside it is loaded as one RTC
	 * config.
	 */
	private static final String RTC_DIR = "configuration/multiples/CP-RTC";

	protected int getMinorVersion()
	{
		return MINOR_VERSION;
	}

	protected void processPanel(File panel) throws IOException
	{
		File rtcDir = new File(panel, RTC_DIR);
		// A panel without this directory is left untouched.
		if (rtcDir.exists())
		{
			File[] configFiles = rtcDir.listFiles();
			for (int i = 0; i < configFiles.length; i++)
			{
				ConfigNode node = ConverterUtil.loadConfigNode(configFiles[i]);
				
				// Storing only on change keeps files without matching masks exactly as they were
				// on disk.
				boolean toStore = processRTCProps(node);
				
				if (toStore)
					ConverterUtil.storeConfigNode(node, configFiles[i]);
			}
		}

	}
	
	/**
	 * Returns true when at least one $FLAGS value was replaced. A node with no DATA_POINTS child
	 * returns false without any edits.
	 */
	private boolean processRTCProps(ConfigNode node)
	{
		boolean toStore = false;
		ConfigNode dataPoints = node.getChild("DATA_POINTS");
		if (dataPoints != null)
		{
			// These data points share one old and new mask pair: C_EN|W_EN|U_EN|T_PRI gains T_EN.
			// A listed number with no DP child is skipped.
			int[] dps = new int[] {6, 7, 11, 12, 13, 16, 20, 26, 28, 29, 30};
			
			// Only flags still at the old default are replaced by the new default.
			for (int dpNumber : dps)
			{
				ConfigNode dp = dataPoints.getChild("DP" + dpNumber);
				if (dp != null)
				{
					// The comparison below unboxes this Integer, so each listed DP that exists is
					// expected to carry an Integer $FLAGS.
					Integer flags = (Integer) dp.getProperty("$FLAGS");
					
					int oldDefFlags =
						DataPointDescriptor.KnxFlags.C_EN.mask |
						DataPointDescriptor.KnxFlags.W_EN.mask |
						DataPointDescriptor.KnxFlags.U_EN.mask |
						DataPointDescriptor.KnxFlags.T_PRI.mask;
					int newDefFlags =
						DataPointDescriptor.KnxFlags.C_EN.mask |
						DataPointDescriptor.KnxFlags.W_EN.mask |
						DataPointDescriptor.KnxFlags.T_EN.mask |
						DataPointDescriptor.KnxFlags.U_EN.mask |
						DataPointDescriptor.KnxFlags.T_PRI.mask;
											
					// The match must be exact: a mask with any extra or missing bit, such as the
					// old default plus R_EN, is kept as it is.
					if (flags == oldDefFlags)
					{
						dp.setProperty("$FLAGS", newDefFlags);
						toStore = true;
					}
				}	
			}
			
			// DP8: only on the master, drop the read flag.
			Byte substation = (Byte) node.getProperty("SUBSTATION");
			// A missing SUBSTATION counts as master. Any other value, such as 2, skips DP8
			// entirely.
			boolean isMaster = substation == null || substation == 1;
			
			ConfigNode dp8 = dataPoints.getChild("DP8");
			if (dp8 != null && isMaster)
			{
				Integer flags = (Integer) dp8.getProperty("$FLAGS");
				
				int oldDefFlags =
					DataPointDescriptor.KnxFlags.C_EN.mask |
					DataPointDescriptor.KnxFlags.R_EN.mask |
					DataPointDescriptor.KnxFlags.T_EN.mask |
					DataPointDescriptor.KnxFlags.T_PRI.mask;
				int newDefFlags =
					DataPointDescriptor.KnxFlags.C_EN.mask |
					DataPointDescriptor.KnxFlags.T_EN.mask |
					DataPointDescriptor.KnxFlags.T_PRI.mask;
										
				if (flags == oldDefFlags)
				{
					dp8.setProperty("$FLAGS", newDefFlags);
					toStore = true;
				}
			}
			
			// DP17: the flags depend on the heat/cool toggle mode.
			ConfigNode dp17 = dataPoints.getChild("DP17");
			if (dp17 != null)
			{
				Integer flags = (Integer) dp17.getProperty("$FLAGS");
				
				// The mode is read from the root RTC node, not from the DP17 child.
				Byte toggleHeatCool = (Byte) node.getProperty("TOGGLE_HEAT_COOL");
				// Mode null or 1 drops R_EN. Mode 2 drops T_EN. Every other mode drops R_EN from
				// the full C_EN|R_EN|W_EN|T_EN|U_EN|T_PRI mask.
				if (toggleHeatCool == null || toggleHeatCool == 1)
				{
					int oldDefFlags =
						DataPointDescriptor.KnxFlags.C_EN.mask |
						DataPointDescriptor.KnxFlags.R_EN.mask |
						DataPointDescriptor.KnxFlags.T_EN.mask |
						DataPointDescriptor.KnxFlags.T_PRI.mask;
					int newDefFlags =
						DataPointDescriptor.KnxFlags.C_EN.mask |
						DataPointDescriptor.KnxFlags.T_EN.mask |
						DataPointDescriptor.KnxFlags.T_PRI.mask;
											
					if (flags == oldDefFlags)
					{
						dp17.setProperty("$FLAGS", newDefFlags);
						toStore = true;
					}
				}
				else if (toggleHeatCool == 2)
				{
					int oldDefFlags =
						DataPointDescriptor.KnxFlags.C_EN.mask |
						DataPointDescriptor.KnxFlags.W_EN.mask |
						DataPointDescriptor.KnxFlags.T_EN.mask |
						DataPointDescriptor.KnxFlags.U_EN.mask |
						DataPointDescriptor.KnxFlags.T_PRI.mask;
					int newDefFlags =
						DataPointDescriptor.KnxFlags.C_EN.mask |
						DataPointDescriptor.KnxFlags.W_EN.mask |
						DataPointDescriptor.KnxFlags.U_EN.mask |
						DataPointDescriptor.KnxFlags.T_PRI.mask;
											
					if (flags == oldDefFlags)
					{
						dp17.setProperty("$FLAGS", newDefFlags);
						toStore = true;
					}
				}
				else
				{
					int oldDefFlags =
						DataPointDescriptor.KnxFlags.C_EN.mask |
						DataPointDescriptor.KnxFlags.R_EN.mask |
						DataPointDescriptor.KnxFlags.W_EN.mask |
						DataPointDescriptor.KnxFlags.T_EN.mask |
						DataPointDescriptor.KnxFlags.U_EN.mask |
						DataPointDescriptor.KnxFlags.T_PRI.mask;
					int newDefFlags =
						DataPointDescriptor.KnxFlags.C_EN.mask |
						DataPointDescriptor.KnxFlags.W_EN.mask |
						DataPointDescriptor.KnxFlags.T_EN.mask |
						DataPointDescriptor.KnxFlags.U_EN.mask |
						DataPointDescriptor.KnxFlags.T_PRI.mask;
											
					if (flags == oldDefFlags)
					{
						dp17.setProperty("$FLAGS", newDefFlags);
						toStore = true;
					}
				}
			}
			
			// DP19 loses W_EN and U_EN, leaving C_EN|T_EN|T_PRI.
			ConfigNode dp19 = dataPoints.getChild("DP19");
			if (dp19 != null)
			{
				Integer flags = (Integer) dp19.getProperty("$FLAGS");
				int oldDefFlags =
					DataPointDescriptor.KnxFlags.C_EN.mask |
					DataPointDescriptor.KnxFlags.W_EN.mask |
					DataPointDescriptor.KnxFlags.T_EN.mask |
					DataPointDescriptor.KnxFlags.U_EN.mask |
					DataPointDescriptor.KnxFlags.T_PRI.mask;
				int newDefFlags =
					DataPointDescriptor.KnxFlags.C_EN.mask |
					DataPointDescriptor.KnxFlags.T_EN.mask |
					DataPointDescriptor.KnxFlags.T_PRI.mask;
				
				if (flags == oldDefFlags)
				{
					dp19.setProperty("$FLAGS", newDefFlags);
					toStore = true;
				}
			}
			
			// DP31 loses only U_EN.
			ConfigNode dp31 = dataPoints.getChild("DP31");
			if (dp31 != null)
			{
				Integer flags = (Integer) dp31.getProperty("$FLAGS");
				int oldDefFlags =
					DataPointDescriptor.KnxFlags.C_EN.mask |
					DataPointDescriptor.KnxFlags.T_EN.mask |
					DataPointDescriptor.KnxFlags.U_EN.mask |
					DataPointDescriptor.KnxFlags.T_PRI.mask;
				int newDefFlags =
					DataPointDescriptor.KnxFlags.C_EN.mask |
					DataPointDescriptor.KnxFlags.T_EN.mask |
					DataPointDescriptor.KnxFlags.T_PRI.mask;
				
				if (flags == oldDefFlags)
				{
					dp31.setProperty("$FLAGS", newDefFlags);
					toStore = true;
				}
			}
		}
		
		// Any one replacement above is enough to make processPanel store the whole file.
		return toStore;
	}
}
