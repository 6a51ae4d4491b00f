/*
 * A fixed window from off to limit over a byte array, with a cursor pos. Relative operations read
 * or write at pos and advance it, while the overloads taking an index leave pos alone. Multi-byte
 * integers are stored big-endian through putInteger and getInteger. Every read and write is
 * bounds-checked against the window and throws once finish or replace has set the finished flag.
 * writeTo sends the bytes from off up to pos, and replace moves the window and cursor into another
 * BasicBuffer.
 */
package com.zalnoren.mprm.net.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Basic implementation of a buffer. Does not keep track of the user data 
 * nor does it uses byte array pooling.
 * 
 */
public class BasicBuffer implements Buffer {
  protected byte[] packet;
  protected int off;
  protected int limit;
  protected int pos;
  /**
   * Holds -1 while no mark is set; reset moves pos back to it and clears it to -1 again.
   */
  protected int mark;

  private boolean finished;

  public BasicBuffer(int capacity) {
    this(new byte[capacity], 0, capacity);
  }

  public BasicBuffer(byte[] bytes) {
    this(bytes, 0, bytes.length);
  }

  /**
   * Capacity counts from offset, so limit is offset + capacity; for example, offset 4 and capacity
   * 10 over a 16-byte array give a window from 4 to 14, with pos starting at 4.
   */
  public BasicBuffer(byte[] bytes, int offset, int capacity) {
    if ((offset < 0) || (offset + capacity > bytes.length)) {
      throw new IllegalArgumentException("offset < 0 || offset + capacity > data.length: " 
                                          + "offset=" + offset 
                                          + ", capacity=" + capacity
                                          + ", data.length=" + bytes.length);
    }

    this.packet = bytes;
    this.off = offset;
    this.limit = offset + capacity;
    this.pos = offset;
    this.mark = -1;
  }

  public String toString() {
    return finished 
           ? "Buffer[ finished ]" 
           : "Buffer[ total=" + (packet != null ? packet.length : 0)
             + ", off=" + off
             + ", limit=" + limit
             + ", pos=" + pos
             + ", cap=" + capacity()
             + ", cons=" + consumed()
             + " ]";
  }

  public byte[] packet() {
    return packet;
  }

  public int offset() {
    return off;
  }

  public int limit() {
    return limit;
  }

  public int capacity() {
    return limit - off;
  }

  public int remaining() {
    return limit - pos;
  }

  public int consumed() {
    return pos - off;
  }

  public int position() {
    return pos;
  }

  public Buffer position(int pos) {
    if (finished) {
      throw new IllegalStateException("Buffer already finished");
    }

    // pos may equal limit, which means the window is full or fully read.
    if (pos < off || pos > limit) {
      throw new IndexOutOfBoundsException("" + pos);
    }

    this.pos = pos;
    return this;
  }

  public Buffer mark() {
    this.mark = pos;
    return this;
  }

  public Buffer reset() {
    if(mark == -1) {
      throw new IllegalStateException("Buffer is not marked.");
    }
    // position re-checks the bounds and the finished flag before the mark is cleared, so if it
    // throws the mark is kept.
    position(mark);
    mark = -1;
    return this;
  }

  public Buffer put(int b) {
    checkWrite(pos, 1);
    packet[pos++] = (byte) b;
    return this;
  }

  public Buffer put(int pos, int b) {
    checkWrite(pos, 1);
    packet[pos] = (byte) b;
    return this; 
  }

  public Buffer put(int pos, byte[] bytes, int offset, int length) {
    checkWrite(pos, length);
    System.arraycopy(bytes, offset, packet, pos, length);
    return this;
  }

  /**
   * Writes at pos before advancing, so a failed bounds check leaves pos unchanged.
   */
  public Buffer put(byte[] bytes, int offset, int length) {
    put(pos, bytes, offset, length);
    pos += length;
    return this;
  }

  public Buffer put(byte[] bytes) {
    put(pos, bytes, 0, bytes.length);
    pos += bytes.length;
    return this;
  }

  public Buffer put(int pos, byte[] bytes) {
    return put(pos, bytes, 0, bytes.length);
  }

  public int get() {
    checkRead(pos, 1);
    return packet[pos++] & 0xff;
  }

  public int get(int pos) {
    checkRead(pos, 1);
    return packet[pos] & 0xff;
  }

  /**
   * Only one byte is bounds-checked, and the copy is clipped at limit, so fewer than length bytes
   * may be returned; with pos at limit - 3 and length 8, only 3 bytes are copied. Reading at limit
   * throws instead of returning 0, even when length is 0.
   */
  public int get(int pos, byte[] bytes, final int offset, final int length) {
    checkRead(pos, 1);
    int count = limit - pos;
    count = count > length ? length : count;
    System.arraycopy(packet, pos, bytes, offset, count);
    return count;
  }
  
  public int get(byte[] bytes, final int offset, final int length) {
    int res = get(pos, bytes, offset, length);
    pos += res;
    return res;
  }

  public int get(int pos, byte[] bytes) {
    return get(pos, bytes, 0, bytes.length);
  }

  public int get(byte[] bytes) {
    return get(bytes, 0, bytes.length);
  }

  /**
   * Only the low 16 bits of value are written; higher bits are dropped.
   */
  public Buffer putShort(int value) {
    pos = putInteger(pos, value, 2);
    return this;
  }

  public Buffer putShort(int pos, int value) {
    putInteger(pos, value, 2);
    return this; 
  }

  public Buffer putInt(int value) {
    pos = putInteger(pos, value, 4);
    return this;
  }

  public Buffer putInt(int pos, int value) {
    putInteger(pos, value, 4);
    return this; 
  }

  public Buffer putLong(long value) {
    pos = putInteger(pos, value, 8);
    return this;
  }

  public Buffer putLong(int pos, long value) {
    putInteger(pos, value, 8);
    return this; 
  }

  /**
   * The result is unsigned, from 0 to 65535, because getInteger joins the bytes without sign
   * extension.
   */
  public int getShort() {
    int value = (int) getInteger(pos, 2);
    pos += 2;
    return value;
  }

  public int getShort(int pos) {
    return (int) getInteger(pos, 2);
  }

  public int getInt() {
    int value = (int) getInteger(pos, 4);
    pos += 4;
    return value;
  }

  public int getInt(int pos) {
    return (int) getInteger(pos, 4);
  }

  public long getLong() {
    long value = getInteger(pos, 8);
    pos += 8;
    return value;
  }

  public long getLong(int pos) {
    return getInteger(pos, 8);
  }

  /**
   * The whole length must fit before any read starts. On end of stream this returns false, with
   * pos already moved past any bytes that arrived.
   */
  public boolean readFrom(InputStream in, int length) throws IOException {
    checkWrite(pos, length);
    int got = 0;
    while (length > 0) {
      got = in.read(packet, pos, length);
      if (got == -1) {
        return false;
      }
      pos += got;
      length -= got;
    }
    return true;
  }
  
  public void writeTo(OutputStream out) throws IOException {
    if (finished) {
      throw new IllegalStateException("Buffer already finished");
    }

    // Sends only the written part, from offset to pos, not up to limit.
    out.write(packet(), offset(), consumed());
    out.flush();
  }

  public void finish() throws IOException {
    finished = true;
  }

  public void replace(Buffer replacement) throws IOException {
    if (finished) {
      throw new IllegalStateException("Buffer already finished.");
    }

    if (replacement.finished()) {
      throw new IllegalArgumentException("Incompatible target: already finished");
    }

    // The replacement must be a BasicBuffer, or this cast throws. The replacement takes this
    // array, window and position, but not the mark. Setting finished afterwards makes further
    // reads and writes through this buffer throw.
    BasicBuffer buffer = (BasicBuffer) replacement;
    buffer.packet = packet;
    buffer.off = off;
    buffer.limit = limit;
    buffer.pos = pos;

    finished = true;
  }

  public boolean finished() {
    return finished;
  }

  private void checkWrite(int pos, int length) {
    if (finished) {
      throw new IllegalStateException("Buffer already finished.");
    }

    if (pos < off || pos + length > limit) {
      throw new IndexOutOfBoundsException("No room to write " + length 
                                          + " bytes starting from position " + pos);
    }
  }
  
  private void checkRead(int pos, int length) {
    if (finished) {
      throw new IllegalStateException("Buffer already finished.");
    }

    if (pos < off || pos + length > limit) {
      throw new IndexOutOfBoundsException("No " + length 
                                          + " bytes remaining for reading starting from position " + pos);
    }
  }

  /**
   * The first byte is the most significant; for example, bytes 0x01 0x02 with size 2 give 0x0102,
   * which is 258.
   */
  private long getInteger(int pos, int size) {
    checkRead(pos, size);
    long value = 0;
    
    int shift = size;
    while (--shift >= 0) {
      value |= (long) (packet[pos++] & 0xff) << (8 * shift);
    }

    return value;
  }
 
  /**
   * Returns the index just past the written bytes, which the relative callers store as the new
   * pos.
   */
  private int putInteger(int pos, long value, int size) { 
    checkWrite(pos, size);
    int shift = size;
    while (--shift >= 0) {
      packet[pos++] = (byte) (value >>> (8 * shift));
    }
    return pos;
  }
}
