/*
 * Holds the HTTPS protocol choice as two flags. loadProperties reads them from the Security
 * section, with defaults taken from the mbs.https.type system property. saveProperties writes the
 * choice back to that property and to the INI file.
 */
package com.zalnoren.mbs.impl.browser.core.settings;

import com.zalnoren.mbs.impl.browser.core.utils.IniManager;

public class BrowserSecureSettings {
    
    public final static String SSL_TYPE = "SSLv3.0";
    
    public final static String TLS_TYPE = "TLSv1.0";
    
	public static boolean isSSL;
	
	public static boolean isTLS;
    
    public static boolean isAlerts;
	
	public static void loadProperties(){	
		String propeties = IniManager.getPropeties("Security");		
        
        // TLS is the default when the property is unset; SSL is chosen only if the value contains
        // the SSL type string.
        isSSL = System.getProperty("mbs.https.type",TLS_TYPE).indexOf(SSL_TYPE)!=-1;
        isTLS = !isSSL;
        
		isSSL = IniManager.getBooleanProperty("SSL", isSSL, propeties);
		// The two keys are read independently, so both flags can end up true, or both false.
		isTLS = IniManager.getBooleanProperty("TLS", isTLS, propeties);
        isAlerts = IniManager.getBooleanProperty("AlertEnable",true,propeties);
        updateSystemProperties();
	}
	
	public static void saveProperties(){		
        updateSystemProperties();
        IniManager.setPropeties("Security", "SSL=" + isSSL + ";" +
				"TLS=" + isTLS + ";" + "AlertEnable=" + isAlerts + ";");
        IniManager.saveFile();
	}      
      
	private static void updateSystemProperties() {        
		// isTLS decides: when it is true TLS is written, and when it is false SSL is written
		// whatever isSSL holds.
		if (isTLS) {
			System.getProperties().put("mbs.https.type", "TLSv1.0");			
		} else {
			System.getProperties().put("mbs.https.type", "SSLv3.0");
		}
	}
}
