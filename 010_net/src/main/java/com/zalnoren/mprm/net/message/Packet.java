package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * Several messages sent or received as one unit. A packet created on a connection is filled with
 * beginMessage or addMessage and sent with sendPacket; a received packet is read with
 * hasMoreMessages and getNextMessage.
 */
public interface Packet {
  Connection getConnection();

  Message getMessage(int index);

  int getSize();

  boolean hasMoreMessages() throws IOException;

  Message getNextMessage() throws IOException;

  Message beginMessage(int typeCode) throws IOException;

  Message beginMessage(String type) throws IOException;

  void addMessage(Message message);

  /**
   * Sends the packet; a sync packet returns the reply packet, an async one null.
   */
  Packet sendPacket() throws IOException;

  /**
   * Sends the messages added so far of an async packet.
   */
  void flushMessages() throws IOException;

  void cancel();
}
