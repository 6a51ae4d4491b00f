/*
 * Shared debug, info and error logging over one static ManagedLog. The constructor names the
 * numeric levels and creates the log under the "eibcomm.debug" key, and close discards it.
 * isDebugOn answers false while no log exists, but debug, info and error call the log directly.
 * Callers therefore either guard with isDebugOn, as Activator does, or must run between
 * construction and close.
 */
package com.zennotec.cp.sys.impl.dpe.eib;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * EIBCommLog.
 * Logger class for using DEBUG and INFO traces.
 * 
 */
public class EIBCommLog {
    
    public static final String DPE_EIBCOMM = "DPE_EIBCOMM";
    
    public static final int EIB_INIT_LEVEL = 2;
    
    public static final int EIB_REGISTRATION_LEVEL = 3;
    
    public static final int EIB_TRANSPORT_LEVEL = 4;
    
    public static final int EIB_FRAME_LEVEL = 5;
    
    public static final int KNX_ROUTER_LEVEL = 6;

    /**
     * Maps levels 0 to 6 to names: 0 and 1 are DEBUG_ALL and PRINT_ON_CONSOLE, and 2 to 6 match
     * the constants above.
     */
    private HashIntObjNS mapping = new HashIntObjNS(22);
    
    private static ManagedLog log;

    public EIBCommLog(BundleContext bc) {
        
        mapping.put(0, "DEBUG_ALL");
        mapping.put(1, "PRINT_ON_CONSOLE");
        
        mapping.put(EIB_INIT_LEVEL, "EIB_INIT_LEVEL");
        mapping.put(EIB_REGISTRATION_LEVEL, "EIB_REGISTRATION_LEVEL");
        mapping.put(EIB_TRANSPORT_LEVEL, "EIB_TRANSPORT_LEVEL");
        mapping.put(EIB_FRAME_LEVEL, "EIB_FRAME_LEVEL");
        mapping.put(KNX_ROUTER_LEVEL, "KNX_ROUTER_LEVEL");
        
        // Each construction replaces the static log, so the most recent instance serves all static
        // calls.
        log = new ManagedLog(bc, mapping, "eibcomm.debug", null);
    }
    
    public static boolean isDebugOn(int level) {
        
        if ( log != null ) {
            return log.getLevel(level);
        }
        return false;
    }
    
    public static void debug(String header, int level, String message, Throwable e) {
        log.logDebug(header, level, message, e);
    }
    
    public static void debug(String header, int level, String message) {
        log.logDebug(header, level, message, null);
    }
    
    public static void info(String header, int level, String message) {
        log.logInfo(header, level, message);
    }

    public static void error(String header, int level, String message, Exception e) {
        // A null message is turned into an empty string before it reaches the log.
        if (message == null) {
            message = "";
        }
        log.logError(header, level, message, e);
    }
    
    /**
     * After this, isDebugOn returns false until a new instance is constructed.
     */
    public void close() {
        log.close();
        log = null;
        mapping = null;
    }
}
