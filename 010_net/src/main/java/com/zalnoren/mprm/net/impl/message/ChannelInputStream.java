package com.zalnoren.mprm.net.impl.message;

/**
 * Class used to read from transfer stream
 */
public class ChannelInputStream extends ChunkedMessageInputStream {
  public ChannelInputStream(ChannelImpl owner) {
    // No message is passed, which is why close() is overridden: the base close() would cancel
    // through that message.
    super(owner, null);
  }
  
  /**
   * Does nothing; the stream is released together with the channel.
   */
  public void close() {}
}
