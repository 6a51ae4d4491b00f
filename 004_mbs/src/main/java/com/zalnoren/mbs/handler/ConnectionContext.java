/*
 * Holds browser connection settings as typed values looked up by integer keys, and tracks one
 * process-wide default context. Keys lie between CONNECTION_CONTEXT_START and
 * CONNECTION_CONTEXT_END and are grouped by hundreds: cache, cookies, security, proxy and request
 * headers. A subclass decides which keys each typed getter and setter answers, and supplies the
 * cookie and cache support objects. It installs itself as the default through setDefault.
 */
package com.zalnoren.mbs.handler;

import java.io.File;

public abstract class ConnectionContext {

  public static final int CONNECTION_CONTEXT_START         = 1000;
  public static final int CONNECTION_CONTEXT_END           = 1999;
  
  public static final int CACHE_FOLDER                     = 1001;
  public static final int CACHE_ENABLED                    = 1002;
  
  public static final int CACHE_EXPIRE_NEVER               = 1003;
  public static final int CACHE_LIMIT_KB                   = 1004;
  public static final int CACHE_LIMIT_B                    = 1005;
  public static final int CACHE_VALIDATION_PERIOD          = 1006;
  public static final int CACHE_MAX_AGE                    = 1007;
  
  public static final int COOKIES_ENABLE                   = 1101;
  public static final int COOKIES_FILE                     = 1102;
  public static final int COOKIES_MAX_NUMBER               = 1103;
  public static final int COOKIES_MAX_LENGTH               = 1104;
  
  public static final int SECURITY_TYPE_SSL                = 1201;
  public static final int SECURITY_TYPE_TLS                = 1202;
  
  public static final int PROXY_ENABLE                     = 1301;
  public static final int PROXY_HOST                       = 1302;
  public static final int PROXY_PORT                       = 1303;
  public static final int PROXY_IGNORE                     = 1304;
  public static final int PROXY_IGNORED_HOSTS              = 1305;
  public static final int PROXY_KEEPALIVE_NO               = 1306;
  public static final int PROXY_USER                       = 1310;
  public static final int PROXY_PASSWORD                   = 1311;
  
  public static final int REQUEST_HEADERS                  = 1401;

  /**
   * Shared by every subclass and null until a subclass calls setDefault, so
   * getDefaultConnectionContext here can return null.
   */
  protected static ConnectionContext defaultInstance;

  protected static void setDefault(ConnectionContext instance) {
    defaultInstance = instance;
  }

  public static ConnectionContext getDefaultConnectionContext() {
    return defaultInstance;
  }

  /**
   * Each key must go to the getter of the matching type; which keys a getter answers, and what an
   * unknown key yields, is left to the subclass.
   */
  public abstract int     getInt(int name);
  public abstract long    getLong(int name);
  public abstract boolean getBoolean(int name);
  public abstract String  getString(int name);
  public abstract File    getFile(int name);
  public abstract Object  getObject(int name);

  public abstract void setInt(int name, int value);
  public abstract void setLong(int name, long value);
  public abstract void setBoolean(int name, boolean value);
  public abstract void setString(int name, String value);
  public abstract void setObject(int name, Object value);

  public abstract CookieSupport getCookieSupport();
  public abstract CacheSupport getCacheSupport();

}
