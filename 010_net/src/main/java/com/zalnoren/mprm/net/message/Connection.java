package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * A connection between two messaging end points. Messages, packets and channels are created on a
 * connection and sent through it.
 */
public interface Connection {
  /**
   * Creates a message of the given type code to be sent through this connection. Code 0 is
   * reserved for the internal messages; the codes 1..254 go to the peer's control handler.
   */
  Message createMessage(int type, boolean sync) throws IOException;

  /**
   * Creates a message of the given type to be sent through this connection. The peer hands it to
   * the handler registered for this type.
   */
  Message createMessage(String type, boolean sync) throws IOException;

  Packet createPacket();

  Packet createPacket(boolean sync) throws IOException;

  /**
   * Opens a byte channel to the handler of the given type on the peer.
   */
  Channel createChannel(String type) throws IOException;

  void send(Message message) throws IOException;

  void send(Packet packet) throws IOException;

  Message sendSync(Message message) throws IOException;

  Packet sendSync(Packet packet) throws IOException;

  void close();

  String getAddress();

  String getId();

  String getPort();

  String getTransportType();

  String getURL();

  boolean isClosed();

  void setConnectionContext(Object context);

  Object getConnectionContext();

  Object getConnectionProperty(String name);

  long getLastUsageTimestamp();

  /**
   * Asks the peer to report the registration and unregistration of handlers for the type.
   */
  void addHandlerRegistrationListener(String type, HandlerRegistrationListener listener)
      throws IOException;

  void removeHandlerRegistrationListener(String type, HandlerRegistrationListener listener)
      throws IOException;
}
