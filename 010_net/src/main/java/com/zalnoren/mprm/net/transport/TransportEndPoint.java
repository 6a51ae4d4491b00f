package com.zalnoren.mprm.net.transport;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The common part of a transport connection and a transport binding, as opened by the
 * ConnectorService for a transport url.
 */
public interface TransportEndPoint extends Connection {
  /**
   * Makes the end point ready for data; from then on the listener receives its events.
   */
  void setup(TransportListener listener) throws IOException;

  String getURL();

  String getPort();

  String getTransportType();

  void close();

  boolean isClosed();

  TransportListener getListener();
}
