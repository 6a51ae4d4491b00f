package com.zalnoren.util.resprovider;

/**
 * Resource service: the localized strings of the program's resources.
 */
public interface ResourceProvider {

  /**
   * Returns the string stored under the key in the first of the resource types that holds it;
   * the key itself when none does.
   */
  public String getString(String[] types, String key);
}
