package com.zalnoren.mbs.impl.handler.base.authentication;

import com.zalnoren.mbs.impl.handler.base.HeaderParser;

import java.net.URL;
import java.util.Hashtable;

/**
 * Authentication information.
 */
public abstract class AuthenticationInfo {

	/**
	 * Used for distinguish the proxy authentication.
	 */
	final static char PROXY_AUTHENTICATION = 'p';

	/**
	 * Used for distinguish the server authentication.
	 */
	final static char SERVER_AUTHENTICATION = 's';

	// stores cached AuthenticationInfo
	private static Hashtable cache = new Hashtable (10);

	// authentication type
	char type;

	// host name
	String host;

	// port
	int port;

	// realm
	String realm;

	/**
	 * type should be PROXY_AUTHENTICATION or SERVER_AUTHENTICATION, because the static lookups
	 * build keys with exactly those letters.
	 */
	public AuthenticationInfo (char type, String host, int port, String realm) {
		this.type = type;
		this.host = host;
		this.port = port;
		this.realm = realm;
	}

	public static AuthenticationInfo getServerAuth (URL url) {
		String key = "" + 's' + url.getHost() + ":" + url.getPort();
		return (AuthenticationInfo) cache.get (key);
	}

	public static AuthenticationInfo getServerAuth (URL url, String realm) {
		String key = "" + 's' + url.getHost() + ":" + url.getPort() + ":" + realm;
		return (AuthenticationInfo) cache.get (key);
	}

	public static AuthenticationInfo getProxyAuth (String host, int port) {
		String key = "" + 'p' + host + ":" + port;
		return (AuthenticationInfo) cache.get (key);
	}

	public static AuthenticationInfo getProxyAuth (String host, int port, String realm) {
		String key = "" + 'p' + host + ":" + port + ":" + realm;
		return (AuthenticationInfo) cache.get (key);
	}

	/**
	 * The key with realm is always stored; the key without realm only for preemptive schemes, so
	 * lookups without a realm find only those. An entry with an equal key replaces the earlier
	 * one, and a null realm becomes the text "null" in the key.
	 */
	public void addToCache() {
		cache.put (cacheKey (true), this);

		if (supportsPreemptiveAuthorization()) {
			cache.put (cacheKey (false), this);
		}
	}

	/**
	 * Removes the same keys addToCache stored, provided supportsPreemptiveAuthorization gives the
	 * same answer.
	 */
	public void removeFromCache() {
		cache.remove (cacheKey (true));

		if (supportsPreemptiveAuthorization()) {
			cache.remove (cacheKey (false));
		}
	}

	/**
	 * Check does current authorization mechanism supports preemptive authorization.
	 * @return true, if authorization mechanism supports preemptive authorization
	 */
	public abstract boolean supportsPreemptiveAuthorization();

	/**
	 * Get the header name which should be added to protocol request.
	 * @return header name
	 */
	public abstract String getHeaderName();

	/**
	 * Get the header value which should be add to protocol request.
	 * @return the header value
	 */
	public abstract String getHeaderValue();

	/**
	 * The parser is not used here, and the result is always true.
	 */
	public boolean setHeaders (AuthenticationConnection conn, HeaderParser p) {
		conn.setAuthenticationProperty (getHeaderName(), getHeaderValue());
		return true;
	}

	public String cacheKey (boolean includeRealm) {
		if (includeRealm) {
			return "" + type + host + ":" + port + ":" + realm;
		} else {
			return "" + type + host + ":" + port;
		}
	}

}
