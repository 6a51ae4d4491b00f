package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

/**
 * Goes on dispatching the messages of a request packet once the asynchronous writing of the
 * response has finished.
 */
class ContinueDispatchingJob implements Runnable {
  private ConnectionImpl connection;
  private Buffer request;
  private int pos;
  private SendResponsePacketImpl response;

  ContinueDispatchingJob(ConnectionImpl connection, Buffer request, int pos,
                         SendResponsePacketImpl response) {
    this.connection = connection;
    this.request = request;
    this.pos = pos;
    this.response = response;
  }

  public void run() {
    try {
      response.continueDispatchingWhenAsyncWritingFinishes(request, pos);
    } catch (IOException ioe) {
      connection.endPoint.log.error(ioe.toString(), ioe);
      BufferUtils.disposeBuffer(request);
    }
  }
}
