/*
 * Declares an opened URL connection. openURL returns a Connection whose current URL, property
 * Vector, cookies, content type, encoding and byte or character streams can then be read or set.
 * The four response constants are distinct ints from -1 to 2.
 */
package com.zalnoren.mbs.impl.handler.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Vector;

public interface Connection {
    public static final int USE_STALE_RESPONSE = -1;
  
  public static final int CACHE_CORECT_RESPONCE = 0;

  public static final int RELOAD_RESPONSE = 1;
    
  public static final int FULL_RELOAD_RESPONSE = 2;
  
  public URL getCurrentURL();

  public abstract Connection openURL() throws IOException;

  public Vector getProperties();

  public void setProperties(Vector properties);

  public String getCookies();

  public void setCookie(String cookie);

  public Reader getReader(String encoding) throws IOException;

  public String getContentType();

  public InputStream getInputStream() throws IOException;

  public String getEncoding();
}
