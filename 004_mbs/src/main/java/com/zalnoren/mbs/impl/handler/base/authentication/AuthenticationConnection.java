package com.zalnoren.mbs.impl.handler.base.authentication;

/**
 * Connection which accepts authentication properties.
 */
public interface AuthenticationConnection {
	/**
	 *
	 * @param key authentication key
	 * @param value authentication value
	 */
	public void setAuthenticationProperty (String key, String value);
}
