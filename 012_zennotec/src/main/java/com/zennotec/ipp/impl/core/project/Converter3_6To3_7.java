/*
 * Fills in missing network and outdoor-station settings in two panel config files. Each file is
 * loaded only if it exists, and it is stored back only when its helper reports a change.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;

public class Converter3_6To3_7 extends AbstractConverter2 {
  
  private static final int MINOR_VERSION = 7;
   
  private static final String DHCP_PROPERTY = "DHCP";
  private static final String IP_ADDR_PROPERTY = "IP_ADDR";
  private static final String SUBNETMASK_PROPERTY = "SUBNETMASK";
  private static final String OUTDOOR_STATION_PROPERTY = "OUTDOOR_STATION";
  private static final String TYPE_PROPERTY = "TYPE";
  /**
   * Relative to the panel directory, like DES_FILE.
   */
  private static final String CP_SYS_NET_FILE =
      "configuration/always_present/services/CP-SYS-NET/config.xml";
  private static final String DES_FILE =
      "configuration/singletons/CP-DES/config.xml";
  
  @Override
  protected int getMinorVersion() {
    return MINOR_VERSION;
  }
  
  @Override
  protected void processPanel(File panel) throws IOException {
    File configFile = new File(panel, CP_SYS_NET_FILE);
    if (configFile.exists()) {
      ConfigNode node = ConverterUtil.loadConfigNode(configFile);
      boolean toStore = processNetworkProps(node);
      if (toStore) {
        ConverterUtil.storeConfigNode(node, configFile);
      }
    }
    
    configFile = new File(panel, DES_FILE);
    if (configFile.exists()) {
      ConfigNode node = ConverterUtil.loadConfigNode(configFile);
      boolean toStore = processDESApp(node);
      if (toStore) {
        ConverterUtil.storeConfigNode(node, configFile);
      }
    }
  }
  
  private boolean processNetworkProps(ConfigNode node) {
    boolean toStore = false;
    Object dhcp = node.getProperty(DHCP_PROPERTY);
    // only process IP_ADDR and SUBNETMASK if DHCP is set to 1
    if (dhcp != null && ((Byte)dhcp).byteValue() == 1) {
      Object ipAddr = node.getProperty(IP_ADDR_PROPERTY);
      if (ipAddr == null) {
        toStore = true;
        // Only absent values get defaults, so addresses that are already set are kept.
        node.setProperty(IP_ADDR_PROPERTY, "10.0.0.1");
      }
      Object subnetMask = node.getProperty(SUBNETMASK_PROPERTY);
      if (subnetMask == null) {
        toStore = true;
        node.setProperty(SUBNETMASK_PROPERTY, "255.255.0.0");
      }
    }
    return toStore;
  }
  
  private boolean processDESApp(ConfigNode node) {
    boolean toStore = false;
    Object stations = node.getProperty(OUTDOOR_STATION_PROPERTY);
    // A missing OUTDOOR_STATION count means one station; a count of 0 or below skips the loop.
    byte stationCount = 1;
    if (stations != null) {
      stationCount = (Byte)stations;
    }
    // process each outdoor station
    for (int i = 1; i <= stationCount; i++) {
      // Station children are numbered from 1, so a count of 3 visits OUTDOOR_STATION1,
      // OUTDOOR_STATION2 and OUTDOOR_STATION3.
      ConfigNode station = node.getChild(OUTDOOR_STATION_PROPERTY + i);
      // check the type property
      Object type = station.getProperty(TYPE_PROPERTY);
      if (type == null) {
        toStore = true;
        // add the type to the station
        station.setProperty(TYPE_PROPERTY, (byte) 1);
      }
    }
    return toStore;
  }

}
