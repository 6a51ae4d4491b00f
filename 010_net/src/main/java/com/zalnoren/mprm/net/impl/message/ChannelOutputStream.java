/*
 * Writes a channel's outgoing data as chunked packets whose header, stored at the buffer offset,
 * always carries the channel and chunked bits. One constructor opens a channel; the other answers
 * an incoming one by reusing its packet id.
 */
package com.zalnoren.mprm.net.impl.message;

import java.io.IOException;

/**
 * Output stream of a channel.
 */
public class ChannelOutputStream extends SendOutputStream {
  public ChannelOutputStream(ConnectionImpl connection) 
      throws IOException {
    super(connection, true, 4);
    chunked = true;
    chunkSeqNum = -1;
  }

  public ChannelOutputStream(ConnectionImpl connection, int packetId) 
      throws IOException {
    super(connection, false, 4);
    chunked = true;
    chunkSeqNum = -1;
    // Binds this stream to the peer's packet id and registers it with the connection.
    setSyncResponsePacketId(packetId);
    connection.mapPacketId(this, packetId);
  }

  public void flush() throws IOException {
    if (canceled || sent) {
      throw new IOException("Sending aborted.");
    }
    // Sends only when the buffer holds more than one byte past the offset.
    if(buffer.position() > buffer.offset() + 1) {
      sendMessageChunk();
      allocateNewBuffer();
    }
  }
  
  /**
   * Unlike flush, a second close quietly returns.
   */
  public void close() throws IOException {
    if (canceled || sent) {
      return;
    }
    flushSendStream(true);
  }

  protected void putChunkHeader() throws IOException {
    // lastChunk false sets the more-packets bit; putSendHeader passes true to mark the final
    // chunk.
    buffer.put(buffer.offset(), 
               BufferUtils.makeChannelChunkHeader(sync, false));
  }

  protected void putSendHeader() throws IOException {
    buffer.put(buffer.offset(), 
               BufferUtils.makeChannelChunkHeader(sync, true));
  }

}
