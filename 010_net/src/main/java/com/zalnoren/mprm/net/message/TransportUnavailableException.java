package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * A <code>TransportUnavailableException</code> is thrown when trying to either:
 * 1)pass or retrieve a packet to/from a HttpTransport if the apropriate channel of communication
 * (connection via HttpTransport) is unavailable or 2)send or receive a message to/from the transport if
 * the apropriate session is unavailable.
 * <p/>
 * This exception is also thrown when trying to create input/output streams
 * over Socket but the socket is closed.
 * <p/>
 * This exception should be causing to stop the processing of all active connections and messages of a session
 * because the transport or the session is not valid anymore.
 *
 */
public class TransportUnavailableException extends IOException {
  /**
   * Extends IOException, so it travels through ordinary I/O throws clauses; handlers must catch it
   * before IOException to stop the whole session.
   */
  public TransportUnavailableException() {
          super();
  }

  public TransportUnavailableException(String message) {
          super(message);
  }
}
