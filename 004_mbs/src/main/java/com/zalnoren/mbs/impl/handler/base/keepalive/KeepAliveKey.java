/*
 * Identifies a reusable connection by protocol, lower-cased host and port, so URLs differing only
 * in path, query or host case map to one keep-alive entry.
 */
package com.zalnoren.mbs.impl.handler.base.keepalive;

import java.net.URL;

/**
 * Key of the keep-alive cache: connections are shared by protocol, host and port.
 */
class KeepAliveKey {

    private final String protocol;
    private final String host;
    private final int port;

    KeepAliveKey(URL url) {
        protocol = url.getProtocol();
        host = url.getHost().toLowerCase();
        // An unset port (-1) is replaced by the protocol's default, so an explicit default port
        // and an omitted one give equal keys.
        port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof KeepAliveKey)) {
            return false;
        }
        KeepAliveKey k = (KeepAliveKey) obj;
        return port == k.port && protocol.equals(k.protocol) && host.equals(k.host);
    }

    public int hashCode() {
        return protocol.hashCode() ^ host.hashCode() ^ port;
    }
}
