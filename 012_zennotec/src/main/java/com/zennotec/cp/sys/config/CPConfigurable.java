package com.zennotec.cp.sys.config;

/**
 * The configuration of one application instance, registered as a service with the properties
 * "appType" and "appId". A change of the configuration is posted on
 * com/zennotec/config/&lt;appType&gt;.
 */
public interface CPConfigurable {

	/**
	 * @return the root of the configuration tree, named after the application type; null while
	 *         there is none
	 */
	public ConfigNode getConfig();

	/**
	 * Hands over a whole new configuration tree.
	 */
	public void setConfig(ConfigNode config);

	/**
	 * @return the application type, e.g. "CP-PIN"
	 */
	public String getType();

	/**
	 * @return the application instance, -1 for the single instance
	 */
	public int getInstanceId();
}
