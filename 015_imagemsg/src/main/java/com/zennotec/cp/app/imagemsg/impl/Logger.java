/*
 * Wraps a static ManagedLog that tags each entry with a fixed header and level 2. The constructor
 * names the levels and creates the log, which the static methods share until close() drops it.
 */
package com.zennotec.cp.app.imagemsg.impl;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.ManagedLog;

import org.osgi.framework.BundleContext;

class Logger {
	public static final String HEADER = "Image Message";
	public static final String LOG_PID = "bje.cp.imagememo.debug";

	private HashIntObjNS mapping = new HashIntObjNS(3);

	private static ManagedLog log;

	public Logger(BundleContext bc) {
		mapping.put(0, "DEBUG_ALL");
		mapping.put(1, "PRINT_ON_CONSOLE");
		// DEFAULT_LEVEL is 2, so the names cover levels 0, 1 and 2.
		mapping.put(DEFAULT_LEVEL, "DEFAULT_LEVEL");
		log = new ManagedLog(bc, mapping, LOG_PID, null);
	}

	public static boolean isDebugOn() {
		// With no log, before construction or after close, debug reads as off.
		if (log != null)
			return log.getLevel(DEFAULT_LEVEL);
		return false;
	}

	public static void debug(String msg) {
		log.logDebug(Logger.HEADER, DEFAULT_LEVEL, msg, null);
	}

	public static void error(String msg) {
		log.logError(Logger.HEADER, DEFAULT_LEVEL, msg, null);
	}

	public static void error(String msg, Throwable t) {
		log.logError(Logger.HEADER, DEFAULT_LEVEL, msg, t);
	}

	public static final int DEFAULT_LEVEL = 2;

	public void close() {
		if(log != null)
			log.close();
		log = null;
		mapping = null;
	}
}
