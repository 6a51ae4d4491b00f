package com.zalnoren.mbs.impl.handler.base.authentication;

import java.net.URL;

/**
 * HTTP Basic authentication for a server or a proxy. credentials is the Base64 text of
 * "user:password"; it may be sent before the server asks for it.
 */
public class BasicAuthentication extends AuthenticationInfo {

    private final String credentials;

    public BasicAuthentication(boolean isProxy, String host, int port, String realm,
            String credentials) {
        super(isProxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, host, port, realm);
        this.credentials = credentials;
    }

    public BasicAuthentication(boolean isProxy, URL url, String realm, String credentials) {
        this(isProxy, url.getHost(), url.getPort(), realm, credentials);
    }

    public boolean supportsPreemptiveAuthorization() {
        return true;
    }

    public String getHeaderName() {
        return type == PROXY_AUTHENTICATION ? "Proxy-Authorization" : "Authorization";
    }

    public String getHeaderValue() {
        return "Basic " + credentials;
    }
}
