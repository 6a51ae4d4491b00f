/*
 * Starts the network page bundle: start fills in the inherited page settings for CP-SYS-NET under
 * /network with a new Network page object, and newInstance returns a new NetworkCPWebApplication
 * on each call.
 */
package com.zennotec.cp.impl.app.web.network;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.network.jsp.Network;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        jspAlias = "/network";
        group = 0;
        appType = "CP-SYS-NET";
        resourceType = "network";
        // the page's component ids start at 54000 + 1
        startIndex = 54000;
        jsp = new Network();
        instanceType = 0;
        configType = 0;
        pid = "bje.cp.networkweb.debug";
        // Called last, so every setting above is already assigned when the inherited start runs.
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new NetworkCPWebApplication();
    }
}
