package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

/**
 * Specialized SendPacketImpl that represents a response packet.
 * While the response is written asynchronously, the dispatching of the
 * remaining request messages is deferred and continued when the
 * response stream finishes.
 */
public class SendResponsePacketImpl extends SendPacketImpl {
  /**
   * The constructor without a request buffer.
   * 
   * @param con the owner connection of the packet.
   */
  public SendResponsePacketImpl(ConnectionImpl con) throws IOException {
    super(con, false);
  }

  /**
   * The constructor with request buffer.
   * 
   * @param con the owner connection of the packet.
   * @param requestBuffer the buffer of the request.
   */
  public SendResponsePacketImpl(ConnectionImpl con, Buffer requestBuffer)
  throws IOException
  {
    super(con, requestBuffer);
  }

  /**
   * Overrides to continue the dispatching of the deferred buffer.
   */
  protected void sendStreamFinished() {
    Buffer requestBuffer;
    boolean dispatchingFinished;
    int beginPos;
    // this code is thread safe with dispatchingFinished
    synchronized(this) {
      // The stream is cleared and the pending work is taken and reset in one locked block. Then
      // dispatchingFinished() and continueDispatchingWhenAsyncWritingFinishes() either see the
      // stream still active and defer, or see it gone and act themselves.
      sendInputStream = null;
      requestBuffer = this.requestBuffer;
      dispatchingFinished = this.dispatchingFinished;
      // With no deferred buffer and dispatching not finished, nothing was deferred and there is
      // nothing to do.
      if (requestBuffer != null || dispatchingFinished) {
        // clean the members
        this.requestBuffer = null;
        beginPos = this.beginPos;
      }
      else {
        return;
      }
    }
    // The continuation runs without holding this packet's lock.
    try {
      // A deferred request buffer takes precedence: when both are set, only the continuation job
      // runs and super.sendStreamFinished() is not called.
      if (requestBuffer != null) {
        connection.endPoint.execute(
          new ContinueDispatchingJob(connection, requestBuffer, beginPos, this)
        );
      }
      else if (dispatchingFinished) {
        super.sendStreamFinished();
      }
    }
    catch (IOException ioe) {
      // A failure is logged and the packet is cancelled rather than rethrown.
      connection.endPoint.log.error(ioe.toString(), ioe);
      // cancel the input stream
      cancel0();
    }
  }

  /**
   * Finishes the dispatching of the request by the packet processor.
   * Finishes the dispatching of the response by the application layer.
   * @param lastChunk when false and the response is empty, the response is discarded.
   */
  protected void dispatchingFinished(boolean lastChunk) throws IOException {
    // this code is thread safe with sendStreamFinished
    synchronized(this) {
      // Set under the lock so that sendStreamFinished() sees it after an active write ends. In
      // that case the work is left to it and this returns.
      dispatchingFinished = true;
      if (sendInputStream != null) {
        return;
      }
    }
    // An empty response that is not the last chunk is discarded and nothing is sent.
    if (!lastChunk && getSize() <= 0) {
      // clear the response
      discardBuffer0();
    }
    else {
      // send the response to the peer
      super.flushSendStream(false);
    }
  }

  /**
   * @return the state of the asynchronous sending.
   */
  protected synchronized boolean isAsyncWritingActive() {
    return sendInputStream != null;
  }

  /**
   * Continues the dispatching of the request messages in the packet processor
   * when the peer has finished reading of the response.
   * 
   * @param requestPacketBuffer the request to continue
   * @param pos the first unprocessed position in the request buffer.
   */
  protected void continueDispatchingWhenAsyncWritingFinishes(
    Buffer requestPacketBuffer, int pos)
  throws IOException
  {
    // this code is thread safe with sendStreamFinished()
    synchronized(this) {
      // dispatching is deferred;
      if (sendInputStream != null) {
        // remember where to continue when the response stream finishes
        requestBuffer = requestPacketBuffer;
        beginPos = pos;
        return;
      }
    }
    // For a sync response the last two bytes are left out. For example, limit 100 dispatches up to
    // 98.
    connection.dispatchSmallPacket(
      requestPacketBuffer, syncResponse, pos,
      syncResponse ? requestPacketBuffer.limit() - 2 : requestPacketBuffer.limit(), this
    );
  }

  /**
   * Flushes the unsent data of the response to the transport endpoint.
   */
  protected void flushSendStream(boolean addHeader) throws IOException {
    // the application layer is ready to send the response;
    if (dispatchingFinished) {
      // Flushes requested before dispatching has finished are ignored without error.
      super.flushSendStream(addHeader);
    }
  }

  /**
   * Not supported for responses; always throws.
   */
  public void cancel() {
    // Always throws; callers must go through Message.cancel().
    throw new RuntimeException(
      "Can't cancel - the caller is not the owner " +
        "of the package. Use Message.cancel() instead!"
    );
  }

  public String toString() {
    return new StringBuffer()
    .append("Response ").append(super.toString()).toString();
  }
  
  // private members
  private Buffer requestBuffer;
  private int beginPos;
  private boolean dispatchingFinished;
}
