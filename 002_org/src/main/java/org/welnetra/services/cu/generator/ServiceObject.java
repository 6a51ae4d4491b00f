package org.welnetra.services.cu.generator;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * This class serves as predecessor for
 * service objects with dedicated service facet.
 */
public abstract class ServiceObject {
	/**
	 * Service registration when service
	 * representation initiates registration.
	 */
	private ServiceRegistration serviceReg = null;
	/**
	 * This class reference to be used when
	 * constructing service reference.
	 */
	private Class clazz = null;

	/**
	 * Constructor remembers service class to
	 * be used in registerService() method.
	 */
	ServiceObject(Class clazz) {
		// The name of this class is the interface name used in registerService.
		this.clazz = clazz;
	}

	/**
	 * Registers this object as service in a privileged
	 * block, or updates the properties of an existing
	 * registration.
	 *
	 * @param bc bundle context
	 * @param props service properties
	 */
	public void registerService(final BundleContext bc, Dictionary props) {
		// The first registration always gets a property table. Later calls with null props leave
		// the existing properties unchanged.
		if (props == null && serviceReg == null) {
			props = new Hashtable(3);
		}
		if (props != null) {
			fillDefaultProperties(props);
		}
		if (serviceReg == null) {
			final Dictionary finalProps = props;
			// Registration runs with this code's own permissions, so callers on the stack need no
			// service permission of their own.
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					serviceReg = bc.registerService(clazz.getName(),
							ServiceObject.this, finalProps);
					return null;
				}
			});
		} else if (props != null) {
			serviceReg.setProperties(props);
		}
	}

	public void unregisterService() {
		if (serviceReg != null) {
			// An IllegalStateException from an already unregistered service is ignored. The
			// reference is cleared either way, so a second call does nothing.
			try {
				serviceReg.unregister();
			} catch (IllegalStateException ex) {}
			serviceReg = null;
		}
	}

	/**
	 * Fill default service properties to prepare them
	 * for service registration.
	 *
	 * @param	props service properties
	 */
	protected abstract void fillDefaultProperties(Dictionary props);
}
