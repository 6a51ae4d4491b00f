package com.zennotec.cp.sys.rm.client;

/**
 * Opens remote-management connections to panels.
 * <p>
 * The transport to the panel is not written yet (it is the subject of the panel-transfer
 * work): until then every attempt reports {@link CPException#NO_CONNECTION}, which the tool
 * shows as "no connection to the panel".
 */
public final class CPClient {

	private CPClient() {
	}

	/**
	 * @param host the panel's address, e.g. "127.0.0.1" for the preview
	 * @param port the remote-management port
	 * @return the open connection
	 * @throws CPException if the panel cannot be reached or refuses the login
	 */
	public static CPConnection openConnection(String host, int port, String user, String pass) throws CPException {
		throw new CPException(CPException.NO_CONNECTION, "No remote-management transport to " + host + ':' + port);
	}
}
