package com.zalnoren.mprm.net.message;

/**
 * Told when data of a message being received arrives.
 */
public interface MessageReaderListener {
  void dataReceived(Message message);
}
