/*
 * On each request it looks up the current SimpleLogin service, lets the Basic authentication base
 * class check the request, and on success records the HTTP session as logged in, so later web
 * events of that session pass SessionHandler's check.
 */
package com.zennotec.cp.app.web.wgui;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zennotec.cp.app.web.SessionHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.welnetra.services.webfw.util.BasicAuthenticationContext;

/**
 * The HTTP context of the web access pages: HTTP Basic login through the SimpleLogin service. A
 * session that logged in is a valid session of the web access.
 */
public class BJEHttpContext extends BasicAuthenticationContext {

    public BJEHttpContext() {
        super(BJEHttpContext.class);
        setRealm("Basic realm=\"Web Access\"");
    }

    public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // Looked up per request, so a replaced login service takes effect; null when none is
        // registered.
        setSimpleLogin(getSimpleLogin());
        boolean ok = super.handleSecurity(req, res);
        if (ok) {
            // getSession(true) creates the session if needed, so a first authenticated request
            // also gets its marker.
            SessionHandler.sessionLoggedIn(req.getSession(true));
        }
        return ok;
    }

    private static SimpleLogin getSimpleLogin() {
        Bundle bundle = FrameworkUtil.getBundle(BJEHttpContext.class);
        BundleContext bc = bundle != null ? bundle.getBundleContext() : null;
        if (bc == null) {
            return null;
        }
        ServiceReference ref = bc.getServiceReference(SimpleLogin.class.getName());
        if (ref == null) {
            return null;
        }
        SimpleLogin login = (SimpleLogin) bc.getService(ref);
        bc.ungetService(ref);
        return login;
    }
}
