package com.zalnoren.mprm.net.transport;

/**
 * Implemented by transport connections that expose properties of the connection.
 */
public interface TransportProperties {
  Object getConnectionProperty(String name);
}
