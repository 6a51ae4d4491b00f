/*
 * Renames the DP3 and DP4 data point nodes of the DESP (CP-DES) config to DP14 and DP15 when
 * converting to minor version 6. Panels without the CP-DES directory, or with a missing or empty
 * config, are left as they are.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;

/**
 * This converter does following<br/>
 * - updates DESP configs, replaces DP3 and DP4 with DP14 and DP15<br/>
 *
 */
public class Converter2_5To2_6 extends AbstractConverter2 {

    private static final int MINOR_VERSION = 6;

    private static final String CP_DES_DIR = "configuration/singletons/CP-DES";

    private static final String CP_DES_FILE = CP_DES_DIR + "/config.xml"; //$NON-NLS-N$

    @Override
    protected int getMinorVersion() {
        return MINOR_VERSION;
    }

    @Override
    protected void processPanel(File panel) throws IOException {
        File desDir = new File(panel, CP_DES_DIR);
        if (desDir.isDirectory()) {
            File des = new File(panel, CP_DES_FILE); // DESP config
            if (!des.isFile() || (des.length() == 0)) {
                return;
            }
            ConfigNode desNode = ConverterUtil.loadConfigNode(des);
            ConfigNode dpNode = desNode.getChild("DATA_POINTS");
            if (dpNode != null) {
                /* check DP3 node */
                ConfigNode dp3Node = dpNode.getChild("DP3");
                // Only the node name changes, so its properties and children stay as they were.
                if (dp3Node != null) {
                    dp3Node.setName("DP14");
                }
                /* check DP4 node */
                ConfigNode dp4Node = dpNode.getChild("DP4");
                if (dp4Node != null) {
                    dp4Node.setName("DP15");
                }
            }
            /* Save DESP config */
            ConverterUtil.storeConfigNode(desNode, des);
        }
    }
}
