/*
 * Registers the fault and alarm page under /faultalarm for application type CP-MSGCNTR, with
 * component ids counted from 40000, and supplies FaultalarmCPWebApplication through newInstance.
 */
package com.zennotec.cp.impl.app.web.faultalarm;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.faultalarm.jsp.Faultalarm;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        jspAlias = "/faultalarm";
        group = 2;
        appType = "CP-MSGCNTR";
        resourceType = "faultalarm";
        // the page's component ids start at 40000 + 1
        startIndex = 40000;
        jsp = new Faultalarm();
        instanceType = 0;
        configType = 0;
        pid = "bje.cp.faultalarmweb.debug";
        // Every setting is assigned before super.start(bc) receives the bundle context.
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new FaultalarmCPWebApplication();
    }
}
