package com.zennotec.cp.app.web;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Logs the actions of the web applications on the server log, in debug mode also their debug
 * information. It uses {@link com.zalnoren.util.ref.ManagedLog} under the pid of the web
 * application. It is implemented as object, but methods are static.
 */
public class Logger {
  //the header that will be displayed in the log
  public static final String HEADER = "CPWebApplication";

  //the logging level used for all messages
  public static final int DEFAULT_LEVEL = 2;

  //the mapping between the logging level and the string representation of this level
  private HashIntObjNS mapping = new HashIntObjNS(3);

  //the object which does the logging
  private static ManagedLog log;

  /**
   * Creates the logger.
   *
   * @param bc bundle context
   * @param pid the log pid of the web application
   */
  public Logger(BundleContext bc, String pid) {
    mapping.put(0, "DEBUG_ALL");
    mapping.put(1, "PRINT_ON_CONSOLE");
    mapping.put(DEFAULT_LEVEL, "CP_WEB_LEVEL");

    log = new ManagedLog(bc, mapping, pid, null);
  }

  /**
   * @return true if the default logging level is on
   */
  public static boolean isDebugOn() {
    if (log != null)
      return log.getLevel(DEFAULT_LEVEL);
    else
      return false;
  }

  public static void debug(String msg) {
    if (log != null)
      log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
  }

  public static void error(String msg) {
    if (log != null)
      log.logError(HEADER, DEFAULT_LEVEL, msg, null);
    else
      System.err.println(HEADER + ": " + msg);
  }

  public static void error(String msg, Throwable t) {
    if (log != null)
      log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    else {
      System.err.println(HEADER + ": " + msg);
      if (t != null) t.printStackTrace();
    }
  }

  public void close() {
    if (log != null) {
      log.close();
    }
    log = null;
    mapping = null;
  }
}
