package com.zalnoren.mbs.services.iconnection;

/**
 * Extends the Session interface with the possibility to override the default 
 * socket factory used for creating the sockets.
 *
 *
 * @see com.zalnoren.mbs.services.iconnection.Session
 * @see com.zalnoren.mbs.services.iconnection.SocketFactory
 */

public interface ExtendedSession extends Session {
	/**
	 * Opens a session with the specified socket factory. 
	 * 
	 * @param factory the factory used to create the socket for transfer
	 * @throws SessionException if a problem prevents opening the session.
	 */
	void open(SocketFactory factory) throws SessionException;
}
