/*
 * Configures the PIN web application: start sets the inherited fields (alias /pin, page Pin, start
 * index 46000 and others) and only then calls super.start, and newInstance returns a new
 * PinCPWebApplication on each call.
 */
package com.zennotec.cp.impl.app.web.pin;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.pin.jsp.Pin;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        jspAlias = "/pin";
        group = 2;
        appType = "CP-PIN";
        resourceType = "pin";
        startIndex = 46000;
        jsp = new Pin();
        instanceType = 0;
        configType = 0;
        pid = "bje.cp.pinweb.debug";
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new PinCPWebApplication();
    }

}
