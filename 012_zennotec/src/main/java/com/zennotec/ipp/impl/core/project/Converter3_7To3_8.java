/*
 * Shifts four data point names up by one in every RTC config file of a panel. A file is rewritten
 * only when one of those data points was renamed.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;

public class Converter3_7To3_8 extends AbstractConverter2 {
  
  private static final int MINOR_VERSION = 8;
  private static final String RTC_DIR = "configuration/multiples/CP-RTC";
  
  @Override
  protected int getMinorVersion() {
    return MINOR_VERSION;
  }

  @Override
  protected void processPanel(File panel) throws IOException {
    File rtcDir = new File(panel, RTC_DIR);
    if (rtcDir.exists()) {
      File[] configFiles = rtcDir.listFiles();
      for (int i = 0; i < configFiles.length; i++) {
        ConfigNode node = ConverterUtil.loadConfigNode(configFiles[i]);
        boolean toStore = processRTCProps(node);
        if (toStore) {
          ConverterUtil.storeConfigNode(node, configFiles[i]);
        }
      }
    }
  }
  
  private boolean processRTCProps(ConfigNode node) {
    boolean toStore = false;
    ConfigNode dataPoints = node.getChild("DATA_POINTS");
    if (dataPoints != null) {
      // Handled from highest to lowest, so each name is freed before the one below it is renamed
      // into it. In ascending order, DP40 would become DP41 and then be found and renamed again as
      // DP41.
      int[] dpsToConvert = new int[] { 43, 42, 41, 40 };
      for (int dpNumber : dpsToConvert) {
        // process for the original dp number
        ConfigNode dpNode = dataPoints.getChild("DP" + dpNumber);
        if (dpNode != null) {
          // we found the node and will change the name to be the new
          // dp number added by one
          dpNode.setName("DP" + (dpNumber + 1));
          toStore = true;
        }
      }
    }
    return toStore;
  }

}
