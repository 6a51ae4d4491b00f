package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * A <code>MessageCanceledException</code> is thrown when trying to send or 
 * receive message from a connection for which an incoming or outgoing message
 * is canceled.
 * <p/>
 * 
 * @see Message#cancel() 
 *
 */
public class MessageCanceledException extends IOException {
  /**
   * Being an IOException, it also reaches any handler that catches IOException.
   */
  public MessageCanceledException(String message) {
    super(message);
  }

  public MessageCanceledException() {
    super();
  }
}
