package com.zennotec.cp.impl.app.hotkey;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

/**
 * Class for debug logging purposes
 */
public class Logger {
    // headers
    public static final String HEADER = "CPHotkey";
	// ManagedLog configuration properties
    /**The managed service PID used for configuration of ManagedLog trough Configuration Admin*/
    public static final String LOG_PID = "bje.cp.app.hotkey.debug";
    public static final int DEFAULT_LEVEL = 2;
	private HashIntObjNS mapping = new HashIntObjNS(3);

	/**
	 * Static and shared by all callers. It is set by the constructor and cleared by close(), and
	 * after close() isDebugOn() returns false.
	 */
	private static ManagedLog log;

	/**
	 * Constructor
	 * @param bc the bundle context to use for logging
	 */
	public Logger(BundleContext bc) {
		// Level numbers mapped to names so ManagedLog can be configured through LOG_PID; level 2
		// is the one this class logs at.
		this.mapping.put(0, "DEBUG_ALL");
		this.mapping.put(1, "PRINT_ON_CONSOLE");
		this.mapping.put(DEFAULT_LEVEL, "CP_HOTKEY_LEVEL");
		
		log = new ManagedLog(bc, this.mapping, LOG_PID, null);
	}

	/**
	 * Check if level 2 is on
	 * @return true if on
	 */
	public static boolean isDebugOn() {
		if (log != null)
			return log.getLevel(DEFAULT_LEVEL);
		else return false;
	}

	/**
	 * Log a message with level 2
	 * @param s the message
	 */
	public static void debug(String s) {
		// No null check here, so this may only be called between construction and close().
		log.logDebug(HEADER, DEFAULT_LEVEL, s, null);
	}

	/**
	 * Log an error with level 2
	 * @param s the message
	 */
	public static void error(String s) {
		log.logError(HEADER, DEFAULT_LEVEL, s, null);
	}

	/**
	 * Log an error with level 2
	 * @param s the message
	 * @param e the exception
	 */
	public static void error(String s, Throwable e) {
		log.logError(HEADER, DEFAULT_LEVEL, s, e);
	}

	/**
	 * Clear all resources
	 */
	public void close() {
		if (log != null)
			log.close();

		log = null;
		mapping = null;
	}
}
