/*
 * Wraps the first message of a small sync response buffer. When that message is finished or
 * canceled, it schedules itself on the endpoint's executor, and run dispatches the rest of the
 * buffer with a new SendResponsePacketImpl for the replies.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

public class SyncResponseFirstMessage extends ReceivedMessageImpl implements Runnable {
  public SyncResponseFirstMessage(ConnectionImpl con, Buffer buffer, int beginPos, int endPos)
  throws IOException
  {
    super(buffer, beginPos, endPos);
    connection = con;
    this.buffer = buffer;
  }

  public void cancel() {
    finished();
  }

  void finished() {
    connection.endPoint.log.debug("Reading of first sync message finished! Continue to dispatch the other messages.");
    connection.endPoint.execute(this);
  }

  /**
   * The range starts two bytes past the first message's limit and ends two bytes before the buffer
   * limit; a failure is only logged.
   */
  public void run() {
    try {
      // dispatch the messages that follow the first one
      connection.dispatchSmallPacket(
        buffer, false, ris.getLimit() + 2, buffer.limit()-2,
        new SendResponsePacketImpl(connection)
      );
    }
    catch(IOException ioe) {
      connection.endPoint.log.error(ioe.toString(), ioe);
    }
  }

  private ConnectionImpl connection;
  private Buffer buffer;
}
