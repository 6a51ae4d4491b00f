package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;

public class Converter3_8To3_9 extends AbstractConverter2 {

  private static final int MINOR_VERSION = 9;
  private static final String CP_VALTXT_DIR =
    "configuration/multiples/CP-VALTXT";

  @Override
  protected int getMinorVersion() {
    return MINOR_VERSION;
  }
  
  @Override
  protected void processPanel(File panel) throws IOException {
    File rtcDir = new File(panel, CP_VALTXT_DIR);
    if (rtcDir.exists()) {
      File[] configFiles = rtcDir.listFiles();
      for (int i = 0; i < configFiles.length; i++) {
        ConfigNode node = ConverterUtil.loadConfigNode(configFiles[i]);
        boolean toStore = processControlFrame(node);
        if (toStore) {
          ConverterUtil.storeConfigNode(node, configFiles[i]);
        }
      }
    }
  }
  
  /**
   * Converts the area 1 number format of the plain part to dp0 settings.
   *
   * @return true if the node was changed
   */
  private boolean processControlFrame(ConfigNode node) {
    boolean changed = false;
    Byte type = (Byte) node.getProperty("DISPLAY_TYPE");
    // A missing DISPLAY_TYPE is handled the same as type 1.
    if (type == null || type.byteValue() == 1) {
      // look at the plain part of the control frame
      ConfigNode plain = node.getChild("PLAIN");
      Byte value = (Byte) plain.getProperty("DATATYPE_AREA1");
      if (value != null && value.byteValue() == 1) {
        // if dec places are set to a value other than 0 then replace them by dp0 dec places of 0
        Byte decPlaces = (Byte) plain.getProperty("AREA1_DEC_PLACES");
        // Zero decimal places are left alone. Any other value is dropped and replaced by
        // $DP0_DEC_PLACES set to 0.
        if (decPlaces != null && decPlaces.byteValue()!= 0) {
          // now remove the current property and set the new
          plain.remove("AREA1_DEC_PLACES");
          plain.setProperty("$DP0_DEC_PLACES", (byte) 0);
          changed = true;
        }
        // if thousand separator is true then delete it all together
        Boolean thousandSep = (Boolean) plain.getProperty("AREA1_1000_SEP");
        // A false separator is kept, and only a true one is removed.
        if (thousandSep != null && thousandSep) {
          plain.remove("AREA1_1000_SEP");
          changed = true;
        }
      }
    }
    return changed;
  }

}
