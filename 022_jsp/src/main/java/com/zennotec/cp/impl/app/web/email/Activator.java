/*
 * Registers the e-mail settings page at /email for CP-MAIL. start fills the inherited activator
 * fields, with component ids based at 32000 and instance and config types 0, and then calls
 * super.start. newInstance creates an EmailCPWebApplication.
 */
package com.zennotec.cp.impl.app.web.email;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.email.jsp.Email;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        jspAlias = "/email";
        group = 2;
        appType = "CP-MAIL";
        resourceType = "email";
        // the page's component ids start at 32000 + 1
        startIndex = 32000;
        jsp = new Email();
        instanceType = 0;
        configType = 0;
        pid = "bje.cp.emailweb.debug";
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new EmailCPWebApplication();
    }
}
