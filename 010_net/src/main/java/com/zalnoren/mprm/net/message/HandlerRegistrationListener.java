package com.zalnoren.mprm.net.message;

/**
 * Told when a handler for a message type is registered (event 1) or unregistered (event 2) on the
 * peer.
 */
public interface HandlerRegistrationListener {
  void event(int event, String type, Connection connection);
}
