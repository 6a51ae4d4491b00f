/*
 * Keeps proxy settings in static fields. loadProperties reads them from the "Proxy" ini section,
 * using the JVM http.* system properties as defaults, and saveProperties writes them back.
 * loadProperties ends with updateProxySettings, which copies the fields into the default
 * ConnectionContext and into the system properties. Code that changes the fields must call
 * updateProxySettings itself for the change to take effect.
 */
package com.zalnoren.mbs.impl.browser.core.settings;

import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.browser.core.utils.IniManager;

import java.util.Properties;

public class ProxyPanel {
	
	public static boolean proxyEnable;
	public static String proxyAddress;
	/**
	 * The port is kept as text and passed unchanged to both the context and the system property.
	 */
	public static String proxyPort;
	public static String proxyUser;
	public static String proxyPass;
	
	public static boolean ignoringProxyHosts;
    /**
     * Hosts that bypass the proxy; applied only while ignoringProxyHosts is true.
     */
    public static String userProxyIgnoreHosts;
    
    /**
     * Saves the proxy settings to the ini settings.
     */
    public static void saveProperties()
    {
        // The keys match the names read in loadProperties, with each entry ended by ';'.
        String props = 
            "proxyEnable=" + proxyEnable + ";" +
            "proxyAddress=" + proxyAddress + ";" +
            "proxyPort=" + proxyPort + ";" +
            "proxyUser=" + proxyUser + ";" +
            "proxyPassword=" + proxyPass + ";" +
            "ignoringProxyHosts=" + ignoringProxyHosts + ";" +
            "proxyIgnoredHosts=" + userProxyIgnoreHosts + ";";
        
        IniManager.setPropeties("Proxy", props);
    }
    
    /**
     * Loads the proxy settings from the ini settings.
     */
    public static void loadProperties()
    {
        String temp = IniManager.getPropeties("Proxy");
        // Boolean.getBoolean is true only when the system property http.proxyEnable equals "true",
        // ignoring case.
        proxyEnable = IniManager.getBooleanProperty("proxyEnable", Boolean.getBoolean("http.proxyEnable"), temp);
        proxyAddress = IniManager.getStringProperty("proxyAddress", System.getProperty("http.proxyHost", ""), temp);
        proxyPort = IniManager.getStringProperty("proxyPort", System.getProperty("http.proxyPort", ""), temp);
        proxyUser = IniManager.getStringProperty("proxyUser", System.getProperty("http.proxyUser", ""), temp);
        proxyPass = IniManager.getStringProperty("proxyPassword", System.getProperty("http.proxyPassword", ""), temp);
        // Unlike the other settings, this one has no system property fallback and defaults to
        // true.
        ignoringProxyHosts = IniManager.getBooleanProperty("ignoringProxyHosts", true, temp);
        userProxyIgnoreHosts = IniManager.getStringProperty("proxyIgnoredHosts", System.getProperty("http.nonProxyHosts", 
                "127.0.0.1, localhost"), temp);
        updateProxySettings();
    }
    
    /**
     * Updates the context and the system properties with current proxy values.
     */
    public static void updateProxySettings()
    {
        ((ConnectionContext) getContext()).setBoolean(ConnectionContext.PROXY_ENABLE, proxyEnable);
        ((ConnectionContext) getContext()).setString(ConnectionContext.PROXY_HOST, proxyAddress);
        ((ConnectionContext) getContext()).setString(ConnectionContext.PROXY_PORT, proxyPort);
        ((ConnectionContext) getContext()).setBoolean(ConnectionContext.PROXY_IGNORE, ignoringProxyHosts);
        ((ConnectionContext) getContext()).setString(ConnectionContext.PROXY_IGNORED_HOSTS, userProxyIgnoreHosts);
        ((ConnectionContext) getContext()).setString(ConnectionContext.PROXY_USER, proxyUser);
        ((ConnectionContext) getContext()).setString(ConnectionContext.PROXY_PASSWORD, proxyPass);
        Properties props = System.getProperties();
        // The host, port, user and password are published only while the proxy is enabled.
        if(proxyEnable) {
        	props.put("http.proxyHost", proxyAddress);
        	props.put("http.proxyPort", proxyPort);
        	props.put("http.proxyUser", proxyUser);
        	props.put("http.proxyPassword", proxyPass);
        	// The bypass list is set only when both flags are on; otherwise any earlier value is
        	// removed.
        	if(ignoringProxyHosts) {
        		props.put("http.nonProxyHosts", userProxyIgnoreHosts);
        	}  else {
        		props.remove("http.nonProxyHosts");
        	}
        } else {
        	// Removing http.proxyHost and http.proxyPort clears the JVM-wide HTTP proxy.
        	props.remove("http.proxyHost");
        	props.remove("http.proxyPort");
        	props.remove("http.nonProxyHosts");
        }
        // Installs the changed property set as the system properties.
        System.setProperties(props);
    }

    public static BrowserContext getContext() {
        return BrowserContext.getDefaultBrowserContext();
    } 
}
