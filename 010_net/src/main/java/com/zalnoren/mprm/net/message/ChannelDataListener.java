package com.zalnoren.mprm.net.message;

/**
 * Told when data can be read from a channel.
 */
public interface ChannelDataListener {
  void dataAvailable(Channel channel);
}
