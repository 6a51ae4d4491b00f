package com.zennotec.cp.sys.rm.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens remote-management connections to panels.
 * <p>
 * The connection is one TCP socket per session. The tool sends requests: the command name
 * (modified UTF-8, as {@link java.io.DataOutputStream#writeUTF}) followed by its arguments
 * (int, UTF string or a data block). A data block is a series of int length + bytes, ended by
 * the length 0. The panel sends frames: 'R' answers the pending request with a boolean ok,
 * then either a data block with the result or the int error code and a UTF message; 'E' is a
 * request of the panel to the tool ({@link IPPHandler}): the UTF name and the UTF argument.
 * The first request is LOGIN with the protocol version, user name and password.
 */
public final class CPClient {

	/** The version of the remote-management protocol this client speaks. */
	static final int VERSION = 1;

	private static final int CONNECT_TIMEOUT = 5000;

	private CPClient() {
	}

	/**
	 * @param host the panel's address, e.g. "127.0.0.1" for the preview
	 * @param port the remote-management port
	 * @return the open connection
	 * @throws CPException if the panel cannot be reached or refuses the login
	 */
	public static CPConnection openConnection(String host, int port, String user, String pass) throws CPException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException e1) {
				// not connected
			}
			throw new CPException(CPException.NO_CONNECTION, "No connection to " + host + ':' + port, e);
		}
		RemoteConnection conn = new RemoteConnection(socket);
		try {
			conn.login(VERSION, user, pass);
		} catch (CPException e) {
			conn.close();
			throw e;
		}
		return conn;
	}
}
