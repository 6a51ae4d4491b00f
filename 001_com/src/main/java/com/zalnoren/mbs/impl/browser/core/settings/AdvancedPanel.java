/*
 * Keeps the advanced browser settings in static fields and moves them between the Advanced section
 * of IniManager, the default BrowserContext (cast to ConnectionContext) and JVM system properties.
 * loadProperties fills the fields, sets the cookie and user-agent system properties, then copies
 * the values into the context; until it runs, the fields hold false and null. Several getters read
 * the context rather than the field, so a setter that changes only a field is not seen by them
 * until saveProperties pushes the fields into the context.
 */
package com.zalnoren.mbs.impl.browser.core.settings;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.browser.core.utils.IniManager;

import java.util.Properties;


public class AdvancedPanel {

	private static boolean appletEnable;
	
	private static boolean jsEnabled;
	
	private static boolean jsReported;
	
	private static boolean loadImageEnable;
    
    private static boolean cookiesEnable;
	
	/**
	 * Identification names offered for selection; saved comma-joined by getString.
	 */
	private static String[] indetificationList;
	
	private static String indetification;
	
	private static String downloadAddress;
    
    private static boolean pluginMissingEnabled;
	
	/**
	 * Each key falls back to its default when absent: true for images, applets, JavaScript, the
	 * plugin-missing flag and cookies, false for error reporting, and "downloads" for the download
	 * location.
	 */
	public static void loadProperties(){		
		String propeties = IniManager.getPropeties("Advanced");
		loadImageEnable = IniManager.getBooleanProperty("Enable_Images", true, propeties);
		appletEnable = IniManager.getBooleanProperty("Enable_Applet", true, propeties);
		jsEnabled = IniManager.getBooleanProperty("Enable_Java_Script",true,propeties);
		jsReported = IniManager.getBooleanProperty("Report_JS_Errors", false, propeties);
        pluginMissingEnabled = IniManager.getBooleanProperty("Plugin_Missing_Enabled",true,propeties);
        cookiesEnable = IniManager.getBooleanProperty("Enable_Cookies", true, propeties);
        downloadAddress = IniManager.getStringProperty("Download_Location","downloads",propeties);
        // Runs after cookiesEnable is read, so the cookie system property matches the loaded
        // value.
        updateSystemProperties();
		
        // Serves as the fallback list and, through defaults[0], as the fallback selection.
        String[] defaults = new String[] {"Zalnoren mBrowser", "MSIE 6.0", "Mozilla 5.0", "Mozilla 4.78", "Mozilla 3.0", "Opera"};
        indetificationList = IniManager.getArrayProperty("Identifications", defaults, propeties);
        // Goes through the setter rather than the field so the user-agent system properties are
        // rebuilt too.
        setIndentification(IniManager.getStringProperty("Identificate",defaults[0],propeties));
        
        ((ConnectionContext)getContext()).setBoolean(BrowserContext.ENABLE_IMAGES, loadImageEnable);
        ((ConnectionContext)getContext()).setBoolean(BrowserContext.ENABLE_APPLETS, appletEnable);
        ((ConnectionContext)getContext()).setBoolean(BrowserContext.ENABLE_JAVASCRIPT, jsEnabled);
        ((ConnectionContext)getContext()).setBoolean(BrowserContext.ENABLE_JAVASCRIPT_ERRORS, jsReported);
        ((ConnectionContext)getContext()).setBoolean(ConnectionContext.COOKIES_ENABLE, cookiesEnable);
        ((ConnectionContext)getContext()).setString(BrowserContext.DOWNLOAD_LOCATION, downloadAddress);
        ((ConnectionContext)getContext()).setBoolean(BrowserContext.PLUGIN_MISSING_ENABLED,pluginMissingEnabled);
	}
	
	/**
	 * Pushes the fields into the context first, so values changed by field-only setters such as
	 * setJavaScriptEnable or setDownloadAddress reach the context-reading getters.
	 */
	public static void saveProperties(){
        ((ConnectionContext)getContext()).setBoolean(BrowserContext.ENABLE_IMAGES, loadImageEnable);
        ((ConnectionContext)getContext()).setBoolean(BrowserContext.ENABLE_APPLETS, appletEnable);
        ((ConnectionContext)getContext()).setBoolean(BrowserContext.ENABLE_JAVASCRIPT, jsEnabled);
        ((ConnectionContext)getContext()).setBoolean(BrowserContext.ENABLE_JAVASCRIPT_ERRORS, jsReported);
        ((ConnectionContext)getContext()).setBoolean(ConnectionContext.COOKIES_ENABLE, cookiesEnable);
        ((ConnectionContext)getContext()).setString(BrowserContext.DOWNLOAD_LOCATION, downloadAddress);
		// The section becomes one string of key=value pairs, each ending in ';'. The list is
		// comma-joined inside it, so {a, b} gives "Identifications=a,b,;". This method does not
		// call IniManager.saveFile.
		IniManager.setPropeties("Advanced", "Enable_Images=" + loadImageEnable + ";" +
				"Enable_Applet=" + appletEnable +";" + "Enable_Java_Script=" +
				jsEnabled + ";" + "Report_JS_Errors=" + jsReported + ";" + "Enable_Cookies=" +
                cookiesEnable + ";" + "Download_Location=" + downloadAddress + ";" + 
                "Plugin_Missing_Enabled=" + pluginMissingEnabled + ";" +
                "Identifications=" + getString(indetificationList) + ";" + "Identificate=" 
				+ indetification + ";");				
	}
  
    /**
     * Sets browser.cookies.accept to "true" when cookies are enabled and removes the key entirely,
     * rather than setting it to false, when they are disabled.
     */
    public static void updateSystemProperties(){        
        Properties properties = System.getProperties();
        if(cookiesEnable){
            properties.put("browser.cookies.accept", "true");    
        } else
            properties.remove("browser.cookies.accept");
        
        System.setProperties(properties);
    }
	
	public static boolean isAppletEnable() {
		return appletEnable;
	}

	public static void setAppletEnable(boolean appletEnable) {
		AdvancedPanel.appletEnable = appletEnable;
	}
	
	public static void setJavaScriptEnable(boolean jsEnabled){
		AdvancedPanel.jsEnabled = jsEnabled;	
	}
	
	/**
	 * Reads the context, not jsEnabled, so a call to setJavaScriptEnable shows here only after
	 * saveProperties.
	 */
	public static boolean isJavaScriptEnabled(){
		return ((ConnectionContext)getContext()).getBoolean(BrowserContext.ENABLE_JAVASCRIPT);
	}
    
    public static boolean isJavaScriptEnabled(BrowserContext context){
        return ((ConnectionContext)context).getBoolean(BrowserContext.ENABLE_JAVASCRIPT);
    }
	
	public static void setReportJSEnable(boolean jsReported){
		AdvancedPanel.jsReported = jsReported;
	}
	
	public static boolean isReportJS(){
		return jsReported;
	}

	public static boolean isLoadImageEnable() {
		return ((ConnectionContext)getContext()).getBoolean(BrowserContext.ENABLE_IMAGES);
	}
    
    public static boolean isLoadImageEnable(BrowserContext context) {
        return ((ConnectionContext)context).getBoolean(BrowserContext.ENABLE_IMAGES);
    }

	/**
	 * Updates the field and the context together, then repaints the component of every browser
	 * view so the new setting is drawn; Browser.getInstance() must already exist.
	 */
	public static void setLoadImageEnable(boolean loadImageEnable) {
		AdvancedPanel.loadImageEnable = loadImageEnable;
        ((ConnectionContext)getContext()).setBoolean(BrowserContext.ENABLE_IMAGES, AdvancedPanel.loadImageEnable);
        
        BrowserView[] browserViews = Browser.getInstance().getBrowserViews();        
        for(int i = 0; i < browserViews.length; i++){
            browserViews[i].getComponent().repaint();
        }
	}
    
    /**
     * Takes effect at once in all three places: the field, the context and the cookie system
     * property.
     */
    public static void setCookiesEnable(boolean cookiesEnable){
        AdvancedPanel.cookiesEnable = cookiesEnable;
        ((ConnectionContext)getContext()).setBoolean(ConnectionContext.COOKIES_ENABLE, AdvancedPanel.cookiesEnable);
        updateSystemProperties();
    }
    
    public static boolean isCookiesEnable(){
        return cookiesEnable;
    }

	/**
	 * Builds three system properties from the chosen name and os.name. Each of the six default
	 * names has its own fixed user-agent pattern around osName and its own app name and version.
	 * Any other string becomes the user agent with a fixed suffix appended and becomes the app
	 * name as is, with version 3.2. A null name throws NullPointerException at the first equals.
	 */
	public static void setIndentification(String indetification) {
		AdvancedPanel.indetification = indetification;
		String osName = System.getProperty("os.name","");
		// One specific os.name value is replaced by a different label before it is embedded in the
		// strings.
		if (osName.equals("Windows 2000"))
			osName = "Windows NT 5.0";
		String userAgent;
		String appName;
		String appVer;		
		String ftpProxy = "";
		String gopherProxy = "";
		String httpProxy = "";
		if(AdvancedPanel.indetification.equals("Zalnoren mBrowser")){
			userAgent = "Mozilla/4.0 ".concat("(compatible; mBrowser/").
					concat("3.2").concat("; ").concat(" (").concat(osName).
					concat("; U) [en]");
			appName = "mBrowser";
			appVer ="4.0";			
		} else if(AdvancedPanel.indetification.equals("MSIE 6.0")){
			userAgent = "Mozilla/4.0".concat(" (compatible; MSIE 6.0; MSIE" +
					" 5.5;  MSIE 5.0;").
					concat(osName).concat("; U) mBrowser [en]");			
			appName = "Microsoft Internet Explorer";
			appVer ="4.0";			
		} else if(AdvancedPanel.indetification.equals("Mozilla 5.0")){
			userAgent = "Mozilla/5.0".concat(" (").
					concat(osName).concat("; U) mBrowser [en]");
			appName = "Netscape";
			appVer ="5.0";			
		} else if(AdvancedPanel.indetification.equals("Mozilla 4.78")){
			userAgent = "Mozilla/4.78".concat(" (").
					concat(osName).concat("; U) mBrowser [en]");
			appName = "Mozilla";
			appVer ="4.78";			
		} else if(AdvancedPanel.indetification.equals("Mozilla 3.0")){
			userAgent = "Mozilla/3.0".concat(" (").concat(osName).
					concat("; U) mBrowser [en]");
			appName = "Mozilla";
			appVer ="3.0";			
		} else if(AdvancedPanel.indetification.equals("Opera")){
			userAgent = "Opera/7.0".concat(" (").concat(osName).
					concat("; U) mBrowser [en]");
			appName = "Opera";
			appVer ="7.0";			
		} else {		
			// For example, a custom name "X" gives a user agent of X plus the fixed suffix, app
			// name "X" and version "3.2".
			userAgent = AdvancedPanel.indetification.concat(" mBrowser");
			appName = AdvancedPanel.indetification;
			appVer ="3.2";		
		}
		System.getProperties().put("browser.useragent",userAgent);
		System.getProperties().put("browser.app.name",appName);		
		// appVer is followed directly, with no space, by a fixed compatibility text that embeds
		// osName. The concat calls bind before +, but the joined result reads the same left to
		// right.
		System.getProperties().put("browser.app.ver", appVer
				+ "(compatible; MSIE 6.0; MSIE" +
				" 5.5; ".concat(osName).
				concat("; U) mBrowser"));		
	}

	public static String getIndentification() {
		return indetification;
	}
	
	public static String[] getIndetificationList() {
		return indetificationList;
	}
	
	public static void setIndetificationList(String[] indetificationList) {
		AdvancedPanel.indetificationList = indetificationList;
	}
	
	/**
	 * Reads the context, so a value given to setDownloadAddress is seen here only after
	 * saveProperties.
	 */
	public static String getDownloadAddress() {
		return getDownloadAddress(AdvancedPanel.getContext());
	}
    
	public static String getDownloadAddress(BrowserContext bc) {
        return ((ConnectionContext)bc).getString(BrowserContext.DOWNLOAD_LOCATION);
	}

	public static void setDownloadAddress(String downloadAddress) {
		AdvancedPanel.downloadAddress = downloadAddress;
	}

	/**
	 * Appends a comma after every element, so {a, b} yields "a,b," and an empty array yields ""; a
	 * null array or element throws NullPointerException.
	 */
	private static String getString(String[] str){
		String result = "";
		for(int i =0; i < str.length; i++){
			result = result.concat(str[i]).concat(",");			
		}		
		return result;
	}
    
    /**
     * Every setting call here shares the default BrowserContext; the casts elsewhere throw
     * ClassCastException unless it is a ConnectionContext.
     */
    public static BrowserContext getContext() {        
        return BrowserContext.getDefaultBrowserContext();
    }
}
