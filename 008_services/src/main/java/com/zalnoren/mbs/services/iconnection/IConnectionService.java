package com.zalnoren.mbs.services.iconnection;

import java.util.Properties;

/**
 * Specifies how to create a new type of connection.
 *
 */

public interface IConnectionService {
    /**
     * The connection type. It is usually a name of the application protocol 
     * available over TCP transport, such as IMAP, SMTP, HTTP, and others. 
     * It may also be any other token that specifies the type of the connection 
     * transport, such as X25, ATM, and others.
     */
	public static final String CONNECTION_TYPE = "ConnectionType";
	/**
     * The transport type. It specifies whether the transport protocol is TCP 
     * when it is set to "tcp" or not TCP when it is set to another value.
     */
	public static final String CONNECTION_TRANSPORT = "ConnectionTransport";
	/**
	 * Assigns new session with the specified connection properties.
	 * 
	 * <p>The connection properties can be any custom-sets of properties. 
	 * A list of well-known properties, which are defined in 
	 * #com.zalnoren.mbs.services.iconnection.Constants, are as follows:</p>
	 * 
	 * <ul>
	 * <li>HOST - the IP address or host name to connect. It is a string that specifies
	 * the IP address or host name of the server for which we want to open a connection.
	 * It is considered that if the iConnection service instance is provided for a 
	 * particular connection type, the host name is specific for further connections
	 * of this type. For example, if a session is requested for HTTP and the host is
	 * specified, this host becomes default for also all further invocations of 
	 * the newSession() method of the HTTP iConnection service. If host is absent
	 * in some further invocations of this method it is asumed that the same host
	 * as specified first time sill be used.
	 * <li>PORT - the port number to connect. It is a string that specifies the port
	 * number on the server specified by HOST. Usually, this port determines the type
	 * of the application layer supported by the server. Connection type may, or may not
	 * have default port number. If a default port number is specified along with the 
	 * connection type, this default port is assumed when the property is missing.
	 * <li>USER - the username to authenticate the opened session. The username is a 
	 * string whose interpretation depends on how the session is established on the 
	 * particular underlying protocol. The format can vary from filesystem path to
	 * login name.
	 * <li>PASS - the user password to authenticate the opened session. The password is 
	 * a string whose interpretation depends on how the session is established with
	 * the particular server. Some protocols do not require connection authentication,
	 * so this property is absent.
	 * <li>TIMEOUT - the time interval for which the session will be timed 
	 * out if it is not used. The timeout is a string that specifies the time
	 * of keeping the established session alive without being used. 
	 * <li>AUTO_OPEN - specifies whether the connection should be opened automatically 
	 * when the newSession() method is invoked or it should be opened when the first
	 * transaction is requested.
	 * </ul>
	 * 
	 * @param connProps the connection properties
	 * @throws java.lang.SecurityException if iConnection service property CONNECTION
	 * of the creator is not granted with connect permission.
	 * @throws SessionException if a problem prevents creating the session.
	 * @return a session instance that allows contacting the server with the 
	 * specified protocol at the specified host:port.
	 */
	public Session newSession(Properties connProps) 
		throws java.lang.SecurityException, SessionException; 
}
