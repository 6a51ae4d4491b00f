/*
 * Writes messages to the log of the Activator's default instance. Each entry is a Status with the
 * given severity, this plugin's id, code -1, the message prefixed by the bracketed caller class
 * name, and the throwable. The three methods differ only in severity.
 */
package com.zennotec.ipp.editors.core;

import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.objects.Activator;

import org.eclipse.core.runtime.IStatus;

public class LogUtil {
    private final static String PLUGIN_ID = "com.zennotec.ipp.editors";

	public static void logError(Class<?> clazz,String msg, Throwable throwable) {
		Activator.getDefault().getLog().log(new Status(IStatus.ERROR,
				PLUGIN_ID,-1,"["+clazz.getName()+"]"+msg, null, throwable));
	}

	public static void logWarning(Class<?> clazz,String msg, Throwable throwable) {
		Activator.getDefault().getLog().log(new Status(IStatus.WARNING,
				PLUGIN_ID,-1,"["+clazz.getName()+"]"+msg, null, throwable));
	}

	public static void logInfo(Class<?> clazz,String msg, Throwable throwable) {
		Activator.getDefault().getLog().log(new Status(IStatus.INFO,
				PLUGIN_ID,-1,"["+clazz.getName()+"]"+msg, null, throwable));
	}
}
