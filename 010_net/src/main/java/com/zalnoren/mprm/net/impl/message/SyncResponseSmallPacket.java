/*
 * Serves the messages of a small sync response buffer as a Packet, one at a time. The messages lie
 * between the buffer's position and two bytes before its limit, each followed by a two-byte size.
 * getNextMessage finds the next message's size by walking back from the end, then moves beginPos
 * past that message and its size. Once nothing remains, or on cancel, the buffer is finished.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

public class SyncResponseSmallPacket implements Packet {
  public SyncResponseSmallPacket(Buffer buffer, ConnectionImpl connection) {
    this.request = buffer;
    beginPos = buffer.position();
    endPos = buffer.limit() - 2;
    this.connection = connection;
  }

  // Packet interface
  public Connection getConnection() {
    return connection;
  }

  public Message getMessage(int messNum) {
    if (canceled) {
      return null;
    }
    if (messNum == currentMessageNum) {
      return currentMessage;
    }
    if (messNum == currentMessageNum+1) {
      try {
        return getNextMessage();
      }
      catch(IOException e) {
        connection.endPoint.log.error(e.toString(), e);
      }
    }
    return null;
  }

  /**
   * Counts the messages delivered so far plus one if any remain, not every remaining one. For
   * example, before the first read with data left it returns 1 (-1 + 2).
   */
  public int getSize() {
    if (hasMoreMessages()) {
      return currentMessageNum + 2;
    }
    else {
      return currentMessageNum + 1;
    }
  }

  public boolean hasMoreMessages() {
    if (canceled) {
      return false;
    }
    boolean hasMore = beginPos < endPos;
    // Reaching the end frees the request buffer through finish.
    if (!hasMore) {
      // mark the buffer as free
      try {
        request.finish();
      }
      catch(IOException e) {
        connection.endPoint.log.error(e.toString(), e);
      }
    }
    return hasMore;
  }

  public Message getNextMessage() throws IOException {
    if (canceled || beginPos >= endPos) {
      throw new IOException("No more messages.");
    }
    // walk back from the end over the size fields to find the size of the next message
    int messPos = endPos;
    int messSize = 0;
    // Data remains at this point, so the loop runs at least once.
    while (messPos > beginPos) {
      // Each step reads the size stored just before messPos and jumps back over that message and
      // its size field, so the last size read belongs to the message at beginPos. Example:
      // messages of 3 and 4 bytes from 0 with endPos 11; the sizes at 9 and 3 give messPos 5, then
      // 0, so messSize is 3 and beginPos becomes 5.
      messSize = BufferUtils.getUnsignedShort(request, messPos - 2);
      messPos -= messSize + 2;
    }
    currentMessage = new ReceivedMessageImpl(request, beginPos, beginPos+messSize);
    beginPos += messSize + 2;
    currentMessageNum += 1;
    return currentMessage;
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

  // private methods and members
  private int beginPos, endPos;
  private Buffer request;
  private int messageNum = 0;
  private Message currentMessage;
  /**
   * Starts at -1 so the first getNextMessage makes it 0, matching getMessage(0).
   */
  private int currentMessageNum = -1;
  private boolean canceled;
  private ConnectionImpl connection;

  // Packet CANCEL handling
  public void cancel() {
    canceled = true;
    try {
      request.finish();
    }
    catch(IOException e) {
      connection.endPoint.log.error(e.toString(), e);
    }
  }
}
