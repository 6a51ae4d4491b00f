/*
 * Registers the browser settings page as a web application. start fills the inherited activator
 * fields (alias, app type, resource type, id base, page renderer, instance and config types, debug
 * pid) and then calls super.start. newInstance supplies a fresh BrowserCPWebApplication.
 */
package com.zennotec.cp.impl.app.web.browser;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.browser.jsp.Browser;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        jspAlias = "/browser";
        group = 2;
        appType = "CP-INTERNET";
        resourceType = "browser";
        // the page's component ids start at 11400 + 1
        startIndex = 11400;
        jsp = new Browser();
        instanceType = 1;
        configType = 1;
        pid = "bje.cp.browserweb.debug";
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new BrowserCPWebApplication();
    }
}
