/*
 * Delivers a chunked sync response message by message. The first message goes to the waiting
 * request through setSyncResponse, and later ones go through the superclass dispatch. firstMessage
 * stays true until the first message is fully read or canceled. At that point
 * continueWithNextMessages moves the reader on and dispatches the next message, so later messages
 * wait for the first.
 */
package com.zalnoren.mprm.net.impl.message;

import java.io.IOException;

public class SyncResponseChunkedMessage extends SyncResponseChunked {
  SyncResponseChunkedMessage(ConnectionImpl con, int packetId, SendOutputStream syncRequest)
  throws IOException
  {
    super(con, packetId, syncRequest);
  }

  protected void dispatchMessageToApplication() {
    // returnedToCaller makes the hand-over to the waiting request happen once.
    if (!returnedToCaller) {
      returnedToCaller = true;
      syncRequest.setSyncResponse(currentMessage);
    }
    else {
      super.dispatchMessageToApplication();
    }
  }

  protected void setReadingChunkedMessageFinished() {
    super.setReadingChunkedMessageFinished();
    if (firstMessage) {
      firstMessage = false;
      continueWithNextMessages();
    }
  }

  protected void setReadingSingleMessageFinished() {
    super.setReadingSingleMessageFinished();
    if (firstMessage) {
      firstMessage = false;
      continueWithNextMessages();
    }
  }

  /**
   * While the first message is current, canceling it invalidates it and skips its remaining data.
   * If the state is still dispatching afterwards, the next message is dispatched outside the lock.
   * A message that is not current is ignored.
   */
  void cancelCurrentMessage(ChunkedReceiveMessageImpl mess) {
    synchronized(this) {
      if (firstMessage) {
        if (mess != currentMessage) {
          return;
        }
        firstMessage = false;
        mess.invalidate(true);
        switch(getState()) {
          case DISPATCHING_CHUNKED_MESSAGE :
          case DISPATCHING_SINGLE_MESSAGE :
            try {
              skipEndOfMessage();
            }
            catch(IOException e) {
              connection.endPoint.log.error(e.toString(), e);
              cancel();
            }
            if (state != DISPATCHING_CHUNKED_MESSAGE && state != DISPATCHING_SINGLE_MESSAGE) {
              return;
            }
            break;
          default:
            return;
        }
      }
      else {
        super.cancelCurrentMessage(mess);
        return;
      }
    }
    dispatchMessageToApplication();
  }

  private void continueWithNextMessages() {
    if (connection.endPoint.log.isDebugOn()) {
      connection.endPoint.log.debug(
        "Start to dispatch remaining messages from the sync response packet"
      );
    }
    try {
      moveToNextMessage();
      // Only the two dispatching states lead to a dispatch; any other state does nothing here.
      switch(state) {
        case DISPATCHING_CHUNKED_MESSAGE :
        case DISPATCHING_SINGLE_MESSAGE :
          dispatchMessageToApplication();
        default:
      }
    }
    catch(Exception e) {
      connection.endPoint.log.error(e.toString(), e);
      cancel();
    }
  }

  private boolean returnedToCaller = false;
  private boolean firstMessage = true;
}
