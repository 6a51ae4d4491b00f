/*
 * Checks that BasicAuthenticationContext turns away wrong Basic credentials with a 401 and leaves
 * the session without an authorization. It also checks that a correct login opens the session for
 * later requests. A SimpleLogin that accepts one user and password pair stands in front of the
 * context, and all three requests share one fake session.
 */
package org.welnetra.services.webfw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.io.StringWriter;
import java.util.Base64;

import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.welnetra.services.webfw.channel.FakeHttp;

public class BasicAuthenticationContextTest {

    /**
     * Builds the Authorization header value: "Basic " followed by the Base64 form of the
     * "user:password" bytes in the platform's default charset.
     */
    private static String basic(String userAndPassword) {
        return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes());
    }

    @Test
    public void wrongPasswordGets401AndRightOneOpensTheSession() throws Exception {
        BasicAuthenticationContext context = new BasicAuthenticationContext(getClass());
        // Any pair other than admin/pw throws SecurityException; a match yields an Authorization
        // named after the user, with no roles.
        context.setSimpleLogin(new SimpleLogin() {
            public Authorization login(final String user, String password) throws Exception {
                if (!"admin".equals(user) || !"pw".equals(password)) throw new SecurityException("no");
                return new Authorization() {
                    public String getName() {
                        return user;
                    }

                    public boolean hasRole(String role) {
                        return false;
                    }

                    public String[] getRoles() {
                        return new String[0];
                    }
                };
            }
        });
        HttpSession session = FakeHttp.session("S1");
        // A one-element array lets the fake response record the status code it is given; the same
        // array is reused for each request.
        int[] status = new int[1];

        // Wrong password: handleSecurity returns false, sets 401 and puts no authorization
        // attribute into the session.
        assertFalse(context.handleSecurity(FakeHttp.request("GET", "/web", null, session, basic("admin:wrong")),
                FakeHttp.response(new StringWriter(), status)));
        assertEquals(401, status[0]);
        assertNull(session.getAttribute("org.osgi.service.useradmin.authorization"));

        // Right password: handleSecurity returns true and stores the user name as the remote user
        // attribute of the session.
        assertTrue(context.handleSecurity(FakeHttp.request("GET", "/web", null, session, basic("admin:pw")),
                FakeHttp.response(new StringWriter(), status)));
        assertEquals("admin", session.getAttribute("org.osgi.service.http.authentication.remote.user"));
        // the session stays logged in without the header
        assertTrue(context.handleSecurity(FakeHttp.request("GET", "/web", null, session),
                FakeHttp.response(new StringWriter(), status)));
    }
}
