/*
 * Holds shared string constants; the private constructor stops the class from being instantiated.
 */
package com.zennotec.ipp.core;

@SuppressWarnings("nls")
public class IPPConstants {
	
	public static final String PLUGINS_INFO = "IPP-Plugins-Info";
	public static final String PLUGIN_VERSION_MF_ENTRY = "IPP-Plugin-Version";
	public static final String IPP_PROJECT_VERSION = "3.0";

	private IPPConstants() {
		
	}

}
