package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

/**
 * Dispatches a message or packet that came in one chunk, off the transport thread.
 */
class SingleChunkDispatchJob implements Runnable {
  private ConnectionImpl connection;
  private int header;
  private Buffer headerBuffer;
  private Buffer data;

  SingleChunkDispatchJob(ConnectionImpl connection, int header, Buffer headerBuffer, Buffer data) {
    this.connection = connection;
    this.header = header;
    this.headerBuffer = headerBuffer;
    this.data = data;
  }

  public void run() {
    connection.dispatchSmallChunk(header, headerBuffer, data);
  }
}
