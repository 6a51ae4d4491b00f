package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;

/**
 * Converter to handle changes between version 3.15 and 3.16 of the Comfort|Point project format. Specifically, the change
 * deals with modifications to the DES application configuration items.
 * 
 */
public class Converter3_15To3_16 extends AbstractConverter2 {
	
	/* Minor version for the project file conversion definition */
	private static final int MINOR_VERSION = 16;
	
	/* Number of outdoor stations property name */
	private static final String OUTDOOR_STATION_PROPERTY = "OUTDOOR_STATION";
	
	/* Outdoor station type configuration setting name */
	private static final String TYPE_PROPERTY = "TYPE";
	
	/**
	 * Property names of each station node's door and light codes.
	 */
	private static final String OPEN_DOOR_CODE_PROPERTY = "OPEN_DOOR_CODE";
	
	private static final String SWITCH_LIGHT_CODE_PROPERTY = "SWITCH_LIGHT_CODE";
	
	/**
     * DES application configuration file relative location in panel
     */
    private static final String DES_FILE = "configuration/singletons/CP-DES/config.xml";
    
	@Override
	protected int getMinorVersion() {
		return MINOR_VERSION;
	}

	@Override
	protected void processPanel(File panel) throws IOException {
		File configFile = new File(panel, DES_FILE);
		
		if(configFile.exists()) {
			ConfigNode node = ConverterUtil.loadConfigNode(configFile);
			boolean toStore = processDESApp(node);
			
			if(toStore) {
				ConverterUtil.storeConfigNode(node, configFile);
			}
		}

	}
	
	/**
	 * <p>Entry point for DES application conversion specific for the CP v3.15 to CP v3.16.</p>
	 * <p>
	 * Every outdoor station without a {@code TYPE} setting gets the default open door code "1" and
	 * switch light code "2" where those codes are missing.
	 * </p>
	 * 
	 * @param appNode
	 *            configuration node for DES application
	 * @return {@code true} if modifications were made to application configuration, {@code false} otherwise
	 */
	private boolean processDESApp(ConfigNode appNode) {
		boolean toStore = false;
		// A missing OUTDOOR_STATION means a single station. When present, it is expected to be a
		// Byte.
		Object number = appNode.getProperty(OUTDOOR_STATION_PROPERTY);
		byte stationCount = 1;
		if(number!=null){
			stationCount = (Byte)number;
		}
		
		// Stations are numbered from 1; for example, a count of 3 visits OUTDOOR_STATION1,
		// OUTDOOR_STATION2 and OUTDOOR_STATION3. A count of 0 or below visits none.
		for (int i=1; i<=stationCount; i++){
			ConfigNode stationNode = appNode.getChild(OUTDOOR_STATION_PROPERTY + i);
			if (stationNode == null) {
				continue;
			}
			Object type = stationNode.getProperty(TYPE_PROPERTY);
			// Only stations without TYPE get defaults. Existing codes are never overwritten, and
			// the defaults are stored as the strings "1" and "2".
			if(type==null ){
				Object openDoorCode = stationNode.getProperty(OPEN_DOOR_CODE_PROPERTY);
				if(openDoorCode==null){
					stationNode.setProperty(OPEN_DOOR_CODE_PROPERTY, "1");
					toStore = true;
				}
				Object switchLightCode = stationNode.getProperty(SWITCH_LIGHT_CODE_PROPERTY);
				if(switchLightCode==null){
					stationNode.setProperty(SWITCH_LIGHT_CODE_PROPERTY, "2");
					toStore = true;
				}
			}
		}
		return toStore;
	}


}
