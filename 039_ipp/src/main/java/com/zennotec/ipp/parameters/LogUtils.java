/*
 * Builds Status objects tagged with this plug-in's ID and writes them to the plug-in log; the
 * longer overloads add a code and exception, and log always uses code -1.
 */
package com.zennotec.ipp.parameters;

import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.parameters.Activator;
import org.eclipse.core.runtime.IStatus;

/**
 * Helper class for logging messages
 *
 */
public class LogUtils {

	public static final Status OK_STATUS = makeStatus(IStatus.OK, null, null);
	
	public static Status makeStatus(int severity, String message, Object info) {
		return new Status(severity, Activator.PLUGIN_ID, message, info);
	}

	public static Status makeStatus(int severity, int code, String message, Object info) {
		return makeStatus(severity, code, message, info, null);
	}

	public static Status makeStatus(int severity, int code, String message, Object info,
	        Throwable exception) {
	    return new Status(severity, Activator.PLUGIN_ID, code, message, info, exception);
	}
	
	public static void log(int severity, String message, Throwable exception) {
		// Works only while the plug-in is started, since getDefault returns null before start and
		// after stop.
		Activator.getDefault().getLog().log(makeStatus(severity, -1, message, null, exception));
	}
}
