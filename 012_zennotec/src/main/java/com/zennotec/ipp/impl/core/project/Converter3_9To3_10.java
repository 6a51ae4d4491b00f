/*
 * Upgrades each panel's RTC configuration files to project minor version 10. processPanel walks
 * the CP-RTC directory under a panel and loads each file into a ConfigNode through ConverterUtil.
 * It runs processRTCProps on the node and writes it back through ConverterUtil.storeConfigNode
 * only when that method reports a change. processRTCProps reads SUBSTATION, CNTRL_MODE and the
 * control-type properties once, then uses those values to clamp, drop or add properties and
 * DATA_POINTS children and to rewrite KnxFlags masks. The DATA_POINTS node is looked up once and
 * shared by every step, and it is created only in the last step, when a data point has to be
 * added.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.properties.DataPointDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Converts RTC panel configuration files from 3.9 to 3.10.
 */
public class Converter3_9To3_10 extends AbstractConverter2 {
    /** The minor version of the new project format. */
    private static final int MINOR_VERSION = 10;

    /**
     * Path relative to each panel directory, so each panel is searched in its own subtree.
     */
    private static final String RTC_DIR = "configuration/multiples/CP-RTC";

    /**
     * Reports 10 as the minor version of the converted format, so the converted project is tagged
     * 3.10.
     */
    @Override
    protected int getMinorVersion() {
        return MINOR_VERSION;
    }

    /**
     * Converts every file in the panel's RTC directory in place, one file at a time.
     */
    @Override
    protected void processPanel(File panel) throws IOException {
        File rtcDir = new File(panel, RTC_DIR);
        // A panel without this directory has nothing to convert and is left as it is.
        if (rtcDir.exists()) {
            File[] configFiles = rtcDir.listFiles();
            for (int i = 0; i < configFiles.length; i++) {
                ConfigNode node = ConverterUtil.loadConfigNode(configFiles[i]);
                // The return flag keeps unchanged files from being rewritten. Only a node that was
                // modified goes through storeConfigNode, which always writes XML.
                boolean toStore = processRTCProps(node);
                if (toStore) {
                    ConverterUtil.storeConfigNode(node, configFiles[i]);
                }
            }
        }
    }
    
    /**
     * Clean up settings from the given node.
     * 
     * @param node The node to be cleaned.
     * @return True if the node was modified, otherwise false.
     */
    private boolean processRTCProps(ConfigNode node) {
        //Multiples shall only be 0-9, so clamp anything above 9 to 9
        boolean toStore = false;
        // The properties are read as Byte. A missing property gives null and is skipped. For
        // example, SETP_HEAT_MAX 12 becomes 9, while 9 or below is kept.
        String [] props = {"SETP_HEAT_MAX", "SETP_HEAT_MIN", "SETP_COOL_MAX", "SETP_COOL_MIN"};
        for (String prop : props) {
            Byte value = (Byte)node.getProperty(prop);
            if (value != null && value > 9) {
                node.setProperty(prop, (byte) 9);
                toStore = true;
            }
        }

        // A missing RESET_ON_OBJECT is set to TRUE. An explicit FALSE drops DP27. An explicit TRUE
        // leaves the node untouched.
        Boolean resetOnObject = (Boolean) node.getProperty("RESET_ON_OBJECT");
        // Fetched once and reused by all later data point steps. It stays null until the final
        // block creates it, so each earlier removal checks for null first.
        ConfigNode dataPoints = node.getChild("DATA_POINTS");
        if (resetOnObject == null) {
            node.setProperty("RESET_ON_OBJECT", Boolean.TRUE);
            toStore = true;
        } else if (resetOnObject.equals(Boolean.FALSE) && dataPoints != null) {
            ConfigNode dp27 = dataPoints.getChild("DP27");
            if (dp27 != null) {
                dataPoints.remove(dp27);
                toStore = true;
            }
        }

        // SUBSTATION and CNTRL_MODE are read once here. Every later condition uses these values,
        // so removals made in between never change which branches run.
        Byte substation = (Byte)node.getProperty("SUBSTATION");
        Byte cntrlMode = (Byte)node.getProperty("CNTRL_MODE");
        if (cntrlMode != null && cntrlMode >= 5) {
            Boolean baseSetpMode = (Boolean)node.getProperty("BASE_SETP_MODE");
            // Only an explicit FALSE drops SINGLE_SETP_MODE. A null or TRUE BASE_SETP_MODE falls
            // into the else branch, which drops both base setpoints instead.
            if (baseSetpMode != null && !baseSetpMode.equals(Boolean.TRUE)) {
                Byte singleSetpMode = (Byte)node.getProperty("SINGLE_SETP_MODE");
                if (singleSetpMode != null) {
                    node.remove("SINGLE_SETP_MODE");
                    toStore = true;
                }
            } else {
                Byte baseSetpHeat = (Byte)node.getProperty("BASE_SETP_HEAT");
                if (baseSetpHeat != null) {
                    node.remove("BASE_SETP_HEAT");
                    toStore = true;
                }
                Byte baseSetpCool = (Byte)node.getProperty("BASE_SETP_COOL");
                if (baseSetpCool != null) {
                    node.remove("BASE_SETP_COOL");
                    toStore = true;
                }
            }
        }

        Boolean uiToggleHeatCool = (Boolean)node.getProperty("UI_TOGGLE_HEAT_COOL");
        // DP37 is dropped in two cases. The first is when SUBSTATION is missing or 1 and
        // CNTRL_MODE is missing or at most 4. The second is when SUBSTATION is 2 and
        // UI_TOGGLE_HEAT_COOL is explicitly FALSE. For example, SUBSTATION 1 with CNTRL_MODE 6
        // matches neither case, so DP37 is kept.
        if (((substation == null || substation == 1) && 
                (cntrlMode == null || cntrlMode <= 4)) || 
                (substation != null && substation == 2 && uiToggleHeatCool != null && uiToggleHeatCool.equals(Boolean.FALSE))) {
            if (dataPoints != null) {
                ConfigNode dp37 = dataPoints.getChild("DP37");
                if (dp37 != null) {
                    dataPoints.remove(dp37);
                    toStore = true;
                }
            }
        }

        // Read once and shared by the BASE_LOAD check, the bit comparison and the additional-stage
        // checks below.
        Byte heatCntrlType = (Byte)node.getProperty("HEAT_CNTRL_TYPE");
        Byte addHeatType = (Byte)node.getProperty("ADD_HEAT_TYPE");
        Byte coolCntrlType = (Byte)node.getProperty("COOL_CNTRL_TYPE");
        Byte addCoolType = (Byte)node.getProperty("ADD_COOL_TYPE");
        if ((substation == null || substation == 1)) {
            Byte baseLoad = (Byte)node.getProperty("BASE_LOAD");
            if (baseLoad != null) {
                if (baseLoad == 2) {
                    // BASE_LOAD 2 is dropped only when all four types are missing or at most 2. A
                    // single type of 3 or more keeps it.
                    if ((heatCntrlType == null || heatCntrlType <= 2) &&
                            (addHeatType == null || addHeatType <= 2) &&
                            (coolCntrlType == null || coolCntrlType <= 2) &&
                            (addCoolType == null || addCoolType <= 2)) {
                        node.remove("BASE_LOAD");
                        toStore = true;
                    }
                }
            }

            // Re-read on purpose so the removal above is seen. For example, BASE_LOAD 2 with all
            // types at most 2 is removed, reads back as null, and DP16 is then dropped as well.
            baseLoad = (Byte)node.getProperty("BASE_LOAD");
            if (baseLoad == null || baseLoad == 1) {
                if (dataPoints != null) {
                    ConfigNode dp16 = dataPoints.getChild("DP16");
                    if (dp16 != null) {
                        dataPoints.remove(dp16);
                        toStore = true;
                    }
                }
            }
        }

        // A bit is true when its type is missing, 1 or 4.
        boolean heatBit  = (heatCntrlType  == null || heatCntrlType  == 1 || heatCntrlType  == 4);
        boolean addHeatBit   = (addHeatType   == null || addHeatType   == 1 || addHeatType   == 4);
        boolean coolBit  = (coolCntrlType  == null || coolCntrlType  == 1 || coolCntrlType  == 4);
        boolean addCoolBit   = (addCoolType   == null || addCoolType   == 1 || addCoolType   == 4);
        if (dataPoints != null) {
            // DP1 is dropped when the main and additional heating bits disagree. For example,
            // HEAT_CNTRL_TYPE 1 gives true and ADD_HEAT_TYPE 2 gives false, so DP1 goes.
            if (heatBit != addHeatBit) {
                ConfigNode dp1 = dataPoints.getChild("DP1");
                if (dp1 != null) {
                    dataPoints.remove(dp1);
                    toStore = true;
                }
            }
            // DP3 can also be dropped by the CNTRL_OUTPUTS_ADD check further down. Whichever check
            // runs second finds it already gone and makes no change.
            if (coolBit != addCoolBit) {
                ConfigNode dp3 = dataPoints.getChild("DP3");
                if (dp3 != null) {
                    dataPoints.remove(dp3);
                    toStore = true;
                }
            }
        }

        // CNTRL_MODE 2 or 6 covers the heating side and 4 or 6 covers the cooling side below, so
        // mode 6 runs both checks.
        if (cntrlMode != null &&
                (cntrlMode == 2 || cntrlMode == 6)) {
            Boolean addStageHeatAvail = (Boolean)node.getProperty("ADD_STAGE_HEAT_AVAIL");
            if (addStageHeatAvail != null && addStageHeatAvail.equals(Boolean.TRUE)) {
                // The difference setting is dropped only when the additional heating type is
                // missing or is neither 3 nor 5.
                if (addHeatType == null || (addHeatType != 3 && addHeatType != 5)) {
                    Byte addHeatActValDiff = (Byte)node.getProperty("ADD_HEAT_ACT_VAL_DIFF");
                    if (addHeatActValDiff != null) {
                        node.remove("ADD_HEAT_ACT_VAL_DIFF");
                        toStore = true;
                    }
                }
            }
        }

        if (cntrlMode != null &&
                (cntrlMode == 4 || cntrlMode == 6)) {
            Boolean addStageCoolAvail = (Boolean)node.getProperty("ADD_STAGE_COOL_AVAIL");
            if (addStageCoolAvail != null && addStageCoolAvail.equals(Boolean.TRUE)) {
                if (addCoolType == null || (addCoolType != 3 && addCoolType != 5)) {
                    Byte addCoolActValDiff = (Byte)node.getProperty("ADD_COOL_ACT_VAL_DIFF");
                    if (addCoolActValDiff != null) {
                        node.remove("ADD_COOL_ACT_VAL_DIFF");
                        toStore = true;
                    }
                }
            }
        }

        Byte cntrlOutputs = (Byte)node.getProperty("CNTRL_OUTPUTS");
        // Only CNTRL_OUTPUTS 2 drops DP2. A missing value or any other value keeps it.
        if (cntrlOutputs != null && cntrlOutputs == 2) {
            if (dataPoints != null) {
                ConfigNode dp2 = dataPoints.getChild("DP2");
                if (dp2 != null) {
                    dataPoints.remove(dp2);
                    toStore = true;
                }
            }
        }

        Byte cntrlOutputsAdd = (Byte)node.getProperty("CNTRL_OUTPUTS_ADD");
        if (cntrlOutputsAdd != null && cntrlOutputsAdd == 2) {
            if (dataPoints != null) {
                ConfigNode dp3 = dataPoints.getChild("DP3");
                if (dp3 != null) {
                    dataPoints.remove(dp3);
                    toStore = true;
                }
            }
        }

        // SUBSTATION 2 strips the heating setpoints and a set of temperature and weighting
        // settings, along with DP5, DP6, DP7, DP41 and DP19. This includes the SETP values that
        // may have just been clamped.
        if (substation != null && substation == 2) {
            Byte setpHeatMax = (Byte)node.getProperty("SETP_HEAT_MAX");
            if (setpHeatMax != null) {
                node.remove("SETP_HEAT_MAX");
                toStore = true;
            }
            Byte setpHeatMin = (Byte)node.getProperty("SETP_HEAT_MIN");
            if (setpHeatMin != null) {
                node.remove("SETP_HEAT_MIN");
                toStore = true;
            }
            Byte baseSetpHeat = (Byte)node.getProperty("BASE_SETP_HEAT");
            if (baseSetpHeat != null) {
                node.remove("BASE_SETP_HEAT");
                toStore = true;
            }
            Byte decHeatStandby = (Byte)node.getProperty("DEC_HEAT_STANDBY");
            if (decHeatStandby != null) {
                node.remove("DEC_HEAT_STANDBY");
                toStore = true;
            }
            Byte decHeatEco = (Byte)node.getProperty("DEC_HEAT_ECO");
            if (decHeatEco != null) {
                node.remove("DEC_HEAT_ECO");
                toStore = true;
            }
            Byte setpFrost = (Byte)node.getProperty("SETP_FROST");
            if (setpFrost != null) {
                node.remove("SETP_FROST");
                toStore = true;
            }

            if (dataPoints != null) {
                ConfigNode dp5 = dataPoints.getChild("DP5");
                if (dp5 != null) {
                    dataPoints.remove(dp5);
                    toStore = true;
                }
                ConfigNode dp6 = dataPoints.getChild("DP6");
                if (dp6 != null) {
                    dataPoints.remove(dp6);
                    toStore = true;
                }
                ConfigNode dp7 = dataPoints.getChild("DP7");
                if (dp7 != null) {
                    dataPoints.remove(dp7);
                    toStore = true;
                }
            }

            Byte msmTemp = (Byte)node.getProperty("MSM_TEMP");
            if (msmTemp != null) {
                node.remove("MSM_TEMP");
                toStore = true;
            }

            Byte weightTemp = (Byte)node.getProperty("WEIGHT_TEMP");
            if (weightTemp != null) {
                node.remove("WEIGHT_TEMP");
                toStore = true;
            }

            Byte weightIntTemp = (Byte)node.getProperty("WEIGHT_INT_TEMP");
            if (weightIntTemp != null) {
                node.remove("WEIGHT_INT_TEMP");
                toStore = true;
            }

            Byte weightExtTemp1 = (Byte)node.getProperty("WEIGHT_EXT_TEMP1");
            if (weightExtTemp1 != null) {
                node.remove("WEIGHT_EXT_TEMP1");
                toStore = true;
            }

            Byte weightExtTemp2 = (Byte)node.getProperty("WEIGHT_EXT_TEMP2");
            if (weightExtTemp2 != null) {
                node.remove("WEIGHT_EXT_TEMP2");
                toStore = true;
            }

            // This property is read as Integer, unlike the Byte properties around it.
            Integer sendTempCycleTime = (Integer)node.getProperty("SEND_TEMP_CYCLE_TIME");
            if (sendTempCycleTime != null) {
                node.remove("SEND_TEMP_CYCLE_TIME");
                toStore = true;
            }

            Byte matchIndoorTemp = (Byte)node.getProperty("MATCH_INDOOR_TEMP");
            if (matchIndoorTemp != null) {
                node.remove("MATCH_INDOOR_TEMP");
                toStore = true;
            }

            if (dataPoints != null) {
                ConfigNode dp41 = dataPoints.getChild("DP41");
                if (dp41 != null) {
                    dataPoints.remove(dp41);
                    toStore = true;
                }
            }

            if (dataPoints != null) {
                ConfigNode dp19 = dataPoints.getChild("DP19");
                if (dp19 != null) {
                    dataPoints.remove(dp19);
                    toStore = true;
                }
            }
        }

        // Runs for every SUBSTATION value. With SUBSTATION 2, DP5 was removed just above, so only
        // other panels reach the flag change.
        if (dataPoints != null) {
            ConfigNode dp5 = dataPoints.getChild("DP5");
            if (dp5 != null) {
                Integer flags = (Integer)dp5.getProperty("$FLAGS");
                if (flags != null && ((flags & DataPointDescriptor.KnxFlags.W_EN.mask) != 0)) {
                    // Subtracting the mask clears exactly that bit, because the test above proved
                    // it set. For example, C_EN|W_EN becomes C_EN.
                    flags -= DataPointDescriptor.KnxFlags.W_EN.mask;
                    dp5.setProperty("$FLAGS", flags);
                    toStore = true;
                }
            }
        }

        // Update the default flags of the substation data points and add DP8
        if (substation != null && substation == 2) {
            // DATA_POINTS is created if absent, because DP8 is always added below.
            if (dataPoints == null) {
                dataPoints = new ConfigNode();
                dataPoints.setName("DATA_POINTS");
                node.addChild(dataPoints);
            }
            String [] dps = { "DP4", "DP18", "DP34", "DP36", "DP40", "DP42" };
            for (String dpName : dps) {
                ConfigNode dp = dataPoints.getChild(dpName);
                if (dp == null) {
                    continue;
                }
                Integer flags = (Integer)dp.getProperty("$FLAGS");
                // Only an exact match with the old default is upgraded by adding T_EN. A flag set
                // with any other bit added or missing is treated as user-edited and left alone.
                int oldDefFlags = DataPointDescriptor.KnxFlags.C_EN.mask | DataPointDescriptor.KnxFlags.W_EN.mask | DataPointDescriptor.KnxFlags.T_PRI.mask;
                int newDefFlags = DataPointDescriptor.KnxFlags.C_EN.mask | DataPointDescriptor.KnxFlags.W_EN.mask | DataPointDescriptor.KnxFlags.T_EN.mask | DataPointDescriptor.KnxFlags.T_PRI.mask;
                if (flags != null && flags == oldDefFlags) {
                    dp.setProperty("$FLAGS", newDefFlags);
                    toStore = true;
                }
            }

            // DP8 is added and toStore is set every time this branch runs, so every SUBSTATION 2
            // file is rewritten.
            ConfigNode dp8 = new ConfigNode();
            dp8.setName("DP8");
            dataPoints.addChild(dp8);
            Integer flags = DataPointDescriptor.KnxFlags.C_EN.mask | DataPointDescriptor.KnxFlags.W_EN.mask | DataPointDescriptor.KnxFlags.T_EN.mask | DataPointDescriptor.KnxFlags.T_PRI.mask;
            dp8.setProperty("$FLAGS", flags);
            toStore = true;
        } else if (cntrlMode != null && cntrlMode >= 5) {
            if (dataPoints == null) {
                dataPoints = new ConfigNode();
                dataPoints.setName("DATA_POINTS");
                node.addChild(dataPoints);
            }

            // DP17 is created when missing, so it always ends up with flags.
            ConfigNode dp17 = dataPoints.getChild("DP17");
            if (dp17 == null) {
                dp17 = new ConfigNode();
                dp17.setName("DP17");
                dataPoints.addChild(dp17);
            }

            // Existing DP17 flags are never overwritten. Only a DP17 without flags, including one
            // just created, gets defaults.
            Integer flags = (Integer)dp17.getProperty("$FLAGS");
            if (flags == null) {
                Byte toggleHeatCool = (Byte)node.getProperty("TOGGLE_HEAT_COOL");
                // A missing or 1 TOGGLE_HEAT_COOL gives R_EN, 2 gives W_EN, and any other value
                // gives both. Each variant also carries C_EN, T_EN and T_PRI.
                if (toggleHeatCool == null || toggleHeatCool == 1) {
                    dp17.setProperty("$FLAGS", DataPointDescriptor.KnxFlags.C_EN.mask | DataPointDescriptor.KnxFlags.R_EN.mask | DataPointDescriptor.KnxFlags.T_EN.mask | DataPointDescriptor.KnxFlags.T_PRI.mask);
                    toStore = true;
                }
                else if (toggleHeatCool == 2) {
                    dp17.setProperty("$FLAGS", DataPointDescriptor.KnxFlags.C_EN.mask | DataPointDescriptor.KnxFlags.W_EN.mask | DataPointDescriptor.KnxFlags.T_EN.mask | DataPointDescriptor.KnxFlags.T_PRI.mask);
                    toStore = true;
                }
                else {
                    dp17.setProperty("$FLAGS", DataPointDescriptor.KnxFlags.C_EN.mask | DataPointDescriptor.KnxFlags.R_EN.mask | DataPointDescriptor.KnxFlags.W_EN.mask | DataPointDescriptor.KnxFlags.T_EN.mask | DataPointDescriptor.KnxFlags.T_PRI.mask);
                    toStore = true;
                }
            }
        }
        // True if any step above changed the node. This tells processPanel to store the file.
        return toStore;
    }
}
