/*
 * Raises a project to minor version 11 by editing each panel's CP-MEDIA singleton configuration,
 * with the base class calling processPanel for every extracted panel. For each of the favourite,
 * radio and TV lists whose enable flag is stored as false, the matching data point child (DP5,
 * DP15 or DP25) is removed from DATA_POINTS. The file is rewritten only when at least one child
 * was removed.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;

/**
 * Converter to handle the changes of CP-MEDIA application between CP v3.10 and
 * CP v3.11
 */

public class Converter3_10To3_11 extends AbstractConverter2{
	
	/* Minor version for the project file conversion definition */
    private static final int MINOR_VERSION = 11;

    /* Property keys for the CP-MEDIA application properties */
    private static final String FAV_LIST_ENABLE = "FAV_LIST_ENABLE";
    private static final String RADIO_LIST_ENABLE = "RADIO_LIST_ENABLE";
    private static final String TV_LIST_ENABLE = "TV_LIST_ENABLE";
    
    /* configuration file location */
    private static final String CP_MEDIA_FILE = "configuration/singletons/CP-MEDIA/config.xml";
    
    @Override
    protected int getMinorVersion() {
        // The base class writes this into the archive version, so the output is stamped "3.11".
        return MINOR_VERSION;
    }

	@Override
	protected void processPanel(File panel) throws IOException {
		File mediaFile = new File(panel, CP_MEDIA_FILE);
		
		// A panel without this file has no CP-MEDIA configuration and is left unchanged.
		if(mediaFile.exists()){
			ConfigNode node = ConverterUtil.loadConfigNode(mediaFile);
			
			boolean toStore = processMediaProps(node);
            if(toStore) {
            	ConverterUtil.storeConfigNode(node, mediaFile);
            }
		}
	}
	
	private boolean processMediaProps(ConfigNode node) {
        boolean toStore = false;

        // Remove the list data point objects whose list is disabled
        ConfigNode dataPoints = node.getChild("DATA_POINTS");
        
        if(dataPoints != null) {
        	ConfigNode dp5 = dataPoints.getChild("DP5");
        	Boolean favEnable = (Boolean)node.getProperty(FAV_LIST_ENABLE);
        	
        	// A missing enable flag counts as enabled, so DP5 is kept; only an explicit false
        	// removes it.
        	if(dp5 != null && favEnable != null && favEnable.equals(Boolean.FALSE)){
                dataPoints.remove(dp5);
                toStore = true;
        	}
        	
        	ConfigNode dp15 = dataPoints.getChild("DP15");
        	Boolean radioEnable = (Boolean)node.getProperty(RADIO_LIST_ENABLE);
        	
        	if(dp15 != null && radioEnable != null && radioEnable.equals(Boolean.FALSE)){
                dataPoints.remove(dp15);
                toStore = true;
        	}
        	
        	ConfigNode dp25 = dataPoints.getChild("DP25");
        	Boolean tvEnable = (Boolean)node.getProperty(TV_LIST_ENABLE);
        	
        	if(dp25 != null && tvEnable != null && tvEnable.equals(Boolean.FALSE)){
                dataPoints.remove(dp25);
                toStore = true;
        	}
        }
        
		// True when any of the three data points was removed, e.g. radio disabled and the others
		// enabled gives true.
		return toStore;
	}

}
