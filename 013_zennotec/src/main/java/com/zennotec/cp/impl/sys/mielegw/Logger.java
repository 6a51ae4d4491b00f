/*
 * Sends error messages to the plug-in log as ERROR status under a fixed plug-in id; isDebugOn is
 * constant false.
 */
package com.zennotec.cp.impl.sys.mielegw;

import com.zennotec.ipp.impl.branemex.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class Logger {

	public static void error( String message ) {
		error( message, null );
	}

	public static boolean isDebugOn() {
		return false;
	}

	public static void error( String message, Throwable e ) {
		// The Activator's default instance must exist when this runs.
		Activator.getDefault().getLog().log( new Status( IStatus.ERROR, "com.zennotec.ipp.branemex", message, e ) ); 
	}

}
