/*
 * Fills in the page settings the base activator works with and then starts it; newInstance hands
 * out a new VoiceMessageCPWebApplication on every call.
 */
package com.zennotec.cp.impl.app.web.voicemsg;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.voicemsg.jsp.Voicemsg;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
    public void start(BundleContext bc) throws Exception {
        jspAlias = "/voicemsg";
        group = 2;
        appType = "CP-VOICEMSG";
        resourceType = "voicemsg";
        // the page's component ids start at 44000 + 1
        startIndex = 44000;
        jsp = new Voicemsg();
        instanceType = 1;
        configType = 1;
        pid = "bje.cp.voicemsgweb.debug";
        // The settings are assigned before this call, so they are already in place when the base
        // start runs.
        super.start(bc);
    }

    public BaseWebApplication newInstance() {
        return new VoiceMessageCPWebApplication();
    }
}
