/*
 * Starts the sysprefs page bundle: start assigns the inherited page settings for CP-SYS-PREFS
 * under /sysprefs in group 0 with a new Sysprefs page object, then calls the inherited start;
 * newInstance returns a new SysprefsCPWebApplication each call.
 */
package com.zennotec.cp.impl.app.web.sysprefs;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.sysprefs.jsp.Sysprefs;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        jspAlias = "/sysprefs";
        group = 0;
        appType = "CP-SYS-PREFS";
        resourceType = "sysprefs";
        // the page's component ids start at 34000 + 1
        startIndex = 34000;
        jsp = new Sysprefs();
        instanceType = 0;
        configType = 0;
        pid = "bje.cp.sysprefsweb.debug";
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new SysprefsCPWebApplication();
    }
}
