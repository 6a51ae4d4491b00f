package com.zalnoren.mprm.net.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A window over a byte array used by the transports to carry data. Positions are absolute indexes
 * into {@link #packet()}: the window runs from {@link #offset()} to {@link #limit()}, and the
 * current position lies between them. Relative calls move the position, absolute ones (those
 * taking a position) do not. Numbers are big-endian. Once finished, a buffer may no longer be used;
 * an outgoing transport buffer is sent when it is finished.
 */
public interface Buffer {
  byte[] packet();

  int offset();

  int limit();

  int capacity();

  int remaining();

  int consumed();

  int position();

  Buffer position(int pos);

  Buffer mark();

  Buffer reset();

  Buffer put(int b);

  Buffer put(int pos, int b);

  Buffer put(int pos, byte[] bytes, int offset, int length);

  Buffer put(byte[] bytes, int offset, int length);

  Buffer put(byte[] bytes);

  Buffer put(int pos, byte[] bytes);

  int get();

  int get(int pos);

  int get(int pos, byte[] bytes, int offset, int length);

  int get(byte[] bytes, int offset, int length);

  int get(int pos, byte[] bytes);

  int get(byte[] bytes);

  Buffer putShort(int value);

  Buffer putShort(int pos, int value);

  Buffer putInt(int value);

  Buffer putInt(int pos, int value);

  Buffer putLong(long value);

  Buffer putLong(int pos, long value);

  int getShort();

  int getShort(int pos);

  int getInt();

  int getInt(int pos);

  long getLong();

  long getLong(int pos);

  /**
   * Reads length bytes from the stream at the current position. Returns false when the stream
   * ended first.
   */
  boolean readFrom(InputStream in, int length) throws IOException;

  /**
   * Writes the bytes from the offset up to the current position.
   */
  void writeTo(OutputStream out) throws IOException;

  void finish() throws IOException;

  /**
   * Hands this buffer's content to the replacement and finishes this one.
   */
  void replace(Buffer replacement) throws IOException;

  boolean finished();
}
