/*
 * Presents a chunked sync response as a Packet that the waiting caller reads message by message
 * while another thread reassembles the chunks. The reassembly side advances the state, counts
 * ready messages in messageNum and wakes waiters with notifyAll. The caller side counts delivered
 * messages in readingMessageNum. In hasMoreMessages and getNextMessage it waits, skips the rest of
 * a delivered message or moves to the next one until a result is known. The packet itself is
 * handed to the request once, and every method that would add, send or flush messages throws.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

public class SyncResponseChunkedPacket extends SyncResponseChunked
implements Packet
{
  SyncResponseChunkedPacket(ConnectionImpl con, int packetId, SendOutputStream syncRequest)
  throws IOException
  {
    super(con, packetId, syncRequest);
  }

  /**
   * Hands the packet itself, not a message, to the request on the first call; later calls only
   * log.
   */
  protected void dispatchMessageToApplication() {
    if (!returnedToCaller) {
      returnedToCaller = true;
      syncRequest.setSyncResponse(this);
    }
    connection.endPoint.log.debug("------------> dispatchMessageToApplication: ");
  }

  /**
   * notifyAll needs this object's monitor, so callers must hold the lock on this packet. The
   * increment lets a waiting getNextMessage see that a new message is ready.
   */
  protected void setDispatchingMessageState(int newState) {
    super.setDispatchingMessageState(newState);
    messageNum++;
    notifyAll();
    connection.endPoint.log.debug("------------> set dispatching message state: " + newState);
  }

  /**
   * Wakes waiters so they see the finished state and return false or throw EOFException.
   */
  protected void packetFinished() {
    super.packetFinished();
    notifyAll();
  }

  // Packet interface
  public Connection getConnection() {
    return connection;
  }

  /**
   * Only the last delivered message or the next one is reachable. For example, with
   * readingMessageNum 2, index 1 returns the current message, index 2 reads the next one and index
   * 0 returns null.
   */
  public Message getMessage(int messageNum) {
    if (messageNum == readingMessageNum-1) {
      return currentMessage;
    }
    if (messageNum == readingMessageNum) {
      try {
        return getNextMessage();
      }
      catch(IOException e) {
      }
    }
    return null;
  }

  /**
   * When every ready message has been delivered, hasMoreMessages blocks until the next message or
   * the end is known, so the returned count can include it.
   */
  public int getSize() {
    if (readingMessageNum == messageNum) {
      try {
        // ensuring the re-assembler thread has provided all
        // messages or the response stream is broken.
        hasMoreMessages();
      }
      catch(Exception e) {
        connection.endPoint.log.error(e.toString(), e);
      }
    }
    return messageNum;
  }

  public boolean hasMoreMessages() throws IOException {
    synchronized(this) {
      // Loops until an answer is known. States 1, 2, 4 and 6 wait for a notify; an interrupt ends
      // the wait with an InterruptedIOException and keeps the thread's interrupt status.
      for(;;) {
        switch(getState()) {
          case WAITING_MESSAGE_START :
          case BUFFERING_CHUNKED_MESSAGE :
          case WAITING_NEXT_MESSAGE_CHUNK :
          case WAITING_END_OF_CHUNKED_MESSAGE :
            try {
              connection.endPoint.log.debug("------------> To wait in state: " + getState());
              wait();
            }
            catch(InterruptedException e) {
              Thread.currentThread().interrupt();
              throw new InterruptedIOException("Interrupted while waiting for the packet.");
            }
            break;
          // A ready message that is not yet delivered means true; otherwise the delivered
          // message's unread rest is skipped and the loop checks the new state.
          case DISPATCHING_CHUNKED_MESSAGE :
          case DISPATCHING_SINGLE_MESSAGE :
            if (readingMessageNum < messageNum) {
              return true;
            }
            skipEndOfMessage();
            break;
          case READING_CHUNKED_MESSAGE_FINISHED :
          case READING_SINGLE_MESSAGE_FINISHED :
            moveToNextMessage();
            break;
          case PACKET_FINISHED :
            return false;
          case PACKET_ABORTED :
            throw new IOException("Sending of packet is aborted by peer.");
        }
      }
    }
  }

  public Message getNextMessage() throws IOException {
    synchronized(this) {
      for(;;) {
        switch(getState()) {
          case WAITING_MESSAGE_START :
          case BUFFERING_CHUNKED_MESSAGE :
          case WAITING_NEXT_MESSAGE_CHUNK :
          case WAITING_END_OF_CHUNKED_MESSAGE :
            try {
              connection.endPoint.log.debug("------------> To wait in state: " + getState());
              wait();
            }
            catch(InterruptedException e) {
              Thread.currentThread().interrupt();
              throw new InterruptedIOException("Interrupted while waiting for the packet.");
            }
            break;
          case DISPATCHING_CHUNKED_MESSAGE :
          case DISPATCHING_SINGLE_MESSAGE :
            // readingMessageNum below messageNum means the current message is ready but not yet
            // handed out; returning it counts it as delivered.
            if (readingMessageNum < messageNum) {
              readingMessageNum++;
              return currentMessage;
            }
            skipEndOfMessage();
            break;
          case READING_CHUNKED_MESSAGE_FINISHED :
          case READING_SINGLE_MESSAGE_FINISHED :
            moveToNextMessage();
            break;
          case PACKET_FINISHED :
            throw new EOFException("Packet finished.");
          case PACKET_ABORTED :
            throw new IOException("Sending of packet is aborted by peer.");
        }
      }
    }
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

  /**
   * Acts only on the current message: it is invalidated and, in a dispatching state, its unread
   * rest is skipped so reading can go on. On an I/O error the packet is canceled.
   */
  void cancelCurrentMessage(ChunkedReceiveMessageImpl mess) {
    synchronized(this) {
      // the message is released by the app layer
      if (mess != currentMessage) {
        return; // the message was invalidated before or not a valid
      }
      mess.invalidate(true);
      switch(getState()) {
        case DISPATCHING_CHUNKED_MESSAGE :
        case DISPATCHING_SINGLE_MESSAGE :
          try {
            skipEndOfMessage();
          }
          catch(IOException e) {
            connection.endPoint.log.error(e.toString(), e);
            cancel();
          }
        default:
          return;
      }
    }
  }

  private int messageNum = 0;
  private int readingMessageNum = 0;
  private boolean returnedToCaller = false;
}
