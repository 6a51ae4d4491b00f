package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportConnection;

import java.io.IOException;
import java.net.Socket;

/**
 * Base implementation of <code>TransportConnection</code> interface over TCP.
 * 
 *
 * @see com.zalnoren.mprm.net.transport.TransportConnection
 */
public abstract class TcpConnection extends TcpEndPoint implements TransportConnection {

  /**
   * The last time activity was seen from the peer.
   * Not only data but ping and pong messages count as well.
   */
  long latestProofOfLife;
  
  /**
   * A socket for the connection.
   */
  protected Socket socket;

  /**
   * The transport binding to which this connection is bound.
   */
  protected TcpBinding binding;

  /**
   * Maximum transport unit - largest packet that can be received.
   */
  protected int mtu;

  /**
   * The context for the connection.
   */
  private Object context;

  /**
   * Constructs a TCP connection
   */
  public TcpConnection(TcpFactory factory, Socket socket, TcpBinding binding, byte state) {
    super(factory, new StringBuffer().append("tcp:").append(socket.getInetAddress().getHostAddress()).append(':').append(socket.getPort()).toString(), socket.getPort(), state);
    this.socket = socket;
    this.binding = binding;
    // Starts the liveness clock at creation, so a new connection does not look idle.
    this.latestProofOfLife = System.currentTimeMillis();
  }
  
  public String toString() {
    return new StringBuffer().append("TcpConnectin[ url=").append(super.url).append(", state=").append(getStateName()).append(", localPort: ").append(this.socket != null ? new StringBuffer().append(this.socket.getLocalPort()).append("").toString() : "none").append(" ]").toString();
  }

  /**
   * @see com.zalnoren.mprm.net.transport.TransportConnection#getBufferedOutput()
   */
  public final Buffer getBufferedOutput() throws IOException {
    return createOutgoingPacket();
  }

  /**
   * @see com.zalnoren.mprm.net.transport.TransportConnection#getAddress()
   */
  public final String getAddress() {
    return this.socket.getInetAddress().getHostAddress();
  }

  /**
   * @see com.zalnoren.mprm.net.transport.TransportConnection#setConnectionContext(Object context)
   */
  public final void setConnectionContext(Object context) {
    this.context = context;
  }

  /**
   * @see com.zalnoren.mprm.net.transport.TransportConnection#getConnectionContext()
   */
  public final Object getConnectionContext() {
    return this.context;
  }
  
  /**
   * @see com.zalnoren.mprm.net.transport.TransportConnection#getVersion()
   */
  public abstract int getVersion();
  
  /**
   * @see com.zalnoren.mprm.net.transport.TransportConnection#close()
   */
  public final void close() {
    // Closes with reason 0 and no message.
    close(0, null);
  }

  /**
   * @see com.zalnoren.mprm.net.impl.tcp.TcpEndPoint#doSetup()
   */
  protected void doSetup() throws IOException {
    super.doSetup();
    
    // Add the connection to the binding's collection
    if (this.binding != null) {
      // Joining the binding's collection makes closing the binding close this connection too.
      this.binding.addConnection(this);
    }

    // TCP_NODELAY is applied to every connection during setup.
    this.socket.setTcpNoDelay(super.factory.tcpNoDelay);
  }

  /**
   * This method is called from {@link TcpConnection#close(int, String)} to release
   * the implementation's resources before the socket is closed.
   * 
   * @param byWhom
   */
  protected abstract void doClose(int byWhom);

  /**
   * Sends ping message to the peer
   * 
   */
  protected abstract void sendPing() throws IOException;
  
  /**
   * Sends pong message to the peer
   * 
   */
  protected abstract void sendPong() throws IOException;
  
  /**
   * Delivers data to the peer
   * 
   * @param tcpPacket the buffer that contains the data
   */
  protected abstract void sendData(TcpPacket tcpPacket) throws IOException;
  
  /**
   * Used by the implementers of this class to get/reuse an tcp input packet
   * 
   *  @return TcpPacket The packet from the pool or if the packet 
   *  pool is empty new packet is created.
   */
  protected abstract TcpPacket createIncommingPacket() throws IOException;
  
  /**
   * Used by the implementers of this class to get/reuse an tcp output packet
   * 
   *  @return TcpPacket The packet from the pool or if the packet 
   *  pool is empty new packet is created.
   */
  protected abstract TcpPacket createOutgoingPacket() throws IOException;
  
  /**
   * Callback for ping packet that is received.
   */
  protected final void processPing() {
    // Any ping counts as a sign of life, even when no pong is sent back.
    latestProofOfLife = System.currentTimeMillis();
    
    if (super.factory.log.isDebugOn()) {
      super.factory.log.debug(new StringBuffer().append(this).append(": received PING.").toString());
    }
    
    // Peers below version 3 get no pong reply.
    if (this.getVersion() < 3) {
      super.factory.log.debug(new StringBuffer().append(this).append(": Version is ").append(this.getVersion()).append(". Will not send pong").toString());
      return;
    }
    
    try {
      this.sendPong();
    } catch (IOException t) {
      super.factory.log.debug(new StringBuffer().append(this).append(": error sending PONG. Closing connection.").toString());
      // A failed pong closes the connection with reason 2.
      this.close(2, null);
    }
  }

  /**
   * Callback for pong packet that is received.
   */
  protected final void processPong() {

    // The gap is measured before the timestamp is updated, so it is the time since the previous
    // sign of life.
    if (super.factory.log.isDebugOn()) {
      long inactivity = System.currentTimeMillis() - this.latestProofOfLife;
      super.factory.log.debug(new StringBuffer().append(this).append(": received PONG after ").append(inactivity).append(" millis inactivity").toString());
    }
    
    this.latestProofOfLife = System.currentTimeMillis();
  }
  
  /**
   * Callback for data packet. When a packet is received it will be causing this
   * method to be invoked on the thread that is currently processing the packet.
   * The data packet is delivered to the registered listener of this connection.
   */
  protected final void processData() {
    this.latestProofOfLife = System.currentTimeMillis();
    TcpPacket packet = null;
    
    try {
      packet = this.createIncommingPacket();
      // Both packets are obtained before delivery: the listener gets the incoming data and a
      // buffer for its reply.
      TcpPacket out = this.createOutgoingPacket();
      super.listener.dataReceived(this, packet, out);
    } catch (Throwable t) {
      String msg = isClosed() 
          ? new StringBuffer().append("Delivery of ").append(this).append(" yelded exception during connection closure.").toString()
          : new StringBuffer().append("Error delivering ").append(this).toString();
      super.factory.log.error(msg, t);
    }
  }
  
  /**
   * Close the connection with given reason code and message. Implementers call this method
   * when an error on IO operation appears or other reason for closure.
   * This method will call doClose(byWhom), close the socket in turn.
   * 
   * @param byWhom
   * @param message
   */
  protected final void close(int byWhom, String message) {
    // Check if not already closed
    synchronized(getStateLock()) {
      // Only the first caller past this check runs the closing steps; later calls return at once.
      if (super.state == STATE_CLOSED) {
        return;
      }

      super.state = STATE_CLOSED;
    }

    // Implementation resources are released before the socket is closed.
    doClose(byWhom);

    try {
      this.socket.close();
    } catch (IOException e) {
      // ignored
    }

    // remove this connection from the binding's collection
    if (this.binding != null) {
      this.binding.removeConnection(this);
    }

    ((TcpEndPoint) this).factory.removeEndPoint(this);

    if (super.factory.log.isDebugOn()) {
      super.factory.log.debug(new StringBuffer().append("Closed ").append(super.url).append(". Reason: ").append(byWhom).append(", Message: ").append(message).toString(), null);
    }

    // The listener is notified last, once the connection has left the binding and the factory. Its
    // exceptions are logged.
    try {
      if (super.listener != null) {
        super.listener.connectionClosed(this, byWhom, message);
      }
    } catch (Throwable t) {
      super.factory.log.error(new StringBuffer().append("Error calling connectionClosed() on ").append(super.listener).toString(), t);
    }
  }
}
