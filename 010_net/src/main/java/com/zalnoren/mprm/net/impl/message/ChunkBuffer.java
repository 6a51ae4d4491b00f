package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

/**
 * Represents chunked buffer.
 */
public class ChunkBuffer {
  // Buffer which is used.
  private Buffer buffer;
  // Buffer transport header.
  private int bufferHeader;
  // Sequence number of the packet -> if more packets are traversed it 
  // is used to group these packets.
  private int seqNumber;
  // Next chunk buffer.
  ChunkBuffer next;
  
  /**
   * Created object which represnets chunked buffer.
   * @param buffer - buffer used.
   * @param bufferHeader - buffer transport packet header.
   * @param seqNumber - sequence number.
   */
  public ChunkBuffer(Buffer buffer, int bufferHeader, int seqNumber) {
    super();
    this.buffer = buffer;
    this.bufferHeader = bufferHeader;
    this.seqNumber = seqNumber;
  }
  
  /**
   * Gets the buffer used.
   * @return - buffer used.
   */
  public Buffer getBuffer() {
    return buffer;
  }

  /**
   * Gets the buffer transport packet header.
   */
  public int getHeader() {
    return bufferHeader;
  }

  /**
   * Get sequence number.
   * @return - sequence number.
   */
  public int getSequenceNumber() {
    return seqNumber;
  }
  
  /**
   * Checks some of the flags in buffer transport packet header.
   * @param headerFlag - requested header flag.
   * @return true if the flag is present in header flag.
   */
  public boolean is(int headerFlag) {
    // All bits of headerFlag must be set. For ABORT_BITS, both chunk bits must be present.
    return BufferUtils.is(bufferHeader, headerFlag);
  }
  
  public String toString() {
    // Reads the buffer's position, offset and limit, so the buffer must be non-null.
    return "SeqNum: " + seqNumber + 
        ", Header: " + bufferHeader + ", Position: " +
        buffer.position() + "(" + buffer.offset() + 
        "," + buffer.limit() + ")";
  }

}
