package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.TransportBinding;

import java.util.Vector;

/**
 * The <code>TcpBinding</code> class is used for transport binding over TCP port.
 * 
 *
 */
public abstract class TcpBinding extends TcpEndPoint implements TransportBinding {
  public Vector connections = new Vector(1, 1);

  protected TcpBinding(TcpFactory factory, int port) {
    // A binding's URL is "tcp::" plus the port, e.g. "tcp::1502". It starts in STATE_BINDING.
    super(factory, new StringBuffer().append("tcp::").append(port).append("").toString(), port, STATE_BINDING);
  }

  public String toString() {
    return new StringBuffer().append("TcpBinding[ url=").append(super.url).append(", state=").append(getStateName()).append(" ]").toString();
  }
  
  /**
   * The URL clients use to reach this binding, e.g. "tcp:myhost:1502".
   */
  public final String getClientURL(String localHostname) {
    return new StringBuffer().append("tcp:").append(localHostname).append(":").append(super.port).toString();
  }
  
  /**
   * The state is switched to closed under the lock, so only one caller runs the rest of close.
   */
  public final void close() {

    // Check if not already closed
    synchronized(getStateLock()) {
      if (super.state == STATE_CLOSED) {
        return;
      }

      super.state = STATE_CLOSED;
    }

    // Make a local copy of the connections - synchronized
    TcpConnection[] c;
    // Copy under the vector's lock, since each connection's close calls removeConnection and
    // changes the vector.
    synchronized(connections) {
      c = new TcpConnection[connections.size()];
      connections.copyInto(c);
    }

    // Close all the connections of this binding
    for (int i = 0; i < c.length; ++i) {
      ((TcpEndPoint) c[i]).close();
    }

    // Connections are closed before the binding's transport resources are released.
    doClose();

    // Remove the binding from the map using the factory
    super.factory.removeEndPoint(this);

    if (super.factory.log.isDebugOn()) {
      super.factory.log.debug(new StringBuffer().append("Closed ").append(super.url).toString(), null);
    }
  }
  
  /**
   * Close the transport resources
   */
  protected abstract void doClose();

  /**
   * When a new connection is set up on the binding it is added to the
   * collection of connections for this binding in order to be closed
   * when the binding is closed.
   */
  void addConnection(TcpConnection connection) {
    this.connections.addElement(connection);
  }

  /**
   * When a binding is closed all its connections are first closed and removed
   * in turn from the binding's collection. However if the connection is not part
   * of this binding, the call does not have any effect.
   */
  void removeConnection(TcpConnection connection) {
    this.connections.removeElement(connection);
  }
}
