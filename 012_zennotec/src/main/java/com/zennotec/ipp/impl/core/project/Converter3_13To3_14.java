package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;

/**
 * Converter to handle changes between version 3.13 and 3.14 of the Comfort|Point project format. Specifically, the change
 * removes RTC's old configuration.
 * 
 */
public class Converter3_13To3_14 extends AbstractConverter2 {

	/* Minor version for the project file conversion definition */
	private static final int MINOR_VERSION = 14;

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
	
	/**
	 * SETP_CYL_TIME is removed only when SEND_SETP is 2. Any other value, or a missing SEND_SETP,
	 * keeps it.
	 */
	private boolean processRTCProps(ConfigNode node) {
        boolean toStore = false;

        // If SEND_SETP is 2, delete the setpoint cycle time
        Byte sendSetp = (Byte)node.getProperty("SEND_SETP");
        if(sendSetp != null && sendSetp == 2) {
            // Read only to test presence. It is expected to be Integer, and any other type makes
            // the cast throw.
            Integer setpCylTime = (Integer)node.getProperty("SETP_CYL_TIME");
            if(setpCylTime != null) {
                node.remove("SETP_CYL_TIME");
                toStore = true;
            }
        }

        return toStore;
    }

}
