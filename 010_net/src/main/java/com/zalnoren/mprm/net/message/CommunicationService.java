package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * The messaging end point: binds urls for peers, opens connections to them and holds the message
 * handlers.
 */
public interface CommunicationService {
  /**
   * Listens for peers on the url, e.g. "tcp://:1502".
   */
  Binding bind(String url) throws IOException;

  Binding getBinding(String url);

  void close();

  /**
   * Connects to a peer, e.g. "tcp://host:1502".
   */
  Connection openConnection(String url) throws IOException;

  /**
   * Returns the open connection to the url, or opens one.
   */
  Connection getConnection(String url) throws IOException;

  /**
   * Sets the handler of the messages with a type code from 1 to 254.
   */
  void registerControlHandler(MessageHandler handler);

  void registerMessageHandler(MessageHandler handler, String[] messageTypes);

  void unregisterMessageHandler(MessageHandler handler);
}
