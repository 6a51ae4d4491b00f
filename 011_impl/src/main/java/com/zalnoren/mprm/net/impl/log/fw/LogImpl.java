/*
 * Adapts the shared Log API to a bundle-context based logger and tunes it from system properties
 * built from the log name; for the name "tcp" the keys are mbs.tcp.debug, mbs.tcp.console and
 * mbs.tcp.debug.error.disable.
 */
package com.zalnoren.mprm.net.impl.log.fw;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.util.ref.LogInterface;

import org.osgi.framework.BundleContext;

/**
 * Log class in framework implementation environment.
 *
 */
public class LogImpl extends Log {
  public LogImpl(BundleContext bc, String name) {
    this.log = new com.zalnoren.util.ref.Log(bc);
    // Boolean.getBoolean is true only when the property exists and equals "true" ignoring case, so
    // every flag is off by default.
    this.log
        .setDebug(Boolean.getBoolean(new StringBuffer().append("mbs.").append(
            name).append(".debug").toString()));
    this.log
        .setPrintOnConsole(Boolean.getBoolean(new StringBuffer().append("mbs.")
            .append(name).append(".console").toString()));
    this.disableDebug = Boolean.getBoolean(new StringBuffer().append("mbs.")
        .append(name).append(".debug.error.disable").toString());
  }

  /**
   * It is the same as debug(dbgMessage, null)
   */
  public void debug(String dbgMessage) {
    this.log.debug(dbgMessage, (Throwable) null);
  }

  public void debug(String dbgMessage, Throwable e) {
    this.log.debug(dbgMessage, e);
  }

  public void warning(String warnMessage, Throwable e) {
    this.log.warning(warnMessage, e);
  }

  public void error(String errorMessage, Throwable e) {
    // Setting the .debug.error.disable property suppresses error output entirely, while debug and
    // warning calls still pass through.
    if (!this.disableDebug) {
      this.log.error(errorMessage, e);
    }
  }

  /**
   * Currently this method is empty implementation.
   */
  public void debugArray(String label, byte[] bytes) {
  }

  public boolean isDebugOn() {
    return this.log.getDebug();
  }

  public void close() {
    this.log.close();
  }

  private LogInterface log;
  private boolean disableDebug;
}
