package com.zalnoren.mbs.services.iconnection;

import java.io.IOException;
import java.net.Socket;

/**
 * This interface defines methods for creating the transfer 
 * sockets depending on one specific iConnection service implementation.
 *
 */
public interface SocketFactory {

	/**
	 * Constructs a socket connected to a remote host with a specified port.
	 *
	 * @param host a string containing the IP address or the hostname of 
	 * the remote server to which sock should be connected.
	 * @param port port number of the remote host to which this socket
	 * will be connected.
	 * @return a socket that is connected to the specified host and port.
	 * @exception IOException if an I/O error occurred while creating the socket.
	 */
	public abstract Socket createSocket(String host, int port) throws IOException;

	/**
	 * Constructs a socket connected to a remote host with a specified port.
	 *
	 * @param sock socket for which a secured socket should be constructed.
	 * @param host a string containing the IP address or the hostname of 
	 * the remote server to which sock should be connected.
	 * @param port port number of the remote host to which this socket will be connected.
	 * @return a socket that is connected to the specified host and port.
	 * @exception IOException if an I/O error occurred while creating the socket.
	 */
	public abstract Socket createSocket(Socket sock, String host, int port)	throws
	IOException;

}
