package com.zennotec.cp.impl.app.web;

import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;

/**
 * Stand-in for the panel's user administration: one web access user whose name and password are
 * the settings mbs.webaccess.user (default "admin") and mbs.webaccess.password (no default: without
 * it nobody logs in).
 */
public class WebAccessLogin implements SimpleLogin {

    public static final String ROLE = "webaccess";

    public Authorization login(final String userName, String password) throws Exception {
        String user = System.getProperty("mbs.webaccess.user", "admin");
        String secret = System.getProperty("mbs.webaccess.password");
        if (secret == null || !user.equals(userName) || !secret.equals(password)) {
            throw new SecurityException("Login failed for " + userName);
        }
        return new Authorization() {
            public String getName() {
                return userName;
            }

            public boolean hasRole(String name) {
                return ROLE.equals(name);
            }

            public String[] getRoles() {
                return new String[] {ROLE};
            }
        };
    }
}
