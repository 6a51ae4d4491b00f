package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Logs through the framework's LogService, looked up for each message, on behalf of the bundle
 * whose context it is given. Without a LogService, and when console printing is set, messages go
 * to the console.
 */
public class Log implements LogInterface {

  static final int ERROR = 1;
  static final int WARNING = 2;
  static final int INFO = 3;
  static final int DEBUG = 4;

  private static final String LOG_SERVICE = "org.osgi.service.log.LogService";
  private static final String[] LEVEL_NAMES = {null, "ERROR", "WARNING", "INFO", "DEBUG"};

  private BundleContext bc;
  private final String name;
  private boolean debug;
  private boolean printOnConsole;

  public Log(BundleContext bc) {
    this.bc = bc;
    this.name = bc != null ? bc.getBundle().getSymbolicName() : null;
  }

  public void debug(String message, Throwable t) {
    if (debug) {
      log(DEBUG, message, t);
    }
  }

  public void warning(String message, Throwable t) {
    log(WARNING, message, t);
  }

  public void error(String message, Throwable t) {
    log(ERROR, message, t);
  }

  public boolean getDebug() {
    return debug;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void setPrintOnConsole(boolean printOnConsole) {
    this.printOnConsole = printOnConsole;
  }

  public void close() {
    bc = null;
  }

  void log(int level, String message, Throwable t) {
    boolean logged = false;
    BundleContext context = bc;
    if (context != null) {
      try {
        ServiceReference ref = context.getServiceReference(LOG_SERVICE);
        if (ref != null) {
          LogService service = (LogService) context.getService(ref);
          if (service != null) {
            service.log(level, message, t);
            logged = true;
            context.ungetService(ref);
          }
        }
      } catch (LinkageError e) {
        // the optional log package is not wired to this bundle
      } catch (IllegalStateException e) {
        // the bundle context is no longer valid
      }
    }
    if (!logged || printOnConsole) {
      System.out.println("[" + LEVEL_NAMES[level] + "] " + (name != null ? "[" + name + "] " : "")
          + message);
      if (t != null) {
        t.printStackTrace(System.out);
      }
    }
  }
}
