/*
 * Starts the stimer page bundle: start assigns the inherited page settings for CP-SRTTMR under
 * /stimer in group 2 with a new Stimer page object and calls the inherited start last; newInstance
 * returns a new StimerCPWebApplication each call.
 */
package com.zennotec.cp.impl.app.web.stimer;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.stimer.jsp.Stimer;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        jspAlias = "/stimer";
        group = 2;
        appType = "CP-SRTTMR";
        resourceType = "stimer";
        // the page's component ids start at 50000 + 1
        startIndex = 50000;
        jsp = new Stimer();
        instanceType = 1;
        configType = 1;
        pid = "bje.cp.stimerweb.debug";
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new StimerCPWebApplication();
    }
}
