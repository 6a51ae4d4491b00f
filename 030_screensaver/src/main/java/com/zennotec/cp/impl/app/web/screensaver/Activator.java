/*
 * Starts the screensaver page bundle: start assigns the inherited page settings for CP-SCR under
 * /screensaver with a new Screensaver page object and calls the inherited start after them;
 * newInstance returns a new ScreenSaverCPWebApplication on each call.
 */
package com.zennotec.cp.impl.app.web.screensaver;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.screensaver.jsp.Screensaver;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        jspAlias = "/screensaver";
        group = 0;
        appType = "CP-SCR";
        resourceType = "screensaver";
        // the page's component ids start at 56000 + 1
        startIndex = 56000;
        jsp = new Screensaver();
        instanceType = 0;
        configType = 0;
        pid = "bje.cp.screensaverweb.debug";
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new ScreenSaverCPWebApplication();
    }
}
