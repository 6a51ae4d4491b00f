package com.zalnoren.mbs.impl.browser.core.settings;

import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.handler.CacheSupport;
import com.zalnoren.mbs.handler.CookieSupport;
import com.zalnoren.mbs.impl.handler.base.cache.CacheSupportImpl;
import com.zalnoren.mbs.impl.handler.base.cookies.CookieSupportImpl;
import com.zalnoren.mgui.gfx.Color;

import java.io.File;
import java.util.Hashtable;

/**
 * Holds browser preferences keyed by int ids. A getter returns 0, false or null for an id it does
 * not know, and a setter ignores such ids. CachePanel and ColorPanel read and write these ids
 * through ConnectionContext.
 */
public class DefaultBrowserContext extends BrowserContext {
    private boolean cacheIsCreating;
    private Object cacheLock = new Object();

    /**
     * File locations come from system properties and fall back to names relative to the working
     * directory.
     */
    protected File cacheFolder = new File(System.getProperty("mbrowser.cache.dir", "cache"));
    protected boolean cacheEnabled = true;
    protected boolean cacheExpireNever = false;
    /**
     * These defaults match CachePanel. 2000 KB is 2000*1024 = 2048000 bytes, and 300 minutes is
     * 300*60000 = 18000000 ms. Change each pair together, or the KB and byte values, or the minute
     * and millisecond values, stop agreeing.
     */
    protected int cacheLimitKB = 2000;//2M
    protected long cacheLimitB = 2048000;
    protected int cacheValidationPeriod = 300;//mins
    protected long cacheMaxAge = 18000000;//ms
    private boolean cookiesIsCreating;
    private Object cookiesLock = new Object();

    protected File cookiesFile = new File(System.getProperty("mbrowser.cookies.file", "cookies"));
    protected int cookiesMaxNumber = 300;
    protected int cookiesMaxLength = 4*1024;//4Kbytes
    protected boolean cookiesEnable = true;
    
    protected boolean securityTypeSSL = true;
    protected boolean securityTypeTLS = false;

    /**
     * && binds tighter than ||. The proxy is enabled when http.proxyEnable is "true", or when it
     * is unset and http.proxyHost is given. An explicit "false" wins over a set host.
     */
    protected boolean proxyEnable = Boolean.getBoolean("http.proxyEnable") || System.getProperty("http.proxyEnable") == null && System.getProperty("http.proxyHost") != null;
    protected String proxyHost = System.getProperty("http.proxyHost");
    protected String proxyPortString = System.getProperty("http.proxyPort", "3128");
    /**
     * Integer.getInteger falls back to 3128 when the property is missing or not a number. The
     * string above keeps the raw text, so a value like "abc" gives "abc" as the string and 3128 as
     * the int.
     */
    protected int proxyPortInt = Integer.getInteger("http.proxyPort", 3128).intValue();
    protected boolean proxyIgnore = true;
    protected String proxyIgnoredHosts = System.getProperty("http.nonProxyHosts", "127.0.0.1, localhost");
    protected String proxyUser = System.getProperty("http.proxyUser");
    protected String proxyPassword = System.getProperty("http.proxyPassword");
    
    protected boolean enableApplets = true;
    protected boolean enableJavascript = true;
    protected boolean enableJavascriptErrors = false;

    protected boolean enableImages = true;
    protected boolean pluginMissingEnabled = true;
    
    protected String downloadFile = "downloads";

    protected String startAddressHome;
    protected String startAddressLastVisited;
    protected int startType = 1;

    protected boolean windowsPopupsEnable = true;
    protected boolean windowsPopupsBackground = false;
    protected boolean windowsPopupsReuse = false;
    protected boolean windowsScrollbarsEnable = true;
    protected boolean windowsFit2WidthEnable = false;
    protected boolean windowsScrollOnDrag = false;

    protected File historyVisitedFile = new File(System.getProperty("mbrowser.history.visited.file", "HistoryVisited"));
    protected File historyTypedFile = new File(System.getProperty("mbrowser.history.typed.file", "HistoryTyped"));
    protected int historyTypedSize = 30;

    protected String fontEncodingValue = "ISO8859_1";
    /**
     * This array runs parallel to fontEncodingNames, so index i of one matches index i of the
     * other. The empty string stands for Auto. Keep both arrays the same length and order.
     */
    protected String[] fontEncodingValues = { "", "ASCII", "ISO8859_1", "Cp1251", "Cp1256", "Unicode","UTF8","UTF16" };
    protected String[] fontEncodingNames = { "Auto", "ASCII", "Western", "Cyrillic", "Arabic", "Unicode", "UTF8", "UTF16" };
    
    protected boolean colorUserValues = false;
    protected Color colorHTMLBG = Color.white;
    protected Color colorHTMLText = Color.black;

    private Hashtable requestHeaders;
    
    /**
	 * Sets this context as default for current BrowserContext.
	 *
	 */
    public void setAsDefault() {
        // Installs this context through setDefault; dispose passes null to clear it.
        setDefault(this);
    }

    /**
	 * Disposes the DefaultBrowserContext.
	 */
    public void dispose() {
        ((CookieSupportImpl)getCookieSupport()).dispose();
        ((CacheSupportImpl)getCacheSupport()).dispose();
        // getCookieSupport and getCacheSupport create their objects if none exist yet. Disposing a
        // context that never used them therefore builds both first, and only then clears the
        // default.
        setDefault(null);
    }
    /**
     * Gets int preference from this BrowserContext.
	 *  
	 * @param name the constant defining the needed preference
     * @return the int preference referenced by the specified name, or 0 if unknown
     */
    public int getInt(int name) {
        int value;
        switch(name) {
        case 1004:
            value = cacheLimitKB;
            break;
        case 1006:
            value = cacheValidationPeriod;
            break;
        case 1103:
            value = cookiesMaxNumber;
            break;
        case 1104:
            value = cookiesMaxLength;
            break;
        // Id 1303 also names the proxy port string in getString and setString; this case is its
        // int view.
        case 1303:
            value = proxyPortInt;
            break;
        case 10503:
            value = startType;
            break;
        case 10703:
            value = historyTypedSize;
            break;
        default:
            value = 0;
        }
        return value;
    }
    /**
     * Gets long preference from this BrowserContext.
	 *  
	 * @param name the constant defining the needed preference
     * @return the long preference referenced by the specified name, or 0 if unknown
     */
    public long getLong(int name) {
        long value;
        switch(name) {
        case 1005:
            value = cacheLimitB;
            break;
        case 1007:
            value = cacheMaxAge;
            break;
        default:
            value = 0;
        }
        return value;
    }
    /**
     * Gets boolean preference from this BrowserContext.
	 *  
	 * @param name the constant defining the needed preference
     * @return the boolean preference referenced by the specified name, or false if unknown
     */
    public boolean getBoolean(int name) {
        boolean value;
        switch(name) {
        case 1002:
            value = cacheEnabled;
            break;
        case 1003:
            value = cacheExpireNever;
            break;
        case 1101:
            value = cookiesEnable;
            break;
        case 1201:
            value = securityTypeSSL;
            break;
        case 1202:
            value = securityTypeTLS;
            break;
        case 1301:
            value = proxyEnable;
            break;
        case 1304:
            value = proxyIgnore;
            break;
        case 10001:
            value = enableApplets;        
            break;
        case 10002:
            value = enableJavascript;        
            break;
        case 10003:
            value = enableJavascriptErrors;        
            break;
        case 10004:
            value = enableImages;
            break;
        case 10008:
            value = pluginMissingEnabled;
            break;
        case 10201:
            value = colorUserValues;
            break;
        case 10601:
            value = windowsPopupsEnable;
            break;
        case 10602:
            value = windowsPopupsBackground;
            break;
        case 10603:
            value = windowsPopupsReuse;
            break;
        case 10604:
            value = windowsScrollbarsEnable;
            break;
        case 10605:
            value = windowsFit2WidthEnable;
            break;
        case 10606:
            value = windowsScrollOnDrag;
            break;
        default:
            value = false;
        }
        return value;
    }
    /**
     * Gets String preference from this BrowserContext.
	 *  
	 * @param name the constant defining the needed preference
     * @return the String preference referenced by the specified name, or null if unknown
     */
    public String getString(int name) {
        String value;
        switch(name) {
        case 1302:
            value = proxyHost;
            break;
        case 1303:
            value = proxyPortString;
            break;
        case 1305:
            value = proxyIgnoredHosts;
            break;
        case 1310: 
            value = proxyUser;
            break;
        case 1311:
            value = proxyPassword;
            break;
        case 10005:
            value = downloadFile;
            break;
        case 10308:
            value = fontEncodingValue;
            break;
        case 10501:
            value = startAddressHome;
            break;
        case 10502:
            value = startAddressLastVisited;
            break;
        default:
            value = null;
        }
        return value;
    }
    /**
     * Gets File preference from this BrowserContext.
	 *  
	 * @param name the constant defining the needed preference
     * @return the File preference referenced by the specified name, or null if unknown
     */
    public File getFile(int name) {
        File value;
        switch(name) {
        case 1001:
            value = cacheFolder;
            break;
        case 1102:
            value = cookiesFile;
            break;
        case 10701:
            value = historyVisitedFile;
            break;
        case 10702:
            value = historyTypedFile;
            break;
        default:
            value = null;
        }
        return value;
    }
    /**
     * Gets Object preference from this BrowserContext.
	 *  
	 * @param name the constant defining the needed preference
     * @return the Object preference referenced by the specified name, or null if unknown
     */
    public Object getObject(int name) {
        Object value;
        switch(name) {
        case 1401:
            value = requestHeaders;
            break;
        case 10202:
            value = colorHTMLBG;
            break;
        case 10203:
            value = colorHTMLText;
            break;
        case 10309:
            value = fontEncodingValues;
            break;
        case 10310:
            value = fontEncodingNames;
            break;
        default:
            value = null;
        }
        return value;
    }
    /**
     * Sets int preference for this BrowserContext.
	 * 
	 * @param name the constant defining the needed preference
     * @param value the int preference value for the specified id
     */
    public void setInt(int name, int value) {
        switch(name) {
        case 1004:
            cacheLimitKB = value;
            break;
        case 1006:
            cacheValidationPeriod = value;
            break;
        case 1103:
            cookiesMaxNumber = value;
            break;
        case 1104:
            cookiesMaxLength = value;
            break;
        case 1303:
            proxyPortInt = value;
            break;
        case 10503:
            startType = value;
            break;
        case 10703:
            historyTypedSize = value;
            break;
        default:
            break;
        }
    }
    /**
     * Sets long preference for this BrowserContext.
	 * 
	 * @param name the constant defining the needed preference
     * @param value the long preference value for the specified id
     */
    public void setLong(int name, long value) {
        switch(name) {
        case 1005:
            cacheLimitB = value;
            break;
        case 1007:
            cacheMaxAge = value;
            break;
        default:
            break;
        }
    }
    /**
     * Sets boolean preference for this BrowserContext.
	 * 
	 * @param name the constant defining the needed preference
     * @param value the boolean preference value for the specified id
     */
    public void setBoolean(int name, boolean value) {
        switch(name) {
        case 1002:
            cacheEnabled = value;
            break;
        case 1003:
            cacheExpireNever = value;
            break;
        case 1101:
            cookiesEnable = value;
            break;
        case 1201:
            securityTypeSSL = value;
            break;
        case 1202:
            securityTypeTLS = value;
            break;
        case 1301:
            proxyEnable = value;
            break;
        case 1304:
            proxyIgnore = value;
            break;
        case 10001:
            enableApplets = value;        
            break;
        case 10002:
            enableJavascript = value;        
            break;
        case 10003:
            enableJavascriptErrors = value;        
            break;
        case 10004:
            enableImages = value;
            break;
        case 10008:
            pluginMissingEnabled = value;
            break;
        case 10201:
            colorUserValues = value;
            break;
        case 10601:
            windowsPopupsEnable = value;
            break;
        case 10602:
            windowsPopupsBackground = value;
            break;
        case 10603:
            windowsPopupsReuse = value;
            break;
        case 10604:
            windowsScrollbarsEnable = value;
            break;
        case 10605:
            windowsFit2WidthEnable = value;
            break;
        case 10606:
            windowsScrollOnDrag = value;
            break;
        default:
            break;
        }
     }
    /**
     * Sets String preference for this BrowserContext.
	 * 
	 * @param name the constant defining the needed preference
     * @param value the String preference value for the specified id
     */
    public void setString(int name, String value) {
        switch(name) {
        case 1302:
            proxyHost = value;
            break;
        case 1303:
            // The int view is derived before the string is stored. A non-numeric value
            // throws NumberFormatException and null throws NullPointerException, in both cases
            // with the string and the int left as they were.
            int port = value.length() > 0 ? Integer.parseInt(value) : -1;
            proxyPortString = value;
            // keep the numeric proxy port in sync; -1 when empty
            setInt(1303, port);
            break;
        case 1305:
            proxyIgnoredHosts = value;
            break;
        case 1310: 
            proxyUser = value;
            break;
        case 1311:
            proxyPassword = value;
            break;
        case 10005:
            downloadFile = value;
            break;
        case 10308:
            fontEncodingValue = value;
            break;
        case 10501:
            startAddressHome = value;
            break;
        case 10502:
            startAddressLastVisited = value;
            break;
        default:
            break;
        }
    }

    /**
     * Sets Object preference for this BrowserContext.
	 * 
	 * @param name the constant defining the needed preference
     * @param value the Object preference value for the specified id
     */
    public void setObject(int name, Object value) {
        switch(name) {
        case 1401:
            // Each case casts without a check, so a value of the wrong type throws
            // ClassCastException and leaves the field unchanged. Passing null clears the field.
            requestHeaders = (Hashtable) value;
            break;
        case 10202:
            colorHTMLBG = (Color) value;
            break;
        case 10203:
            colorHTMLText = (Color) value;
            break;
        case 10309:
            fontEncodingValues = (String[]) value;
            break;
        case 10310:
            fontEncodingNames = (String[]) value;
            break;
        default:
            break;
        }
    }
    
    /**
     * Declared as the interface but created as CookieSupportImpl, which dispose casts to. Storing
     * another implementation here makes dispose throw ClassCastException.
     */
    protected CookieSupport cookieSupport;

    /**
     * Gets the current cookie support for this browser context.
     *
     * @return the current cookie-support for this context
     */
    public synchronized CookieSupport getCookieSupport() {
        // This method is synchronized on the context, so the flag only matters for a call made on
        // the same thread while the constructor runs. Such a nested call takes the else branch and
        // gets null instead of building a second CookieSupportImpl.
        if (cookieSupport == null) {
            if(!cookiesIsCreating) {
                cookiesIsCreating = true;
                synchronized (cookiesLock) {
                    cookieSupport = new CookieSupportImpl(this);
                    if (Boolean.getBoolean("browser.view.context.dump")) {
                        System.out.println("created cookie support from context " + this);
                    }
                }
            } else {
                synchronized (cookiesLock) {
                    cookiesIsCreating = true;
                }
            }
        }
        return cookieSupport;
    }

    protected CacheSupportImpl cacheSupport;

    /**
     * Gets the current cache support for this browser context.
     *
     * @return the current cache-support for this context
     */
    public synchronized CacheSupport getCacheSupport() {
        // Same creation pattern as getCookieSupport: a nested call made while the constructor runs
        // takes the else branch and gets null. This method is synchronized on the context.
        if (cacheSupport == null) {
            if(!cacheIsCreating) {
                cacheIsCreating = true;
                synchronized (cacheLock) {
                    cacheSupport = new CacheSupportImpl(this);
                    if (Boolean.getBoolean("browser.view.context.dump")) {
                        System.out.println("created cache support from context " + this);
                    }
                }
            } else {
                synchronized (cacheLock) {
                    cacheIsCreating = true;
                }
            }
        }
        return cacheSupport;
    }
}
