/*
 * Stores connection settings in plain fields and maps each context key to its field through switch
 * statements. It lazily builds one cookie support object and one cache support object per context.
 * Defaults come from system properties where a property is named, and otherwise from fixed values.
 * The static getDefaultConnectionContext creates and installs an instance when no default exists;
 * dispose tears down both support objects and clears the default.
 */
package com.zalnoren.mbs.impl.handler.base;

import com.zalnoren.mbs.handler.CacheSupport;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.handler.CookieSupport;
import com.zalnoren.mbs.impl.handler.base.cache.CacheSupportImpl;
import com.zalnoren.mbs.impl.handler.base.cookies.CookieSupportImpl;

import java.io.File;
import java.util.Hashtable;

/**
 * Storage for all information from setting the browser.
 */
public class DefaultConnectionContext extends  ConnectionContext {

    /**
     * Hides the base-class method of the same name, so callers through this class get a context
     * instead of null. The check is not synchronized, so two threads arriving together may each
     * build one, and the last setDefault wins.
     */
    public static ConnectionContext getDefaultConnectionContext() {
      if (defaultInstance == null) {
        DefaultConnectionContext instance = new DefaultConnectionContext();
        instance.setAsDefault();
      }  
      return defaultInstance;
    }

  public void setAsDefault() {
    super.setDefault(this);
  }

  /**
   * The two getters build either support object if it does not exist yet, only so that it can be
   * disposed. The shared default is cleared even when this instance is not the default.
   */
  public void dispose() {
    ((CookieSupportImpl)getCookieSupport()).dispose();
    ((CacheSupportImpl)getCacheSupport()).dispose();
    super.setDefault(null);
  }

  /**
   * Unknown keys return 0 here, 0L from getLong, false from getBoolean, and null from the String,
   * File and Object getters; setters ignore unknown keys.
   */
  public int getInt(int name) {
    switch (name) {
      case CACHE_LIMIT_KB:
        return cacheLimitKB;
      case CACHE_VALIDATION_PERIOD:
        return cacheValidationPeriod;
      case COOKIES_MAX_NUMBER:
        return cookiesMaxNumber;
      case COOKIES_MAX_LENGTH:
        return cookiesMaxLength;
      // PROXY_PORT is kept twice, as an int here and as text in getString; only setString updates
      // both copies.
      case PROXY_PORT: 
        return proxyPortInt;
    }
    return 0;
  }

  public long getLong(int name) {
    switch (name) {
      case CACHE_LIMIT_B:
        return cacheLimitB;
      case CACHE_MAX_AGE:
        return cacheMaxAge;
    }
    return 0L;
  }

  public boolean getBoolean(int name) {
    switch (name) {
      case CACHE_ENABLED:
        return cacheEnabled;
      case CACHE_EXPIRE_NEVER:
        return cacheExpireNever;
      case COOKIES_ENABLE:
        return cookiesEnable;
      case SECURITY_TYPE_SSL:
        return securityTypeSSL;
      case SECURITY_TYPE_TLS:
        return securityTypeTLS;
      case PROXY_ENABLE:
        return proxyEnable;
      case PROXY_IGNORE:
        return proxyIgnore;
    }
    return false;
  }

  public String getString(int name) {
    switch (name) {
      case PROXY_HOST:
        return proxyHost;
      case PROXY_PORT: 
        return proxyPortString;
      case PROXY_IGNORED_HOSTS: 
        return proxyIgnoredHosts;
      case PROXY_USER:
        return proxyUser;
      case PROXY_PASSWORD: 
        return proxyPassword;
    }
    return null;
  }

  public File getFile(int name) {
    switch (name) {
      case CACHE_FOLDER:
        return cacheFolder;
      case COOKIES_FILE:
        return cookiesFile;
    }
    return null;
  }

  public Object getObject(int name) {
    switch (name) {
      case ConnectionContext.REQUEST_HEADERS:
        return requestHeaders;
    }
    return null;
  }

  public void setInt(int name, int value) {
    switch (name) {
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
    }
  }

  public void setLong(int name, long value) {
    switch (name) {
      case CACHE_LIMIT_B:
        cacheLimitB = value;
        break;
      case CACHE_MAX_AGE:
        cacheMaxAge = value;
        break;
    }
  }

  public void setBoolean(int name, boolean value) {
    switch (name) {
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
    }
  }

  public void setString(int name, String value) {
    switch (name) {
      case PROXY_HOST:
        proxyHost = value;
        break;
      case PROXY_PORT: 
        proxyPortString = value;
        // The text field is already set when the int copy is derived. "8080" stores 8080 and an
        // empty string stores -1. Non-numeric text throws NumberFormatException and null throws
        // NullPointerException.
        setInt(PROXY_PORT, value.length() > 0 ? Integer.parseInt(value) : -1);
        break;
      case PROXY_IGNORED_HOSTS: 
        proxyIgnoredHosts = (value);
        break;
      case PROXY_USER:
        proxyUser = value;
        break;
      case PROXY_PASSWORD: 
        proxyPassword = value;
        break;
    }
  }

  public void setObject(int name, Object value) {
    switch (name) {
      case ConnectionContext.REQUEST_HEADERS:
        // Any value that is not a Hashtable throws ClassCastException.
        requestHeaders = (Hashtable)value;
    }
  }

  /**
   * Synchronized on the context, so only one thread builds the object. The creating flag is set
   * before construction and never cleared. A call that arrives while the field is still null, for
   * example during construction or after the constructor threw, returns null instead of starting a
   * second build.
   */
  public synchronized CookieSupport getCookieSupport() {
    if (cookieSupport == null) {
      if (cookiesIsCreating == false) {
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

  /**
   * Same pattern as the cookie support, and this method is also synchronized on the context.
   */
  public synchronized com.zalnoren.mbs.handler.CacheSupport getCacheSupport() {
    if (cacheSupport == null) {
      if (cacheIsCreating == false) {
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

  private boolean cacheIsCreating;
  private Object cacheLock = new Object();
  protected CacheSupportImpl   cacheSupport;
  /**
   * Relative defaults such as cache and cookies resolve against the working directory.
   */
  protected File cacheFolder = new File(System.getProperty("mbrowser.cache.dir", "cache"));
  protected boolean cacheEnabled = Boolean.valueOf(System.getProperty("mbrowser.cache.enabled", "true")).booleanValue();
  protected boolean cacheExpireNever = false;
  protected int  cacheLimitKB = 2000;
  /**
   * 2048000 bytes is 2000 × 1024, which matches cacheLimitKB, but setting one key does not update
   * the other.
   */
  protected long cacheLimitB  = 2048000;
  protected int  cacheValidationPeriod = 300;
  /**
   * 5 × 3600 × 1000 = 18,000,000 ms, which is five hours.
   */
  protected long cacheMaxAge = 5*3600*1000;

  private boolean cookiesIsCreating;
  private Object cookiesLock = new Object();
  protected CookieSupport      cookieSupport;
  protected boolean cookiesEnable = true;
  protected File cookiesFile = new File(System.getProperty("mbrowser.cookies.file", "cookies"));
  protected int cookiesMaxNumber = 300;
  protected int cookiesMaxLength = 4096;

  protected boolean securityTypeSSL = true;
  protected boolean securityTypeTLS = false;

  /**
   * True when http.proxyEnable is the string true, or when that property is absent and
   * http.proxyHost is set. So http.proxyHost=gw alone enables the proxy, while
   * http.proxyEnable=false disables it even when a host is set.
   */
  protected boolean proxyEnable = 
      Boolean.getBoolean("http.proxyEnable") 
      ||
      ((System.getProperty("http.proxyEnable") == null) && (System.getProperty("http.proxyHost") != null))
      ;
  protected String proxyHost = System.getProperty("http.proxyHost");
  protected String proxyPortString = System.getProperty("http.proxyPort", "3128");
  /**
   * Integer.getInteger falls back to 3128 when the property is missing or not a number, so the two
   * port copies can start out different, for example text abc beside int 3128.
   */
  protected int    proxyPortInt = Integer.getInteger("http.proxyPort", 3128);
  protected boolean proxyIgnore = true;
  protected String proxyIgnoredHosts = System.getProperty("http.nonProxyHosts", "127.0.0.1, localhost");
  protected String proxyUser = System.getProperty("http.proxyUser");
  protected String proxyPassword = System.getProperty("http.proxyPassword");

  protected boolean enableApplets = true;

  protected boolean enableJavascript = true;
  protected boolean enableJavascriptErrors = false;

  protected boolean enableImages   = true;
  protected boolean pluginMissingEnabled = true;

  protected String downloadFile = "downloads";

  private Hashtable requestHeaders;
}
