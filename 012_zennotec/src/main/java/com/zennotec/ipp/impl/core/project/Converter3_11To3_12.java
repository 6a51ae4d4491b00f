package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.properties.DataPointDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Converter to handle changes between version 3.11 and 3.12 of the Comfort|Point project format. Specifically, the change
 * updates the properties of all RTC configuration files.
 * 
 */
public class Converter3_11To3_12 extends AbstractConverter2 {

	/* Minor version for the project file conversion definition */
	private static final int MINOR_VERSION = 12;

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
            // Every entry in CP-RTC is loaded as a config file. Each file is rewritten only when
            // its node changed.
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
	
	/**
	 * Drops SAVE_MAN_SETP and adds the U_EN flag to every data point that has W_EN set. Returns
	 * true if anything changed.
	 */
	private boolean processRTCProps(ConfigNode node) {
        boolean toStore = false;

        if(node.getProperty("SAVE_MAN_SETP") != null) {
            node.remove("SAVE_MAN_SETP");
            toStore = true;
        }

        ConfigNode dataPoints = node.getChild("DATA_POINTS");
        if(dataPoints != null) {
        	// Covers DP0 to DP44 inclusive. Data points numbered above 44 are not touched.
        	for(int i=0; i<=44; i++) {
        		String dpName = "DP" + i;
        		ConfigNode dp = dataPoints.getChild(dpName);
        		if(dp != null) {
        			Integer flags = (Integer)dp.getProperty("$FLAGS");
        			if(flags != null) {
        				// Any W_EN data point is marked for storing, even when U_EN was already
        				// set. Data points without W_EN keep their flags.
        				if((flags & DataPointDescriptor.KnxFlags.W_EN.mask) != 0){
        					flags = flags | DataPointDescriptor.KnxFlags.U_EN.mask;
        					dp.setProperty("$FLAGS", flags);
        					toStore = true;
        				}
        			}
        		}
        	}

        }

        return toStore;
    }

}
