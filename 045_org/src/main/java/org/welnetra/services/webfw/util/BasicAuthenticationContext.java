/*
 * An OSGi HttpContext that admits a request when its session already holds an Authorization under
 * the user-admin key, and otherwise checks the Basic credentials from the Authorization header
 * against the SimpleLogin given to setSimpleLogin. A successful login stores the authorization and
 * user name in the session and in the request attributes named by the OSGi HTTP service. Any other
 * outcome answers 401 with a WWW-Authenticate challenge. Resources are found through the class
 * given to the constructor.
 */
package org.welnetra.services.webfw.util;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.service.http.HttpContext;
import org.osgi.service.useradmin.Authorization;

/**
 * Basic authentication used for web front-ends to secure the access to certain resources.
 */
public class BasicAuthenticationContext implements HttpContext {
    private SimpleLogin simpleLogin;
    /**
     * Full challenge header value sent with the 401; setRealm replaces the whole value, so a new
     * value must include the Basic scheme itself.
     */
    private String realm = "Basic realm=\"mBedded Server\"";
    /**
     * Class whose getResource locates resources for the HTTP service.
     */
    private Class loader;


    public BasicAuthenticationContext(Class loader) {
        this.loader = loader;
    }

    public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res)
        throws IOException {

        HttpSession session = req.getSession();

        Object tmp = session.getAttribute("org.osgi.service.useradmin.authorization");
        // An earlier login in this session skips header parsing entirely.
        if ((tmp != null) && tmp instanceof Authorization) {
            return true;
        }

        String header = null;
        // Decoding failures are ignored, which leaves header null and leads to the challenge.
        try {
            header = BasicAuthenticationUtil.getAuthData(req);
        }
        catch(Exception exc) {
        }
        // Without a SimpleLogin set, every request lacking a session authorization gets the 401
        // challenge.
        if (simpleLogin != null) {
            if (header != null) {
                String username = null;
                String password = null;
                // Splits at the first colon, so the password may itself contain colons: "user:a:b"
                // gives user "user" and password "a:b". Without a colon both stay null and are
                // passed to login as null.
                int index = header.indexOf(':');
                if (index != -1) {
                    username = header.substring(0, index);
                    password = header.substring(index + 1);
                }

                try {
                    // Any exception from login counts as a failed login; it is printed and the
                    // request falls through to the challenge.
                    com.zalnoren.mbs.services.useradmin.Authorization authz =
                        simpleLogin.login(username, password);
                    session = req.getSession(true);
                    session.setAttribute("org.osgi.service.useradmin.authorization", authz);
                    session.setAttribute("org.osgi.service.http.authentication.remote.user", username);
                    req.setAttribute("org.osgi.service.http.authentication.type", "Basic");
                    req.setAttribute("org.osgi.service.useradmin.authorization", authz);
                    req.setAttribute("org.osgi.service.http.authentication.remote.user", username);

                    return true;
                }
                catch(Exception exc) {
                    exc.printStackTrace();
                }
            }
        }

        // The challenge has an empty body and is flushed so the response is committed before false
        // is returned.
        res.setHeader("WWW-Authenticate", realm);
        res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        res.setContentLength(0);
        res.flushBuffer();
        return false;
    }

    public URL getResource(String name) {
        return loader.getResource(name);
    }

    public String getMimeType(String name) {
        return null;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setSimpleLogin(SimpleLogin simpleLogin) {
        this.simpleLogin = simpleLogin;
    }
}
