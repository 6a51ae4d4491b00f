package com.zalnoren.mprm.net.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stream of bytes in both directions between a connection and the handler of a type on the
 * peer.
 */
public interface Channel {
  String getName();

  Connection getConnection();

  InputStream getInputStream();

  OutputStream getOutputStream();

  void setChannelDataListener(ChannelDataListener listener);

  /**
   * Sends everything the stream holds through the channel.
   */
  void writeStream(InputStream in) throws IOException;

  void close();
}
