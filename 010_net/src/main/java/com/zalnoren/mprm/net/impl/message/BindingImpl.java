package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.transport.TransportBinding;
import com.zalnoren.mprm.net.transport.TransportEndPoint;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Implementation of the Binding interface.
 *
 */
public class BindingImpl implements Binding {

	// The endpoint for which the binding was created.
	private EndPointImpl endPoint;
	// The transport binding.
	private TransportBinding transportBinding;
	// The URL under which clients may initiate a connection.
	private String url;
  
	/**
	 * The endPoint parameter represents the endpoint for which the binding
	 * is created.
	 * The transportBinding parameter represents an instance 
	 * of the transport binding used by the endpoint.
	 * The url parameter represents the URL under which clients may 
	 * initiate a connection to the endpoint.
	 * @param endPoint - the endpoint for which the binding
	 * @param transportBinding - the transport binding
	 * @param url - the URL under which clients may connect
	 */
	public BindingImpl(EndPointImpl endPoint, 
	    TransportBinding transportBinding, String url) {
		this.endPoint = endPoint;
		this.transportBinding = transportBinding;
		this.url = url;
	}

	/**
	 * Returns the type of the underlying transport.
	 * @return the type of the underlying transport
	 */
	protected String getTransportType() {
	  // The transport binding must also implement TransportEndPoint; this cast and the one in
	  // isBound() throw ClassCastException otherwise.
	  return ((TransportEndPoint) transportBinding).getTransportType();
	}
	
	/**
	 * Returns the URL to which the bidning is assigned.
	 * @return the URL
	 */
	protected String getURL() {
	  return url;
	}

	/**
	 * Closes the binding and releases any assigned URL.
	 * When a binding is closed, the EndPoint that created the binding 
	 * must remove the binding from its list of bindings.
	 */
	public void close() {
	  // The binding is removed from the endpoint's list before the transport is closed. It is
	  // dropped from the list even if closing fails, and an IOException from close is ignored.
	  endPoint.removeBinding(this);
		// Closing requires the transport binding to also be a javax.microedition.io.Connection.
		try {
			((Connection) transportBinding).close();
		} catch (IOException e) {}
	}

	/**
	 * Returns true if the transport binding is not closed.
	 * @return true if the transport binding is not closed
	 */
	public boolean isBound() {
		return !((TransportEndPoint) transportBinding).isClosed();
	}

	/**
	 * Returns the client URL which contains part of the server's URL extended
	 * with the port of the server's and the local machine's address 
	 * used for the connection.
	 * The url parameter represents the part of the server's URL 
	 * without protocol and port information.
	 * @param url - the part of the server's URL
	 * @return the client url which contains part of the server's URL extended
	 * with the port of the server's and the local machine's address 
	 */
	public String getClientURL(String url) {
	  // The argument is the server URL part without protocol and port; the transport adds them.
	  return transportBinding.getClientURL(url);
	}
}
