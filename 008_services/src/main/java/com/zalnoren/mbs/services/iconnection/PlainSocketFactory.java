package com.zalnoren.mbs.services.iconnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * This class is a simple wrapper of the <code>java.net.Socket</code> class,
 * providing a thin socket factory that abstracts the operation and management
 * of regular (insecure) <code>Socket<code>s.
 * It provides a singleton implementation for an extension interface of the
 * <code>Session</code> implementation which needs an abstraction to the
 * <code>Socket</code> class.
 * <p><p>
 * {@link ExtendedSession} - the extension interface of the
 * <code>Session</code> implementation.
 */

public class PlainSocketFactory implements SocketFactory {
	/**
	* The singleton implementation for the <code>PlainSocketFactory</code>
	* class. */
	public static final PlainSocketFactory INSTANCE = new PlainSocketFactory();

	/**
	 * Time in milliseconds allowed for connecting a plain socket.
	 */
	public static final int CONNECT_TIMEOUT = 30000;
	
	// There is no reason to construct another instance
	private PlainSocketFactory() {	
	}
	
	public Socket createSocket(String host, int port) throws IOException {
		// Connects at once, so a host that cannot be resolved or reached surfaces here as
		// IOException.
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}
	
	/**
	 * Always throws an unchecked exception, so a session given this factory must not call the
	 * layering form of createSocket.
	 */
	public Socket createSocket(Socket localSocket, String host, int port) throws IOException {
		// This operation is not supported for 'plain' sockets
		throw new UnsupportedOperationException();
	}
}
