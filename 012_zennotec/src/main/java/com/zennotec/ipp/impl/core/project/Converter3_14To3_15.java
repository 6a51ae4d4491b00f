package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.properties.DataPointDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Converter to handle changes between version 3.14 and 3.15 of the Comfort|Point project format. Specifically, the change
 * removes obsolete RTC alarm temperatures and updates default data point flags.
 * 
 */
public class Converter3_14To3_15 extends AbstractConverter2 {

	/* Minor version for the project file conversion definition */
	private static final int MINOR_VERSION = 15;

	/*
	 * Always present panel configuration location of the CP-RTC root directory
	 */
	private static final String RTC_DIR = "configuration/multiples/CP-RTC";

	/**
	 * Reports the minor version of this conversion step.
	 * 
	 * @return version, as an {@code int}
	 */
	@Override
	protected int getMinorVersion() {
		return MINOR_VERSION;
	}

	/**
	 * @see AbstractConverter2#processPanel(File)
	 */
	@Override
	protected void processPanel(File panel) throws IOException {
		File rtcDir = new File(panel, RTC_DIR);
		if(rtcDir.exists()) {
            // Every entry in CP-RTC is loaded as a config file and rewritten only if changed.
            File[] configFiles = rtcDir.listFiles();
            for(int i=0; i<configFiles.length; i++) {
            	ConfigNode node = ConverterUtil.loadConfigNode(configFiles[i]);
            	boolean toStore = processRTCProps(node);
                if(toStore) {
                	ConverterUtil.storeConfigNode(node, configFiles[i]);
                }
            }
        }
	}
	
	/***************************************************************************************
	 * If SUBSTATION is 2, delete the FROST_ALARM_TEMP and HEAT_ALARM_TEMP
	 * properties. If the flags of DP14, DP15 or DP31 still hold their old default
	 * value, set them to the new default value.
	 **************************************************************************************/
	private boolean processRTCProps(ConfigNode node) {
        boolean toStore = false;

        // When SUBSTATION is 2, each alarm temperature is removed independently if present. Other
        // SUBSTATION values keep both.
        Byte substation = (Byte)node.getProperty("SUBSTATION");
        if(substation != null && substation == 2) {
            Byte frost = (Byte)node.getProperty("FROST_ALARM_TEMP");
            if(frost != null) {
                node.remove("FROST_ALARM_TEMP");
                toStore = true;
            }
            Byte heat = (Byte)node.getProperty("HEAT_ALARM_TEMP");
            if(heat != null) {
                node.remove("HEAT_ALARM_TEMP");
                toStore = true;
            }
        }
        
        ConfigNode dataPoints = node.getChild("DATA_POINTS");

		if (dataPoints != null) {
			ConfigNode dp14 = dataPoints.getChild("DP14");
			if (dp14 != null) {
				Integer flags = (Integer)dp14.getProperty("$FLAGS");
				// For DP14 and DP15 the old default is C, W, T, U and T_PRI, and the new default
				// drops W_EN.
				int oldDefFlags = DataPointDescriptor.KnxFlags.C_EN.mask
						| DataPointDescriptor.KnxFlags.W_EN.mask
						| DataPointDescriptor.KnxFlags.T_EN.mask
						| DataPointDescriptor.KnxFlags.U_EN.mask
						| DataPointDescriptor.KnxFlags.T_PRI.mask;
				int newDefFlags = DataPointDescriptor.KnxFlags.C_EN.mask
						| DataPointDescriptor.KnxFlags.T_EN.mask
						| DataPointDescriptor.KnxFlags.U_EN.mask
						| DataPointDescriptor.KnxFlags.T_PRI.mask;
				// Replaced only on an exact match. Flags customised in any way, such as an extra
				// or missing bit, stay as they are.
				if (flags != null && flags == oldDefFlags) {
					dp14.setProperty("$FLAGS", newDefFlags);
					toStore = true;
				}
			}

			ConfigNode dp15 = dataPoints.getChild("DP15");
			if (dp15 != null) {
				Integer flags = (Integer)dp15.getProperty("$FLAGS");
				int oldDefFlags = DataPointDescriptor.KnxFlags.C_EN.mask
						| DataPointDescriptor.KnxFlags.W_EN.mask
						| DataPointDescriptor.KnxFlags.T_EN.mask
						| DataPointDescriptor.KnxFlags.U_EN.mask
						| DataPointDescriptor.KnxFlags.T_PRI.mask;
				int newDefFlags = DataPointDescriptor.KnxFlags.C_EN.mask
						| DataPointDescriptor.KnxFlags.T_EN.mask
						| DataPointDescriptor.KnxFlags.U_EN.mask
						| DataPointDescriptor.KnxFlags.T_PRI.mask;
				if (flags != null && flags == oldDefFlags) {
					dp15.setProperty("$FLAGS", newDefFlags);
					toStore = true;
				}
			}
			
			// For DP31 the old default lacks T_EN. The new default swaps W_EN for T_EN, giving C,
			// T, U and T_PRI.
			ConfigNode dp31 = dataPoints.getChild("DP31");
			if (dp31 != null) {
				Integer flags = (Integer)dp31.getProperty("$FLAGS");
				int oldDefFlags = DataPointDescriptor.KnxFlags.C_EN.mask
						| DataPointDescriptor.KnxFlags.W_EN.mask
						| DataPointDescriptor.KnxFlags.U_EN.mask
						| DataPointDescriptor.KnxFlags.T_PRI.mask;
				int newDefFlags = DataPointDescriptor.KnxFlags.C_EN.mask
						| DataPointDescriptor.KnxFlags.T_EN.mask
						| DataPointDescriptor.KnxFlags.U_EN.mask
						| DataPointDescriptor.KnxFlags.T_PRI.mask;
				if (flags != null && flags == oldDefFlags) {
					dp31.setProperty("$FLAGS", newDefFlags);
					toStore = true;
				}
			}
		}

        return toStore;
    }

}
