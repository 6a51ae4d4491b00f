/*
 * Holds a plugin's description, file name and name in package-visible fields read back by getters,
 * and reports no MIME types: length 0, lookups null.
 */
package com.zalnoren.mbs.impl.browser.core;

public class PluginImpl {
  
  String description;
  String filename;
  String name;  
  
  public String getDescription() {
    return description;
  }
  
  public String getFilename() {  
    return filename;
  }
  
  public int getLength() {
    return 0;
  }
  
  public String getName() {
    return name;
  }
  
  public MimeTypeImpl item(int index) {
    return null;
  }
  
  public MimeTypeImpl namedItem(String name) {
    return null;
  }
}
