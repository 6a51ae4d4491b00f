/*
 * Declares one cached resource: its headers, loaded and saved as a Vector, the header and entity
 * files on disk, the response code and message, a redirect target, and flags for loaded, locked
 * and validating states.
 */
package com.zalnoren.mbs.handler;

import java.io.File;
import java.util.Vector;

public interface CacheNode {
  public Vector loadHeaders();
    
  public void saveHeaders(Vector v)
    throws Exception;
    
  public File getHeaderFile();
    
  public File getEntityFile();
    
  public String getEntityName();
  
  public int getResponseCode();
    
  public void setResponseCode(int responseCode);
  
  public String getResponseMessage();
    
  public void setResponseMessage(String responseMessage);
  
  public boolean isLoaded();
  
  public void setLoaded(boolean loaded);
  
  public boolean isLock();
  
  public void setLock(boolean lock);

  public void setRedirectedURL(String redirectedURL);
  
  public String getRedirectedURL();

  public void setValidating(boolean validating);
  
  public boolean isValidating();
  
}
