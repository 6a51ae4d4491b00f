package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.MessageCanceledException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Chunked incoming message input stream.
 */
public class ChunkedMessageInputStream extends InputStream {
  // The packet related with the stream.
  protected ChunkedReceivePacket packet;
  // The message related with the stream.
  private ChunkedReceiveMessageImpl message;
  // True if the message is canceled else false.
  private boolean canceled;
  
  /**
   * Constructs ChunkedMessageInputStream with given packet and associated 
   * ChunkedReceiveMessageImpl.
   * @param packet the packet.
   * @param message the associated ChunkedReceiveMessageImpl.
   */
  public ChunkedMessageInputStream(ChunkedReceivePacket packet, ChunkedReceiveMessageImpl message) {
    // message may be null, as for channels; close() then needs an override.
    this.packet = packet;
    this.message = message;
  }

  /**
   * Reads the next byte of data from the input stream. The value byte is 
   * returned as an int in the range 0 to 255. If no byte is available 
   * because the end of the stream has been reached, the value 
   * -1 is returned. This method blocks until input data is available, the 
   * end of the stream is detected, or an exception is thrown. 
   * @return the next byte of data or -1 if the end of the stream is reached.
   * @exception IOException - if an I/O error occurs.
   */
  public int read() throws IOException {
    // A null packet means the stream was invalidated. A canceled message throws
    // MessageCanceledException; otherwise this is end of stream.
    if(packet == null) {
      if (canceled) {
        throw new MessageCanceledException();
      }
      return -1;
    }
    return packet.read();
  }
  
  /**
   * Reads up to len bytes of data from the input stream into an array of bytes. 
   * An attempt is made to read as many as len bytes, but a smaller number 
   * may be read, possibly zero. The number of bytes actually read is returned 
   * as an integer. This method blocks until input data is available, end of 
   * file is detected, or an exception is thrown. If len is zero, then no 
   * bytes are read and 0 is returned; otherwise, there is an attempt to 
   * read at least one byte. If no byte is available because the stream is at 
   * end of file, the value -1 is returned; otherwise, at least one byte
   * is read and stored into buf.
   * @param b the buffer into which the data is read.
   * @param off the start offset in array b at which the data is written.
   * @param len the maximum number of bytes to be read.
   * @return the total number of bytes read into the buffer, or -1 if there 
   * is no more data because the end of the stream has been reached.
   * @exception - IOException - If the first byte cannot be read for any reason.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    // Same invalidation rule as read().
    if(packet == null) {
      if (canceled) {
        throw new MessageCanceledException();
      }
      return -1;
    }
    return packet.read(b, off, len);
  }
  
  /**
   * Returns an estimate of the number of bytes that can be read (or skipped 
   * over) from this input stream without blocking by the next invocation 
   * of a method for this input stream. 
   * Note that while some implementations of InputStream will return the total 
   * number of bytes in the stream, many will not. It is never correct to 
   * use the return value of this method to allocate a buffer intended 
   * to hold all data in this stream. 
   * @return an estimate of the number of bytes that can be read (or skipped 
   * over) from this input stream without blocking
   * @exception IOException - if an I/O error occurs.
   * A single read or skip of this many bytes will not block, but may read 
   * or skip fewer bytes
   */
  public int available() throws IOException {
    if(packet == null) {
      if (canceled) {
        throw new MessageCanceledException();
      }
      // Returns -1 after invalidation, the same sentinel as read(), so callers must allow a
      // negative value.
      return -1;
    }
    return packet.available();
  }
  
  /**
   * Closes this stream by canceling the associated message.
   */
  public void close() throws IOException {
    // After invalidation close() does nothing. Otherwise it cancels the whole message, not just
    // this stream.
    if(packet == null) {
      return;
    }
    message.cancel();
  }

  /**
   * Sets the Flag whether the current message is canceled.
   * @param canceled the value.
   */
  void invalidate(boolean canceled) {
    // The flag is set before the packet is dropped, because it decides between an exception and
    // end of stream on later reads.
    this.canceled = canceled;
    packet = null;
  }
}
