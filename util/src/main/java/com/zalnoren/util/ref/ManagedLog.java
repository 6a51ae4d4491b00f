package com.zalnoren.util.ref;

import com.zalnoren.util.hash.HashIntObjNS;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * A log whose debug levels are switched through Configuration Admin. The level names given to the
 * constructor are the keys of the configuration under the PID; a level is on when its key holds
 * <code>true</code>. Level 0 turns all levels on, level 1 prints the messages on the console.
 */
public class ManagedLog implements ManagedService {

  /** Level that turns every level on. */
  private static final int DEBUG_ALL = 0;
  /** Level that prints the messages on the console too. */
  private static final int PRINT_ON_CONSOLE = 1;

  private final HashIntObjNS levelNames;
  private final Log log;
  private final boolean ownLog;
  private volatile HashIntObjNS levels = new HashIntObjNS(1);
  private ServiceRegistration registration;

  /**
   * @param bc the context the PID is registered with
   * @param levelNames the level numbers mapped to their names in the configuration
   * @param pid the PID of the configuration
   * @param log the log that takes the messages; with null a new {@link Log} of bc is used
   */
  public ManagedLog(BundleContext bc, HashIntObjNS levelNames, String pid, Log log) {
    this.levelNames = levelNames;
    this.ownLog = log == null;
    this.log = ownLog ? new Log(bc) : log;
    Hashtable props = new Hashtable();
    props.put("service.pid", pid);
    registration = bc.registerService(ManagedService.class.getName(), this, props);
  }

  /**
   * Returns whether messages of the level are logged.
   */
  public boolean getLevel(int level) {
    HashIntObjNS l = levels;
    return l.get(level) != null || l.get(DEBUG_ALL) != null;
  }

  public void logDebug(String header, int level, String message, Throwable t) {
    if (getLevel(level)) {
      log.log(Log.DEBUG, "[" + header + "] " + message, t);
    }
  }

  public void logInfo(String header, int level, String message) {
    if (getLevel(level)) {
      log.log(Log.INFO, "[" + header + "] " + message, null);
    }
  }

  /**
   * Errors are logged whatever levels are on.
   */
  public void logError(String header, int level, String message, Throwable t) {
    log.log(Log.ERROR, "[" + header + "] " + message, t);
  }

  public void close() {
    if (registration != null) {
      try {
        registration.unregister();
      } catch (IllegalStateException e) {
        // already unregistered with the bundle
      }
      registration = null;
    }
    if (ownLog) {
      log.close();
    }
  }

  /**
   * Takes the levels from the configuration; without one every level is off.
   */
  public void updated(Dictionary props) throws ConfigurationException {
    HashIntObjNS on = new HashIntObjNS(levelNames.size());
    if (props != null) {
      for (int i = 0; i < levelNames.values.length; i++) {
        Object name = levelNames.values[i];
        if (name != null && "true".equalsIgnoreCase(String.valueOf(props.get(name)))) {
          on.put(levelNames.keys[i], Boolean.TRUE);
        }
      }
    }
    levels = on;
    log.setPrintOnConsole(on.get(PRINT_ON_CONSOLE) != null);
  }
}
