package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * Handles the messages and channels of the types it is registered for, either with
 * CommunicationService.registerMessageHandler or as a service with the property
 * <code>mprm.message.type</code> (String or String[]). A handler that is also a CloseListener is
 * told of closed connections.
 */
public interface MessageHandler {
  /**
   * @param response the packet to write the reply into
   */
  void processMessage(Connection connection, Message message, Packet response) throws IOException;

  void openChannel(Connection connection, Channel channel) throws IOException;
}
