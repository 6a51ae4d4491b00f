package com.zalnoren.mprm.net.transport;

/**
 * A transport end point that accepts connections from peers.
 */
public interface TransportBinding extends TransportEndPoint {
  /**
   * Returns the url under which a client reaches this binding on the given host.
   */
  String getClientURL(String host);
}
