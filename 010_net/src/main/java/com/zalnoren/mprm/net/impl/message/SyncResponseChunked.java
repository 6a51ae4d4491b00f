/*
 * Receives a chunked response to a synchronous request and keeps the request's output stream in
 * syncRequest for the subclasses that hand the response back to it. It also writes reading
 * confirmations for the response's chunks.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

public class SyncResponseChunked extends ChunkedReceivePacket {
  protected SendOutputStream syncRequest;

  SyncResponseChunked(ConnectionImpl con, int packetId, SendOutputStream syncRequest)
  throws IOException
  {
    super(con, packetId);
    this.syncRequest = syncRequest;
  }

  protected void sendReadingConfirmation(Buffer buffer, int seqNum)
  throws IOException
  {
    if (connection.endPoint.log.isDebugOn()) {
      connection.endPoint.log.debug(
        "Sending reading confirmation for: " +
          seqNum + " on last confirmed: " + lastConfirmedPacket +
          " last unbroken: " + lastUnbrokenPacket + " ?"
      );
    }
    try {
      // do not confirm a sequence number that is already confirmed
      synchronized(this) {
        // Only a higher sequence number is confirmed and recorded, and the finally block still
        // finishes the buffer on the early return. For example, with lastConfirmedPacket 5, a call
        // for 5 or 3 writes nothing.
        if (seqNum <= lastConfirmedPacket) {
          return;
        }
        else {
          lastConfirmedPacket = seqNum;
        }
      }
      if (connection.endPoint.log.isDebugOn()) {
        connection.endPoint.log.debug(
        "Sending reading confirmation for packet: " +
          packetId + " seq num: " + seqNum + " - Yes."
        );
      }

      // sending the reading confirmation
      buffer.put(144);
      BufferUtils.putUnsignedShort(buffer, packetId);
      BufferUtils.putUnsignedShort(buffer, seqNum);
    }
    finally {
      buffer.finish();
    }
  }
}
