package com.zennotec.cp.impl.app.web.cfpages;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * This class does the logging on the server log for all the cf pages manager 
 * actions. It uses the zalnoren's {@link com.zalnoren.util.ref.ManagedLog} class
 * to log the different type of actions and create a debug mode to see the debug
 * information. It is implemented as object, but methods are static.  
 * 
 */
public class Logger {
  //the header that will be displayed in the log 
  public static final String HEADER="CFPagesWebManager";
  //the log pid which debug information will be logged
  public static final String LOG_PID ="bje.cp.cfpagesweb.debug";
  
  //the logging level used for all messages
  public static final int DEFAULT_LEVEL = 2;
 
  //the hash map which will contain the mapping between the logging level and the string 
  //representation of this level
  private HashIntObjNS mapping = new HashIntObjNS(3);
 
  //the object which does the logging
  private static ManagedLog log; 
  
  /**
   * Default constructor creates the logger.
   * 
   * @param bc bundle context
   */
  public Logger(BundleContext bc) {
    // Maps level numbers to level names for ManagedLog. Only DEFAULT_LEVEL is checked and used for
    // messages.
    mapping.put(0, "DEBUG_ALL");
    mapping.put(1, "PRINT_ON_CONSOLE");
    mapping.put(DEFAULT_LEVEL, "CP_WEB_CF_LEVEL");

    // log is static, so the most recently constructed Logger serves every static call, and closing
    // any instance closes it for all.
    log = new ManagedLog(bc, mapping, LOG_PID, null);
  }
  
  /**
   * This method checks if the default logging level is on.
   * 
   * @return true if the logging level is on, false otherwise
   */
  public static boolean isDebugOn(){
    // check if logging is on
    if (log != null)
      return log.getLevel(DEFAULT_LEVEL);
    else
      return false;
  }
 
  /**
   * Dumps the message on the log, with logging level set to 
   * the default logging level.
   *  
   * @param msg the message that should be displayed in the log
   */
  public static void debug(String msg) {
    // dump debug info
    log.logDebug(HEADER, DEFAULT_LEVEL, msg, null);
  }

  /**
   * Dumps the message on the log, with logging level set to 
   * the default logging level. 
   * 
   * @param msg the message that should be displayed in the log
   */
  public static void error(String msg){
    // dump error info
    log.logError(HEADER, DEFAULT_LEVEL, msg, null);    
  }

  /**
   * Dumps the message and the stack trace of the specified exception
   * on the log, with logging level set to 
   * the default logging level. 
   * 
   * @param msg the message that should be displayed in the log
   * @param t the exception which stack trace should be displayed
   */
  public static void error(String msg, Throwable t){
    // dump error info
    log.logError(HEADER, DEFAULT_LEVEL, msg, t);    
  }
  
  /**
   * Close this class.
   * 
   */
  public void close(){    
    if ( log != null ){
      log.close(); 
    }
    // After close, isDebugOn returns false. debug and error must not be called, because they use
    // the log without a null check.
    log = null;
    mapping = null;
  }
}
