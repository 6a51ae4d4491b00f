package com.zalnoren.mbs.services.iconnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 *
 * This class is a factory for creating secure socket. 
 *
 *
 * @see com.zalnoren.mbs.services.iconnection.PlainSocketFactory
 *
 */
public class SecureSocketFactory implements SocketFactory {

	protected SSLSocketFactory sslFactory;
	
	/**
	 * Socket will be established as a plain socket that at a later 
	 * moment will be upgraded to a secure socket.
	 * 
	 */
	public final static int EXPLICIT_MODE = 1; 
	
	/**
	 * Socket will be established using the implicit SSL mechanism.
	 * 
	 */
	public final static int IMPLICIT_MODE = 2;
	
	private int mode = IMPLICIT_MODE;

	private String[] enabledProtocols;

	/**
	 * Creates a secure socket factory from a specified 
	 * SSLSocketFactory instance
	 * 
	 * @param cf a configured SSL socket factory that will be 
	 * used for instantiating the sockets.
	 */
	public SecureSocketFactory(final SSLSocketFactory cf) {
		if (null == cf) {
			throw new IllegalArgumentException("SSLSocketFactory cannot be null");
		}
		this.sslFactory = cf;
	}

	/**
	 * Creates a secure socket factory from SSLContext algorithm
	 * @param algo SSL algorithm which will be used to create the socket factory.
	 * @param km the certificates that are used to authenticate us.
	 * @param tm the trusted certificates which are used to validate the peer. 
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	public SecureSocketFactory(String algo, KeyManager[] km, TrustManager[] tm) 
		throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslCtxt = SSLContext.getInstance(algo);
		// A null SecureRandom makes SSLContext use its default source of randomness.
		sslCtxt.init(km, tm, null);
		this.sslFactory = sslCtxt.getSocketFactory();
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.iconnection.SocketFactory#createSocket(java.lang.String, int)
	 */
	public Socket createSocket(String host, int port) throws IOException {
		// The mode is tested as a bit mask. IMPLICIT_MODE (2) gives an SSL socket from the start,
		// and so does 3. EXPLICIT_MODE (1), or any value without bit 2, gives a plain socket.
		if ((mode & IMPLICIT_MODE) != 0) {
			SSLSocket sock = (SSLSocket) this.sslFactory.createSocket(host, port);
			// enabledProtocols stays null until setEnabledProtocols is called, and then the SSL
			// provider's defaults apply.
			if (null != this.enabledProtocols) {
				try {
					sock.setEnabledProtocols(this.enabledProtocols);
				} catch (IllegalArgumentException e) {
					try {
						sock.close();
					} catch (IOException ignored) {
					}
					throw e;
				}
			}
			return sock;
		} else {
			// In explicit mode the socket stays plain. It is connected with
			// PlainSocketFactory.CONNECT_TIMEOUT and can be upgraded later through
			// createSocket(Socket, String, int).
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), PlainSocketFactory.CONNECT_TIMEOUT);
			return s;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.iconnection.SocketFactory#createSocket(java.net.Socket, java.lang.String, int)
	 */
	public Socket createSocket(Socket socket, String host, int port)	throws IOException {
		// The last argument (autoClose true) makes closing the SSL socket also close the wrapped
		// plain socket.
		SSLSocket sock = (SSLSocket)this.sslFactory.createSocket(socket, host, port, true);
		if (null != this.enabledProtocols) {
			sock.setEnabledProtocols(this.enabledProtocols);
		}
		return sock;
	}

	/**
	 * Sets the connection mode used by this factory for creating the sockets
	 * @param mode the new connection mode (one of EXPLICIT, IMPLICIT). (Please
	 * note that the value of this parameter must correspond with the connection
	 * type used by this factory.) 
	 */
	public void setMode(int mode) {
		// The value is stored unchecked, and only bit 2 matters when a socket is created.
		this.mode = mode;
	}

	/**
	 * Explicitly specifies the protocols that are used by the created sockets.
	 * <p>
	 * If this method is not called, the created sockets will be allowed to use
	 * all enabled protocols.
	 * </p>
	 * @param protocolList an array of protocol names to enable
	 * @see javax.net.ssl.SSLSocket#getSupportedProtocols()
	 */
	public void setEnabledProtocols(final String[] protocolList) { 
		if (null == protocolList || protocolList.length == 0) {
			throw new IllegalArgumentException("Cannot disable all protocols. Provide at least one");
		}
		// Copying the array keeps later changes to the caller's array from altering the protocols
		// of new sockets.
		this.enabledProtocols = new String[protocolList.length];
		System.arraycopy(protocolList, 0, this.enabledProtocols, 0, protocolList.length);
	}
}
