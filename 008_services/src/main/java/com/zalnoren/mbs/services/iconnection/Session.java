package com.zalnoren.mbs.services.iconnection;

/**
 * The Session interface defines the methods of opening and closing the 
 * network sessions with a remote server.
 *
 */

public interface Session {
	/**
	 * Opens the session.
	 * @throws SessionException if a problem prevents to set up the session.
	 */
	void open() throws SessionException;
	
	/**
	 * This method closes the session.
	 * 
	 * @throws SessionException if a problem prevents to close the session.
	 */
	void close() throws SessionException;
}
