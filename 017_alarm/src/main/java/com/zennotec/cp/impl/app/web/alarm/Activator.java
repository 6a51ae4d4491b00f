/*
 * Starts the alarm web page bundle. It sets the page alias, group, application and resource types,
 * id base, JSP page, instance and config types and pid on the base activator, then hands it the
 * context.
 */
package com.zennotec.cp.impl.app.web.alarm;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.alarm.jsp.Alarm;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        jspAlias = "/alarm";
        group = 2;
        appType = "CP-ALARM";
        resourceType = "alarm";
        // the page's component ids start at 36000 + 1
        startIndex = 36000;
        jsp = new Alarm();
        instanceType = 1;
        configType = 1;
        pid = "bje.cp.alarmweb.debug";
        super.start(bc);
    }

    /**
     * Builds a new alarm web application on each call.
     */
    public BaseWebApplication newInstance() {
        return new AlarmCPWebApplication();
    }
}
