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
        case CACHE_LIMIT_KB:
            value = cacheLimitKB;
            break;
        case CACHE_VALIDATION_PERIOD:
            value = cacheValidationPeriod;
            break;
        case COOKIES_MAX_NUMBER:
            value = cookiesMaxNumber;
            break;
        case COOKIES_MAX_LENGTH:
            value = cookiesMaxLength;
            break;
        // Id 1303 also names the proxy port string in getString and setString; this case is its
        // int view.
        case PROXY_PORT:
            value = proxyPortInt;
            break;
        case START_TYPE:
            value = startType;
            break;
        case HISTORY_TYPED_SIZE:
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
        case CACHE_LIMIT_B:
            value = cacheLimitB;
            break;
        case CACHE_MAX_AGE:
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
        case CACHE_ENABLED:
            value = cacheEnabled;
            break;
        case CACHE_EXPIRE_NEVER:
            value = cacheExpireNever;
            break;
        case COOKIES_ENABLE:
            value = cookiesEnable;
            break;
        case SECURITY_TYPE_SSL:
            value = securityTypeSSL;
            break;
        case SECURITY_TYPE_TLS:
            value = securityTypeTLS;
            break;
        case PROXY_ENABLE:
            value = proxyEnable;
            break;
        case PROXY_IGNORE:
            value = proxyIgnore;
            break;
        case ENABLE_APPLETS:
            value = enableApplets;        
            break;
        case ENABLE_JAVASCRIPT:
            value = enableJavascript;        
            break;
        case ENABLE_JAVASCRIPT_ERRORS:
            value = enableJavascriptErrors;        
            break;
        case ENABLE_IMAGES:
            value = enableImages;
            break;
        case PLUGIN_MISSING_ENABLED:
            value = pluginMissingEnabled;
            break;
        case COLOR_ENABLE_USER_VALUES:
            value = colorUserValues;
            break;
        case WINDOWS_POPUP_ENABLE:
            value = windowsPopupsEnable;
            break;
        case WINDOWS_POPUP_BACKGROUND:
            value = windowsPopupsBackground;
            break;
        case WINDOWS_POPUP_REUSE:
            value = windowsPopupsReuse;
            break;
        case WINDOWS_SCROLLBARS_ENABLE:
            value = windowsScrollbarsEnable;
            break;
        case WINDOWS_FIT2WIDTH_ENABLE:
            value = windowsFit2WidthEnable;
            break;
        case WINDOWS_SCROLL_ON_DRAG:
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
        case PROXY_HOST:
            value = proxyHost;
            break;
        case PROXY_PORT:
            value = proxyPortString;
            break;
        case PROXY_IGNORED_HOSTS:
            value = proxyIgnoredHosts;
            break;
        case PROXY_USER: 
            value = proxyUser;
            break;
        case PROXY_PASSWORD:
            value = proxyPassword;
            break;
        case DOWNLOAD_LOCATION:
            value = downloadFile;
            break;
        case FONT_ENCODING_VALUE:
            value = fontEncodingValue;
            break;
        case START_ADDRESS_HOME:
            value = startAddressHome;
            break;
        case START_ADDRESS_LAST_VISITED:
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
        case CACHE_FOLDER:
            value = cacheFolder;
            break;
        case COOKIES_FILE:
            value = cookiesFile;
            break;
        case HISTORY_VISITED_FILE:
            value = historyVisitedFile;
            break;
        case HISTORY_TYPED_FILE:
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
        case REQUEST_HEADERS:
            value = requestHeaders;
            break;
        case COLOR_HTML_BACKGROUND:
            value = colorHTMLBG;
            break;
        case COLOR_HTML_TEXT:
            value = colorHTMLText;
            break;
        case FONT_ENCODING_LIST_VALUE:
            value = fontEncodingValues;
            break;
        case FONT_ENCODING_LIST_NAMES:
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
        case CACHE_LIMIT_KB:
            cacheLimitKB = value;
            break;
        case CACHE_VALIDATION_PERIOD:
            cacheValidationPeriod = value;
            break;
        case COOKIES_MAX_NUMBER:
            cookiesMaxNumber = value;
            break;
        case COOKIES_MAX_LENGTH:
            cookiesMaxLength = value;
            break;
        case PROXY_PORT:
            proxyPortInt = value;
            break;
        case START_TYPE:
            startType = value;
            break;
        case HISTORY_TYPED_SIZE:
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
        case CACHE_LIMIT_B:
            cacheLimitB = value;
            break;
        case CACHE_MAX_AGE:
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
        case CACHE_ENABLED:
            cacheEnabled = value;
            break;
        case CACHE_EXPIRE_NEVER:
            cacheExpireNever = value;
            break;
        case COOKIES_ENABLE:
            cookiesEnable = value;
            break;
        case SECURITY_TYPE_SSL:
            securityTypeSSL = value;
            break;
        case SECURITY_TYPE_TLS:
            securityTypeTLS = value;
            break;
        case PROXY_ENABLE:
            proxyEnable = value;
            break;
        case PROXY_IGNORE:
            proxyIgnore = value;
            break;
        case ENABLE_APPLETS:
            enableApplets = value;        
            break;
        case ENABLE_JAVASCRIPT:
            enableJavascript = value;        
            break;
        case ENABLE_JAVASCRIPT_ERRORS:
            enableJavascriptErrors = value;        
            break;
        case ENABLE_IMAGES:
            enableImages = value;
            break;
        case PLUGIN_MISSING_ENABLED:
            pluginMissingEnabled = value;
            break;
        case COLOR_ENABLE_USER_VALUES:
            colorUserValues = value;
            break;
        case WINDOWS_POPUP_ENABLE:
            windowsPopupsEnable = value;
            break;
        case WINDOWS_POPUP_BACKGROUND:
            windowsPopupsBackground = value;
            break;
        case WINDOWS_POPUP_REUSE:
            windowsPopupsReuse = value;
            break;
        case WINDOWS_SCROLLBARS_ENABLE:
            windowsScrollbarsEnable = value;
            break;
        case WINDOWS_FIT2WIDTH_ENABLE:
            windowsFit2WidthEnable = value;
            break;
        case WINDOWS_SCROLL_ON_DRAG:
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
        case PROXY_HOST:
            proxyHost = value;
            break;
        case PROXY_PORT:
            // The int view is derived before the string is stored. A non-numeric value
            // throws NumberFormatException and null throws NullPointerException, in both cases
            // with the string and the int left as they were.
            int port = value.length() > 0 ? Integer.parseInt(value) : -1;
            proxyPortString = value;
            // keep the numeric proxy port in sync; -1 when empty
            setInt(PROXY_PORT, port);
            break;
        case PROXY_IGNORED_HOSTS:
            proxyIgnoredHosts = value;
            break;
        case PROXY_USER: 
            proxyUser = value;
            break;
        case PROXY_PASSWORD:
            proxyPassword = value;
            break;
        case DOWNLOAD_LOCATION:
            downloadFile = value;
            break;
        case FONT_ENCODING_VALUE:
            fontEncodingValue = value;
            break;
        case START_ADDRESS_HOME:
            startAddressHome = value;
            break;
        case START_ADDRESS_LAST_VISITED:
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
        case REQUEST_HEADERS:
            // Each case casts without a check, so a value of the wrong type throws
            // ClassCastException and leaves the field unchanged. Passing null clears the field.
            requestHeaders = (Hashtable) value;
            break;
        case COLOR_HTML_BACKGROUND:
            colorHTMLBG = (Color) value;
            break;
        case COLOR_HTML_TEXT:
            colorHTMLText = (Color) value;
            break;
        case FONT_ENCODING_LIST_VALUE:
            fontEncodingValues = (String[]) value;
            break;
        case FONT_ENCODING_LIST_NAMES:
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
