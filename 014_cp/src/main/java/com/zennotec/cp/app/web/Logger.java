package com.zennotec.cp.app.web;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Logs the actions of the web applications on the server log, in debug mode also their debug
 * information. It uses {@link com.zalnoren.util.ref.ManagedLog} under the pid of the web
 * application. It is implemented as object, but methods are static: they log through the log of
 * the first bundle on the caller's stack that made one, so each bundle's lines carry its name.
 */
public class Logger {
  //the header that will be displayed in the log
  public static final String HEADER = "CPWebApplication";

  //the logging level used for all messages
  public static final int DEFAULT_LEVEL = 2;

  //the mapping between the logging level and the string representation of this level
  private HashIntObjNS mapping = new HashIntObjNS(3);

  //the log of each bundle that made a Logger
  private static final Map logs = new HashMap();
  private final Bundle bundle;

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

    bundle = bc.getBundle();
    synchronized (logs) {
      logs.put(bundle, new ManagedLog(bc, mapping, pid, null));
    }
  }

  private static ManagedLog log() {
    return (ManagedLog) StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
        .map(f -> { synchronized (logs) { return logs.get(FrameworkUtil.getBundle(f.getDeclaringClass())); } })
        .filter(l -> l != null).findFirst().orElse(null));
  }

  /**
   * @return true if the default logging level is on
   */
  public static boolean isDebugOn() {
    ManagedLog log = log();
    if (log != null)
      return log.getLevel(DEFAULT_LEVEL);
    else
      return false;
  }

  public static void debug(String msg) {
    ManagedLog log = log();
    if (log != null)
      log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
  }

  public static void error(String msg) {
    ManagedLog log = log();
    if (log != null)
      log.logError(HEADER, DEFAULT_LEVEL, msg, null);
    else
      System.err.println(HEADER + ": " + msg);
  }

  public static void error(String msg, Throwable t) {
    ManagedLog log = log();
    if (log != null)
      log.logError(HEADER, DEFAULT_LEVEL, msg, t);
    else {
      System.err.println(HEADER + ": " + msg);
      if (t != null) t.printStackTrace();
    }
  }

  public void close() {
    ManagedLog log;
    synchronized (logs) {
      log = (ManagedLog) logs.remove(bundle);
    }
    if (log != null) {
      log.close();
    }
    mapping = null;
  }
}
