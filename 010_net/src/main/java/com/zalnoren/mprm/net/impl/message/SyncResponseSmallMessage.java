/*
 * Wraps one message of a small sync response; finishing marks its input stream finished, and
 * cancel also calls nullBuffer on it.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

public class SyncResponseSmallMessage extends ReceivedMessageImpl {
  public SyncResponseSmallMessage(Buffer buffer, int messBeginPos, int messEndPos)
  throws IOException
  {
    super(buffer, messBeginPos, messEndPos);
  }

  public void cancel() {
    finished();
    ris.nullBuffer();
  }

  void finished() {
    ris.finished();
  }
}
