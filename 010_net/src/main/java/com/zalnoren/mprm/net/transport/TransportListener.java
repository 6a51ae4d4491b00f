package com.zalnoren.mprm.net.transport;

/**
 * Receives the data and the closing of transport connections.
 */
public interface TransportListener {
  /**
   * @param connection the connection the data came from
   * @param in the received data
   * @param out an outgoing buffer of the same connection, for the reply
   */
  void dataReceived(TransportConnection connection, Buffer in, Buffer out);

  void connectionClosed(TransportConnection connection, int reason, String message);
}
