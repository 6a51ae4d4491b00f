/*
 * Sends the response to a chunked request, holding back further dispatching of that request while
 * the response is still written asynchronously. A non-null sendInputStream marks asynchronous
 * writing as active. While it is active, continueDispatchingWhenAsyncWritingFinishes parks the
 * request packet. sendStreamFinished later resumes that packet or, once the application layer has
 * finished, completes the send. The fields are changed under the lock on this object, so the
 * writer thread and the dispatching thread meet in one place.
 */
package com.zalnoren.mprm.net.impl.message;

import java.io.IOException;

public class SendResponseToChunkedPacketImpl extends SendPacketImpl {
  public SendResponseToChunkedPacketImpl(ConnectionImpl con)
  throws IOException
  {
    super(con, false);
  }

  /**
   * The writing marker is cleared and any parked request taken under the lock, then the work runs
   * outside it. If a request was parked, it is resumed and the superclass finish is not called in
   * this call, even when dispatchingFinished is also set.
   */
  protected void sendStreamFinished() {
    ChunkedReceivePacket requestPacket;
    boolean dispatchingFinished;

    synchronized(this) {
      sendInputStream = null;
      requestPacket = this.requestPacket;
      dispatchingFinished = this.dispatchingFinished;
      if (requestPacket != null || dispatchingFinished) {
        this.requestPacket = null;
      }
      else {
        return;
      }
    }
    try {
      if (requestPacket != null) {
        requestPacket.continueDispatching();
      }
      else if (dispatchingFinished) {
        super.sendStreamFinished();
      }
    }
    catch (IOException ioe) {
      connection.endPoint.log.error(ioe.toString(), ioe);
      // cancel the input stream
      cancel0();
    }
  }

  /**
   * If writing is still active, only the flag is set here; the later sendStreamFinished sees it
   * and finishes the send.
   */
  protected void dispatchingFinished() throws IOException {
    synchronized(this) {
      this.dispatchingFinished = true;
      if (sendInputStream != null) {
        return;
      }
    }
    if (!isSyncResponse() && getSize() <= 0) {
      // clear the response
      discardBuffer0();
    }
    else {
      // send the response to the peer
      flushSendStream(false);
    }
  }

  protected synchronized boolean isAsyncWritingActive() {
    return sendInputStream != null;
  }

  protected void continueDispatchingWhenAsyncWritingFinishes(ChunkedReceivePacket packet)
  throws IOException
  {
    // this code is thread safe with sendStreamFinished()
    synchronized(this) {
      // dispatching is deferred;
      if (sendInputStream != null) {
        // continue when the response stream finishes
        this.requestPacket = packet;
        return;
      }
    }
    // continue the dispatching
    packet.continueDispatching();
  }

  /**
   * Calls made before dispatchingFinished is set do nothing, so the response is flushed only after
   * the application layer is done.
   */
  protected void flushSendStream(boolean addHeader) throws IOException {
    // the application layer is ready to send the response;
    if (dispatchingFinished) {
      super.flushSendStream(addHeader);
    }
  }

  public void cancel() {
    throw new RuntimeException(
      "Can't cancel - the caller is not the owner " +
        "of the package. Use Message.cancel() instead!"
    );
  }

  public String toString() {
    return new StringBuffer()
    .append("Response To Chunked Request ").append(super.toString()).toString();
  }

  private ChunkedReceivePacket requestPacket;
  private boolean dispatchingFinished;
}
