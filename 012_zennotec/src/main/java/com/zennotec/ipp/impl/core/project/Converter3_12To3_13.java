package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;

/**
 * Converter to handle changes between version 3.12 and 3.13 of the Comfort|Point project format. Specifically, the change
 * removes CP-RGB's mode of OFF.
 * 
 */
public class Converter3_12To3_13 extends AbstractConverter2 {

	/* Minor version for the project file conversion definition */
	private static final int MINOR_VERSION = 13;

	/*
	 * Always present panel configuration location of the CP-RGB root directory
	 */
	private static final String CP_RGB_DIR = "configuration/multiples/CP-RGB";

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
		File rgbDir = new File(panel, CP_RGB_DIR);
		if(rgbDir.exists()) {
            // Every entry in CP-RGB is loaded as a config file and rewritten only if changed.
            File[] configFiles = rgbDir.listFiles();
            for(int i=0; i<configFiles.length; i++) {
            	ConfigNode node = ConverterUtil.loadConfigNode(configFiles[i]);
            	boolean toStore = processControlFrame(node);
                if(toStore) {
                	ConverterUtil.storeConfigNode(node, configFiles[i]);
                }
            }
        }
	}
	
	/**
	 * Removes RGB_ON_OFF_CONTROL only when its value is 3 and RGB_CONTROL_TYPE is present and not
	 * 0x01. A missing type, or type 0x01, keeps it.
	 */
	private boolean processControlFrame(ConfigNode node) {
        boolean changed = false;

        // Both properties are expected to be Byte. The comparisons below unbox them after the null
        // checks.
        Byte type = (Byte)node.getProperty("RGB_CONTROL_TYPE");
        Byte onOffControl = (Byte)node.getProperty("RGB_ON_OFF_CONTROL");
        if(type != null && type != 0x01){
        	if(onOffControl != null){
        		if(onOffControl == 3) {
        			 node.remove("RGB_ON_OFF_CONTROL");
        			 changed = true;
        		}
        	}
        }
	    
	    return changed;
	}

}
