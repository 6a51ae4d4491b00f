/*
 * Connects the Timer service and configuration data to the static state that TokenControlUnit
 * shares across all its instances. start binds a Timer service if one is already registered,
 * listens for later Timer events, and registers this object as a ManagedService under a fixed PID.
 * updated pushes the expiration time, serviceChanged swaps the timer, and stop releases both.
 */
package com.zalnoren.mbs.impl.services.cu.generator;

import com.zalnoren.util.timer.Timer;

import java.util.Dictionary;
import java.util.Hashtable;

import org.welnetra.services.cu.generator.TokenControlUnit;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class Activator
	implements BundleActivator, ManagedService, ServiceListener
{
	private static final String		TOKEN_EXPIRATION_PROP	= "tokenExpirationTime";

	private ServiceReference	timerRef			= null;
	private BundleContext		bc					= null;
	private ServiceRegistration	configReg			= null;

	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		// Resolves the Timer class once and caches it in a static field, then uses only its name
		// for lookup and filtering.
		String timerClass = ((timerClassRef == null)
				? timerClassRef = loadClass("com.zalnoren.util.timer.Timer")
				: timerClassRef).getName();
		timerRef = bc.getServiceReference(timerClass);
		if (timerRef != null) {
			TokenControlUnit.setTimer((Timer) bc.getService(timerRef));
		}
		try {
			// The filter limits serviceChanged to Timer registrations only.
			bc.addServiceListener(this, new StringBuffer().append(
					"(objectClass=").append(timerClass).append(')').toString());
		} catch (Exception e) { e.printStackTrace(); }
		Hashtable props = new Hashtable(1, 1.0f);
		props.put(Constants.SERVICE_PID, "mbs.generator.token.pid");
		this.configReg = bc.registerService(
				((managedServiceClassRef == null)
						? managedServiceClassRef = loadClass(
								"org.osgi.service.cm.ManagedService")
						: managedServiceClassRef).getName(), this, props);
	}

	public void stop(BundleContext bc) throws Exception {
		if (configReg != null) {
			configReg.unregister();
			configReg = null;
		}
		if (timerRef != null) {
			TokenControlUnit.setTimer(null);
			bc.ungetService(timerRef);
			timerRef = null;
		}
	}

	/**
	 * Update method
	 * 
	 * @param props
	 * @exception org.osgi.service.cm.ConfigurationException
	 */
	public void updated(Dictionary props) throws ConfigurationException {
		// The default of 60000 ms applies when no configuration exists yet (props null), or when
		// the value is missing or not a Number. For example, the String "30000" is ignored.
		// setTokenExpiration then turns negatives into 60000, and 0 makes lock skip its expiry
		// timer.
		long millis = 60000L;
		Object tmp = props != null ? props.get(TOKEN_EXPIRATION_PROP) : null;
		if (tmp != null && tmp instanceof Number) {
			millis = ((Number)tmp).longValue();
		}
		TokenControlUnit.setTokenExpiration(millis);
	}

	/**
	 * When the service changed.
	 * 
	 * @param event
	 *            The event.
	 */
	public void serviceChanged(ServiceEvent event) {
		ServiceReference servRef = event.getServiceReference();
		switch (event.getType()) {
			case ServiceEvent.REGISTERED:
				// Only the first Timer is bound, and later registrations are ignored while one is
				// held.
				if (timerRef == null) {
					TokenControlUnit.setTimer((Timer) bc.getService(servRef));
					timerRef = servRef;
				}
				break;
			case ServiceEvent.UNREGISTERING:
				// Only the bound Timer's departure clears it, and no other Timer is rebound here.
				if (servRef.equals(timerRef)) {
					TokenControlUnit.setTimer(null);
					bc.ungetService(servRef);
					timerRef = null;
				}
				break;
		}
	}

	// lazily resolved class references
	static Class timerClassRef;
	static Class managedServiceClassRef;
	static Class loadClass(String className) {
		try {
			// A missing class becomes an unchecked NoClassDefFoundError.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
