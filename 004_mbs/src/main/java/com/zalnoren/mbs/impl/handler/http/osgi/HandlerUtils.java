package com.zalnoren.mbs.impl.handler.http.osgi;

import java.net.InetAddress;
import java.net.URL;
import java.net.URLStreamHandler;

import org.osgi.service.url.URLStreamHandlerService;

/**
 * URL comparison for the handler services (http and https): hosts are equal when they resolve to
 * the same address, or, when one does not resolve, when their names are equal ignoring case.
 */
public class HandlerUtils {

    public static boolean equals(URL u1, URL u2, URLStreamHandler handler) {
        String ref1 = u1.getRef();
        String ref2 = u2.getRef();
        return (ref1 == null ? ref2 == null : ref1.equals(ref2)) && sameFile(u1, u2, handler);
    }

    /** The address of the URL's host, or null when it has none or it cannot be resolved. */
    public static InetAddress getHostAddress(URL url) {
        String host = url.getHost();
        if (host == null || host.length() == 0) {
            return null;
        }
        try {
            return InetAddress.getByName(host);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean hostsEqual(URL u1, URL u2) {
        String h1 = u1.getHost();
        String h2 = u2.getHost();
        if (h1 == null || h2 == null) {
            return h1 == h2;
        }
        InetAddress a1 = getHostAddress(u1);
        InetAddress a2 = getHostAddress(u2);
        if (a1 != null && a2 != null) {
            return a1.equals(a2);
        }
        return h1.equalsIgnoreCase(h2);
    }

    /** Equal protocol, host, port (an unset port counts as the default one) and file. */
    public static boolean sameFile(URL u1, URL u2, URLStreamHandler handler) {
        String p1 = u1.getProtocol();
        String p2 = u2.getProtocol();
        if (p1 == null ? p2 != null : !p1.equalsIgnoreCase(p2)) {
            return false;
        }
        String f1 = u1.getFile();
        String f2 = u2.getFile();
        if (f1 == null ? f2 != null : !f1.equals(f2)) {
            return false;
        }
        if (port(u1, handler) != port(u2, handler)) {
            return false;
        }
        return hostsEqual(u1, u2);
    }

    private static int port(URL u, URLStreamHandler handler) {
        if (u.getPort() != -1) {
            return u.getPort();
        }
        return handler instanceof URLStreamHandlerService
                ? ((URLStreamHandlerService) handler).getDefaultPort() : u.getDefaultPort();
    }
}
