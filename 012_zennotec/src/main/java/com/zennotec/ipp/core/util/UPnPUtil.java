/*
 * Drives UPnP through the OSGi framework, using the bundle context read from Activator when the
 * class loads. forceSearch borrows the control point service for one call and then releases it.
 * restartUPnP suspends and resumes the power manager service on a daemon thread, throttled by a
 * shared start stamp. restartUPnPBundle stops and restarts the bundle with a fixed symbolic name
 * on its own daemon thread.
 */
package com.zennotec.ipp.core.util;

import com.zennotec.ipp.impl.core.Activator;
import com.zalnoren.mbs.services.upnp.PowerMan;
import com.zalnoren.mbs.services.upnp.api.UPnPControlPoint;
import org.eclipse.core.runtime.IStatus;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class UPnPUtil {
	private static final String POWER_MAN = PowerMan.class.getName();
	
	private static final String UPNP_CONTROL_POINT = UPnPControlPoint.class.getName();
	
	private static final String UPNP_BUNDLE_SYMBOLIC_NAME = "com.zalnoren.mbs.upnp.core";
	
	/**
	 * Read once, at class initialization; if Activator.bc is still null then, each method here
	 * throws on its first bc call.
	 */
	private static BundleContext bc = Activator.bc;
	
	/**
	 * Milliseconds since the epoch; starting at zero lets the first restartUPnP call pass the
	 * 30000 ms check.
	 */
	private static long time_started = 0;
	
	private static final int timeout = 30000;	
	
	public static void forceSearch() {
		ServiceReference sr_control_point = bc.getServiceReference(UPNP_CONTROL_POINT);
		if (sr_control_point != null) {
			UPnPControlPoint upnp_control_point = (UPnPControlPoint)bc.getService(sr_control_point);
			if (upnp_control_point != null) {
				upnp_control_point.forceSearch();
			}
			// Balances getService and runs whenever a reference was found, even if the service
			// object came back null.
			bc.ungetService(sr_control_point);
		}
	}
	
	public static synchronized void restartUPnP(){
		// Calls within 30 seconds of the last restart are ignored. The stamp is set here, before
		// the thread is started, and again once the thread runs.
		if(System.currentTimeMillis() - time_started < timeout) // timeout time
			return;
		time_started = System.currentTimeMillis();
		Thread thrd = new Thread() {
			public void run() {
				time_started = System.currentTimeMillis();
				Thread.currentThread().setName("Stoping UPnP");
				ServiceReference sr_power_man = bc.getServiceReference(POWER_MAN);
				if (sr_power_man != null) {
					PowerMan pm = (PowerMan)bc.getService(sr_power_man);
					if (pm != null) {
						pm.doSuspend();
						try{
							// One-second pause between suspend and resume; an interrupt only cuts
							// it short, and resume still runs.
							Thread.sleep(1000);
						}
						catch(InterruptedException e){/*ignore*/}
						Thread.currentThread().setName("Starting UPnP");
						pm.doResume(); 
					}
					bc.ungetService(sr_power_man);
				}
			}
		};
		// As a daemon thread, a pending suspend and resume does not keep the JVM running.
		thrd.setDaemon(true);
		thrd.start();
		thrd = null;
	}
	
	public static void restartUPnPBundle() {		
		Thread thrd = new Thread() {
			public void run() {
				Thread.currentThread().setName("Stoping UPnP Bundle");
				Bundle[] bundles = bc.getBundles();
				for(int i = 0; i < bundles.length; i++){
					// Only the first bundle with this symbolic name is handled; the break below
					// ends the scan after it.
					if(UPNP_BUNDLE_SYMBOLIC_NAME.equals(bundles[i].getSymbolicName())) {
						try {
							Activator.log(IStatus.INFO, "Stoping UPnP Bundle", null);
							bundles[i].stop();							
							Thread.sleep(1000);
							Thread.currentThread().setName("Starting UPnP Bundle");							
							Activator.log(IStatus.INFO, "Starting UPnP Bundle", null);
							bundles[i].start();
						} catch (Throwable e) {
							Activator.log(IStatus.ERROR, "Error when restarting UPnP bundle", e);
						}
						break;
					}
				}
			}
		};
		thrd.setDaemon(true);
		thrd.start();
		thrd = null;
	}
}
