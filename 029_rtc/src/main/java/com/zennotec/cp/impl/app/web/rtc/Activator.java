/*
 * Starts the RTC page bundle: start assigns the inherited page settings for CP-RTC under /rtc in
 * group 2 with a new Rtc page object, calls the inherited start last, and newInstance returns a
 * new RTCCPWebApplication each call.
 */
package com.zennotec.cp.impl.app.web.rtc;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.rtc.jsp.Rtc;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        jspAlias = "/rtc";
        group = 2;
        appType = "CP-RTC";
        resourceType = "rtc";
        // the page's component ids start at 30100 + 1
        startIndex = 30100;
        jsp = new Rtc();
        instanceType = 1;
        configType = 1;
        pid = "bje.cp.rtcweb.debug";
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new RTCCPWebApplication();
    }
}
