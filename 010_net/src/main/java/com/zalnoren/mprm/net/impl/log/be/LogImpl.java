package com.zalnoren.mprm.net.impl.log.be;

import com.zalnoren.mprm.net.impl.Log;

/**
 * The plain log that Log.getLog falls back to when the framework log can't be built. It writes
 * warnings and errors to the console under the category; debug output is off.
 */
public class LogImpl extends Log {
  private String category;

  public LogImpl(String category) {
    this.category = category;
  }

  public void debug(String string) {
  }

  public void debug(String string, Throwable throwable) {
  }

  public void warning(String string, Throwable throwable) {
    print("WARNING", string, throwable);
  }

  public void error(String string, Throwable throwable) {
    print("ERROR", string, throwable);
  }

  public void debugArray(String string, byte[] data) {
  }

  public boolean isDebugOn() {
    return false;
  }

  public void close() {
  }

  private void print(String level, String string, Throwable throwable) {
    System.out.println("[" + category + "] " + level + ": " + string);
    if (throwable != null) {
      throwable.printStackTrace(System.out);
    }
  }
}
