package com.zalnoren.mprm.net.message;

/**
 * Told when a channel is closed; set together with the ChannelDataListener.
 */
public interface ChannelCloseListener {
  void channelClosed(Channel channel);
}
