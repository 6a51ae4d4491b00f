package com.zalnoren.mprm.net.transport;

import java.io.IOException;

/**
 * A transport connection to one peer.
 */
public interface TransportConnection extends TransportEndPoint {
  /**
   * Returns an empty outgoing buffer of at most the connection MTU. Finishing it sends its content.
   */
  Buffer getBufferedOutput() throws IOException;

  String getAddress();

  void setConnectionContext(Object context);

  Object getConnectionContext();

  int getVersion();
}
