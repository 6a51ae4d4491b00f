package com.zalnoren.mbs.services.iconnection;

/**
 * Constants for controlling the behavior of the iConnection service
 *
 */

public interface Constants {
	/**
	 * The IP address or host name to connect.
	 */
	String HOST = "host";
	/**
	 * The port number to connect.
	 */
	String PORT = "port";
	/**
	 * The user name to authenticate in the opened session.
	 */
	String USER = "user";
	/**
	 * The user password to authenticate in the opened session.
	 */
	String PASS = "pass";
	/**
	 * The time interval for which the session will be 
	 * timed out if it is not used.
	 */
	String TIMEOUT = "timeout";
	/**
	 * Determines whether the connection should be opened automatically 
	 * when the open() method is invoked or it should be opened when 
	 * first transaction is requested.
	 */
	String AUTO_OPEN = "auto_open";
	/**
	 * The encoding used to transform strings to their byte representation.
	 * If not set, the platform default encoding is used. 
	 */ 
	String CONNECTION_ENCODING = "connection_encoding";
}
