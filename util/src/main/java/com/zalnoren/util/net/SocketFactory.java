package com.zalnoren.util.net;

/**
 * A factory of the sockets a protocol handler connects with.
 */
public interface SocketFactory {
}
