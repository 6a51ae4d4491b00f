/*
 * Lets one subclass instance decide where files live. Each constructed subclass replaces the
 * static instance, and the static getFile methods delegate to it. When no instance exists, they
 * fall back to a plain File relative to the working directory or to dir.
 */
package com.zalnoren.mbs.impl.handler.base;

import java.io.File;

public abstract class FileManager {

  protected FileManager () {
    anInstance = this;
  }

  public static File getFile(String relativePath) {
    if (anInstance != null) {
      return anInstance.retrieveFile(relativePath);
    } else {
      return new File(relativePath);
    }
  }

  public static File getFile(String dir, String relativePath) {
    if (anInstance != null) {
      return anInstance.retrieveFile(dir, relativePath);
    } else {
      return new File(dir, relativePath);
    }
  }

  protected abstract File retrieveFile(String relativePath);
  protected abstract File retrieveFile(String dir, String relativePath);

  protected static FileManager anInstance;
}
