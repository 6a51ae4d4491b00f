package com.zalnoren.mbs.impl.browser.core.osgi;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.impl.browser.core.BrowserImpl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Bundle activator that creates the browser instance and registers it as a service.
 * 
 */
public class BrowserActivator implements BundleActivator {

	// Cached Browser class, loaded on first registration.
	static Class browserClass;

	private ServiceRegistration browserReg;
	
	private Browser instance;

	private BrowserWindowHost host;
	
	/**
	 * Default public constructor.
	 * 
	 */
	public BrowserActivator() {
		
	}

	/**
	 * Start the bundle.
	 *
	 * @param context the bundle execution context.
	 * @throws Exception if the browser service cannot be registered.
	 */
	public void start(BundleContext context) throws Exception {
		// Allow to create new instance of the browser
		// under control of the activator.
		BrowserImpl.enableNewInstance(true);
	
		// Must run after enableNewInstance(true), so the browser instance is created while the
		// activator allows it.
		instance = Browser.getInstance();
		registerServices(context);

		host = new BrowserWindowHost(context);
		host.open();
    }

	/**
     * Stop the bundle.
     *
     * @param context the bundle execution context.
     * @throws Exception if the browser service cannot be unregistered.
     */
    public void stop(BundleContext context
            ) throws Exception {
    	// Disable creating new instances of the browser.
		BrowserImpl.enableNewInstance(false);

		// The service is unregistered before exit(), so the registry stops handing out the
		// instance before it shuts down.
		host.close();
		unregisterServices();
		
		// Uses the instance kept from start(); stop() relies on start() having completed.
		instance.exit();
    }

    private void registerServices(BundleContext context) throws Exception {
    	// The Browser class is resolved once and kept in the static field, and later registrations
    	// reuse it. The service is published under that class name with no properties.
    	browserReg  = context.registerService(
    			(browserClass == null ? browserClass = classForName("com.zalnoren.mbs.browser.Browser"): browserClass).getName(), instance, null);
	}

	private void unregisterServices() throws Exception {
		browserReg.unregister();
		browserReg = null;
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an Error, so callers need no catch clause.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
