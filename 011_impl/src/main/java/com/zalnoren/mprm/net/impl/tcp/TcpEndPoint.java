package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.TransportEndPoint;
import com.zalnoren.mprm.net.transport.TransportListener;

import java.io.IOException;

/**
 * The <code>TcpEndPoint</code> class contains the common functionality for both <code>TcpConnection</code>
 * and <code>TcpBinding</code>, which is the registration of the instance at the factory
 * and the setup operations.
 * 
 *
 */
public abstract class TcpEndPoint implements TransportEndPoint {
  // Valid states of a tcp endpoint
  public static final byte STATE_CONNECTING = 0x01; // connection initiated locally is connecting
  /**
   * States run from 1 to 5. getStateName maps each to a label and anything else to "undefined".
   */
  public static final byte STATE_ACCEPTED = 0x02; // connection initiated remotely is initializing
  public static final byte STATE_BINDING = 0x03; // in binding the socket is listening for incoming connections
  public static final byte STATE_SETUP = 0x04; // connection is setup and data flow is allowed
  public static final byte STATE_CLOSED = 0x05; // endpoint is closed

  protected TransportListener listener;

  public final TcpFactory factory;

  /** The URL for this endpoint - formated differently for binding and connection */
  public final String url;

  public final int port;

  /**
   * volatile so that reads outside the state lock, as in getStateName, see the latest value.
   */
  volatile protected byte state;


  /**
   * addEndPoint runs before any subclass constructor body, so it must not rely on subclass fields.
   */
  protected TcpEndPoint(TcpFactory factory, String url, int port, byte initialState) {
    this.factory = factory;
    this.url = url;
    this.port = port;
    this.state = initialState;

    // Register the instance at the factory
    factory.addEndPoint(this);
  }

  /**
   * Setup the connection beginning good working data flow
   *
   * @param listener the listener of this endpoint
   * @throws IOException
   */
  public final void setup(TransportListener listener) throws IOException {
    // A non-null listener marks a setup already in progress, so a second caller fails instead of
    // running doSetup twice.
    synchronized (getStateLock()) {
      switch (state) {
        case STATE_SETUP :
          throw new IllegalStateException(new StringBuffer().append(this).append(" is already set up.").toString());
        case STATE_CLOSED :
          throw new IllegalStateException(new StringBuffer().append(this).append(" is closed.").toString());
        default :
          if (this.listener != null) {
            throw new IllegalStateException(new StringBuffer().append("Another therad is already setting up ").append(this).toString());
          }
          this.listener = listener;
      }
    }

    // doSetup runs outside the lock. If it throws, the state is unchanged but the listener stays
    // set, so a later setup call fails with "already setting up".
    doSetup();

    synchronized (getStateLock()) {
      state = STATE_SETUP;
    }
  }

  /**
   * @see com.zalnoren.mprm.net.transport.TransportEndPoint#getURL()
   */
  public final String getURL() {
    return this.url;
  }

  /**
   * @see com.zalnoren.mprm.net.transport.TransportEndPoint#getPort()
   */
  public final String getPort() {
    return String.valueOf(port);
  }

  /**
   * @see com.zalnoren.mprm.net.transport.TransportEndPoint#getTransportType()
   */
  public final String getTransportType() {
    return "tcp";
  }

  /**
   * @see com.zalnoren.mprm.net.transport.TransportEndPoint#close()
   */
  public abstract void close();

  /**
   * @see com.zalnoren.mprm.net.transport.TransportEndPoint#isClosed()
   *
   * @return boolean <code>true</code> if the state of <code>TransportEndpoint</code>
   * is <code>STATE_CLOSED</code>, <br>
   * <code>false</code> otherwise
   */
  public final boolean isClosed() {
    // Reads under the same lock that close uses to set STATE_CLOSED.
    synchronized (getStateLock()) {
      return state == STATE_CLOSED;
    }
  }

  /**
   * @see com.zalnoren.mprm.net.transport.TransportEndPoint#getListener()
   */
  public final TransportListener getListener() {
    return listener;
  }

  /**
   * Returns the lock that guards the state of this endpoint.
   */
  protected abstract Object getStateLock();

  /**
   * Performs internal setup.
   *
   * @throws IOException
   */
  protected void doSetup() throws IOException {
    if (factory.log.isDebugOn()) {
      factory.log.debug(new StringBuffer().append("Setting up ").append(this).toString(), null);
    }
  }

  protected String getStateName() {
    switch (state) {
      case STATE_SETUP :
        return "setup";
      case STATE_CLOSED :
        return "closed";
      case STATE_BINDING :
        return "binding";
      case STATE_CONNECTING :
        return "connected";
      case STATE_ACCEPTED :
        return "accepted";
    }
    return "undefined";
  }
}
