/*
 * Serves a received single-message sync response as both the message and a one-message Packet.
 * hasMoreMessages is true only until getNextMessage has returned the message once, and a second
 * call throws IOException. getMessage(0) and getSize stay fixed at the message and 1. Methods that
 * add, send or flush messages throw.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

public class SyncResponseSmallMessagePacket extends ReceivedMessageImpl implements Packet {
  public SyncResponseSmallMessagePacket(Buffer buffer, int messBeginPos, int messEndPos,
                                        Connection connection)
  throws IOException
  {
    super(buffer, messBeginPos, messEndPos);
    this.connection = connection;
  }

  // Packet interface
  public Connection getConnection() {
    return connection;
  }

  public Message getMessage(int messNum) {
    if (messNum == 0) {
      return this;
    }
    return null;
  }

  public int getSize() {
    return 1;
  }

  public boolean hasMoreMessages() throws IOException {
    return !messageGot;
  }

  public Message getNextMessage() throws IOException {
    if (!messageGot) {
      messageGot = true;
      return this;
    }
    throw new IOException("No more messages in the packet.");
  }

  public Message beginMessage(int messageId) throws IOException {
    throw new RuntimeException("Can't add messages to response packet.");
  }

  public Message beginMessage(String messageId) throws IOException {
    throw new RuntimeException("Can't add messages to response packet.");
  }

  public void addMessage(Message message) {
    throw new RuntimeException("Can't add messages to response packet.");
  }

  public Packet sendPacket() {
    throw new RuntimeException("Can't send a response packet.");
  }

  public void flushMessages() {
    throw new RuntimeException("Can't flush a response packet.");
  }

  // ReceivedMessageImpl methods implementations

  public void cancel() {
    // The stream is finished first and nullBuffer is called after it.
    finished();
    ris.nullBuffer();
  }

  void finished() {
    ris.finished();
  }

  private Connection connection;

  /**
   * Set by the first getNextMessage and never reset.
   */
  private boolean messageGot;
}
