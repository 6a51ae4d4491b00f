package com.zalnoren.mprm.net.message;

/**
 * A url on which the messaging end point accepts connections from peers.
 */
public interface Binding {
  void close();

  boolean isBound();

  /**
   * Returns the url under which a client reaches this binding on the given host.
   */
  String getClientURL(String host);
}
