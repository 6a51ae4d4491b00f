package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;

import java.io.File;
import java.io.IOException;

/**
 * Converter to handle changes between version 3.0 and 3.1 of the Comfort|Point project format. Panels whose UPnP
 * service configuration uses the ComfortPanel12 URN get it replaced by the ComfortTouch12 URN.
 */
public class Converter3_0To3_1 extends AbstractConverter2 {

    /* Minor version for the project file conversion definition */
    private static final int MINOR_VERSION = 1;

    /* Always present panel configuration location of the UPnP service configuration file */
    private static final String UPNP_CONFIG_PATH = "configuration/always_present/services/CP-UPNP/config.xml";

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

        File upnp = new File(panel, UPNP_CONFIG_PATH);

        // Missing or zero-length UPnP files are skipped and stay unchanged.
        if(upnp.isFile() && upnp.length() != 0) {
            // Build config from file
            ConfigNode node = ConverterUtil.loadConfigNode(upnp);

            if(node != null) {
                Object prop = node.getProperty("URN");

                // Exact string match. Any other URN, or a missing one, is left as it is, and the
                // file is rewritten only when it was replaced.
                if(prop != null && prop.equals("urn:abb:device:ComfortPanel12:1")) {
                    node.setProperty("URN", "urn:abb:device:ComfortTouch12:1");
                    ConverterUtil.storeConfigNode(node, upnp);
                }
            }
        }
    }

}
