/*
 * Normalises the plain-display settings of every CP-VALTXT config in a panel. processPanel loads
 * each file and hands the node to processControlFrame, which edits the PLAIN child in memory. The
 * file is written back only when that method reports a change. Controls whose DISPLAY_TYPE is set
 * to something other than 1 are never modified.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;

/**
 * Converter for CP-VALTXT plain displays: stores the data type as a Byte and
 * removes the range properties when the data type is 1.
 */
public class Converter3_17To3_18 extends AbstractConverter2
{
    private static final int MINOR_VERSION = 18;

    /**
     * Path relative to the panel directory; each entry in it is loaded as one control config.
     */
    private static final String CP_VALTXT_DIR = "configuration/multiples/CP-VALTXT";

    private static final String DISPLAY_TYPE = "DISPLAY_TYPE";
    private static final String PLAIN = "PLAIN";
    private static final String DATATYPE = "DATATYPE_AREA1";

    private static final String UNIT = "AREA1_UNIT";
    private static final String VALUE_MIN = "AREA1_VALUE_MIN";
    private static final String VALUE_MAX = "AREA1_VALUE_MAX";
    private static final String DISPLAY_MIN = "AREA1_DSP_MIN";
    private static final String DISPLAY_MAX = "AREA1_DSP_MAX";
    private static final String DP0_VALUE_MIN = "$DP0_VALUE_MIN";
    private static final String DP0_VALUE_MAX = "$DP0_VALUE_MAX";
    private static final String DP0_DISPLAY_MIN = "$DP0_DISPLAY_MIN";
    private static final String DP0_DISPLAY_MAX = "$DP0_DISPLAY_MAX";

    protected int getMinorVersion()
    {
        return MINOR_VERSION;
    }

    protected void processPanel(File panel) throws IOException
    {
        File valtxtDir = new File(panel, CP_VALTXT_DIR);
        // A panel without this directory is left unchanged.
        if (valtxtDir.exists())
        {
            File[] configFiles = valtxtDir.listFiles();
            for (int i = 0; i < configFiles.length; i++)
            {
                ConfigNode node = ConverterUtil.loadConfigNode(configFiles[i]);

                boolean toStore = processControlFrame(node);

                if (toStore)
                    ConverterUtil.storeConfigNode(node, configFiles[i]);
            }
        }
    }

    private boolean processControlFrame(ConfigNode node)
    {
        boolean changed = false;

        Byte type = (Byte) node.getProperty(DISPLAY_TYPE);

        // A missing DISPLAY_TYPE is treated like 1. In that case the PLAIN child is expected to
        // exist, because getProperty is called on it directly.
        if (type == null || type == 1)
        {
            ConfigNode plain = node.getChild(PLAIN);
            Object value = plain.getProperty(DATATYPE);

            // Integer values are converted to Byte.
            if (value instanceof Integer)
            {
                // byteValue keeps the low 8 bits: Integer 1 becomes Byte 1, while 300 would become
                // 44.
                value = new Byte(((Integer) value).byteValue());
                plain.setProperty(DATATYPE, value);

                changed = true;
            }

            // A value already stored as a Byte passes through unchanged. A missing DATATYPE gives
            // null and ends processing with no removals.
            Byte byteValue = (Byte) value;

            if (byteValue != null)
            {
                if (byteValue == 1)
                {
                    // Remove the unused properties.
                    String[] props = new String[]
                    {
                        UNIT,
                        VALUE_MIN,
                        VALUE_MAX,
                        DISPLAY_MIN,
                        DISPLAY_MAX,
                        DP0_VALUE_MIN,
                        DP0_VALUE_MAX,
                        DP0_DISPLAY_MIN,
                        DP0_DISPLAY_MAX
                    };

                    for (String prop : props)
                    {
                        Object propValue = plain.getProperty(prop);
                        // Only properties actually present count as a change, so a config that was
                        // already converted is not rewritten.
                        if (propValue != null)
                        {
                            plain.remove(prop);
                            changed = true;
                        }
                    }
                }
            }
        }

        return changed;
    }
}
