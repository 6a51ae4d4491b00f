package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.ChannelCloseListener;
import com.zalnoren.mprm.net.message.ChannelDataListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageReaderListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Channel represents a stream of chunked data (messages) between two peers.
 *
 * Channels have symmetic semantics that allow either side to participate
 * as initiator or as responder.
 */
public class ChannelImpl extends SyncResponseChunked 
    implements Channel {
  
  // The message has been successfuly send.
  public static final int SUCCESS = 0;
  // An error has occured when sending the message.
  public static final int ERROR = 1;
  // Channel name.
  private String name;
  // Output stream connected to the channel.
  private ChannelOutputStream out;
  // Input stream connected to the channel.
  private ChannelInputStream in;
  // Channel close listener.
  private ChannelCloseListener closeListener;

  /**
   * Creates a channel which uses the given send stream.
   * @param connection - is the connection to which it belongs.
   * @param sendStream - created channel stream
   * @throws IOException - an error occurs during changel's creation
   */
  public ChannelImpl(ConnectionImpl connection, SendOutputStream sendStream)
      throws IOException {
    // Initiator side: the send stream must be a ChannelOutputStream, and the channel reuses its
    // packet id.
    super(connection, sendStream.getPacketId(), sendStream);
    out = (ChannelOutputStream) sendStream;
  }

  /**
   * Channel buffered message connected with passed connection,
   * with passed packet id.
   * @param connection - is the connection to which it belongs.
   * @param packetId - is the packet id of the message 
   * @throws IOException - an error occurs during changel's creation
   */
  public ChannelImpl(ConnectionImpl connection, int packetId) 
      throws IOException {
    // Responder side: there is no output stream until the open request is dispatched.
    super(connection, packetId, null);
  }

  /**
   * The input stream is created on the first dispatch and reused afterwards.
   */
  protected void setDispatchingMessageState(int state) {
    this.state = state;
    if(in == null) {
      in = new ChannelInputStream(this);
    }
  }

  /**
   * A null out means the peer opened this channel, so a reply stream with the same packet id is
   * created. Otherwise this is the peer's answer to a channel opened here, and it is attached to
   * the existing stream.
   */
  protected void dispatchMessageToApplication0() throws IOException {
    if(out == null) {
      connection.endPoint.log.debug("Dispatcing channel open request....");
      // opening of new channel
      out = new ChannelOutputStream(connection, packetId);
      connection.dispatchChannel(this);
    } else {
      out.setSyncResponse(this);
    }
  }

  /**
   * Gets the name of the channel.
   * @return the name.
   */
  public String getName() {
    return this.name;
  }

  /**
   * Sets the name of the channel
   * @param val - name to be set.
   */
  void setName(String val) {
    this.name = val;
  }

  /**
   * Gets the connection connected to this stream
   * @return the connection.
   */
  public Connection getConnection() {
    return this.connection;
  }

  /**
   * Gets the input stream that is attached to this channel.
   * @return the input stream attached to the channel.
   */
  public InputStream getInputStream() {
    return this.in;
  }
  
  /**
   * Gets the output stream that is attached to that channel.
   * @return the output stream attached to the channel.
   */
  public OutputStream getOutputStream() {
    return this.out;
  }
  
  /**
   * Sets the channel data listener that will be invoked when a data is available.
   * @param listener the data listener.
   */
  public void setChannelDataListener(ChannelDataListener listener) {
    // Only a listener that also implements ChannelCloseListener replaces the close listener.
    // Setting a plain data listener keeps the previous close listener.
    if (listener instanceof ChannelCloseListener) {
      this.closeListener = (ChannelCloseListener) listener;
    }
    try {
      // An IOException here is logged, not passed to the caller.
      setMessageReaderListener(null, new ChannelListenerAdapter(this, listener));
    } catch (IOException e) {
      connection.endPoint.log.error(e.toString(), e);
    }
  }
  
  /**
   * Write data of given input stream into output stream. This is equal to
   * <pre>
   *  int i;
   *  while ((i = inputStream.read()) != -1) {
   *    out.write(i);
   *  }
   * </pre>
   * @param inputStream - the input stream
   * @throws IOException - an error occurs
   */
  public void writeStream(InputStream inputStream) throws IOException {
    out.sendFromInputStream(inputStream);
  }
  
  /**
   * Closes this stream and releases any system resources (such as socket)
   * associated with this stream.
   */
  public void close() {
    try {
      // An IOException from the output is ignored so the input is still closed.
      out.close();
    } catch (IOException e) {}
    // ChannelInputStream.close() does nothing; received data is released through
    // releaseReceivedBuffers().
    if (in != null) {
      in.close();
    }
  }
  /**
   * Adapter for ChannelDataListener and MessageReaderListener.
   */
  class ChannelListenerAdapter implements MessageReaderListener {
    ChannelDataListener listener;
    Channel channel;
    
    ChannelListenerAdapter(Channel channel, ChannelDataListener listener) {
      this.channel = channel;
      this.listener = listener;
    }
    
    /**
     * It is called when a message is delivered and ready to be read from.
     * Notifies the channel data listener that data is available.
     * @param m
     */
    public void dataReceived(Message m) {
      // The listener gets the channel, not the delivered message.
      listener.dataAvailable(channel);
    }
    
  }
  
  void notifyClosed() {
    if (closeListener != null) {
      closeListener.channelClosed(this);
    }
  }

  protected void releaseReceivedBuffers() {
    // The close listener is notified only after the received buffers are released.
    super.releaseReceivedBuffers();
    notifyClosed();
  }
}
