package com.zennotec.cp.app.appmodel;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Creates the applications of some application types. {@link #init(BundleContext)} registers it
 * as a service (property "appTypes"); the shell then creates an application instance
 * ({@link #createApplicationWrapper(String, int)}) for each configured instance of its types, and
 * the view ({@link #createApplication(String, int)}) when the instance is first shown.
 */
public abstract class ApplicationFactory {

	private ServiceRegistration registration;

	public void init(BundleContext bc) {
		Hashtable props = new Hashtable(2);
		props.put("appTypes", getApplicationTypes());
		registration = bc.registerService(ApplicationFactory.class.getName(), this, props);
	}

	public void destroy(BundleContext bc) {
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}

	/**
	 * @return the application types this factory creates
	 */
	public abstract String[] getApplicationTypes();

	/**
	 * @return the view of the instance, created after its wrapper; null for an unknown type
	 */
	public abstract KApplication createApplication(String applicationType, int instanceId);

	/**
	 * @return the instance of the type: its configuration, data points and logic
	 */
	public abstract ApplicationWrapper createApplicationWrapper(String applicationType, int instanceId);
}
