package com.zennotec.ipp.core.properties;

/**
 * The object can get objects values from the proxied objects.
 * 
 */
public interface ProxiedObjectsUser {
	
	/**
	 * @return Returns <code>true</code> if the object can return values from the proxied objects.
	 */
	public boolean isAcceptingProxies();
}
