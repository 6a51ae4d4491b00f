/*
 * Keeps one web application per matching CPConfigurable service through the manager: the tracker's
 * adding callback creates it, the removal callback destroys it by instance id, and release closes
 * the tracker before dropping the manager.
 */
package com.zennotec.cp.app.web;

import com.zennotec.cp.sys.config.CPConfigurable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks the CPConfigurable services of the manager's application type (service property
 * appType): each one gets a web application while it is registered.
 */
public class ServiceHandler implements ServiceTrackerCustomizer {

    private final BundleContext bc;
    private WebAppManager manager;
    private ServiceTracker tracker;

    public ServiceHandler(BundleContext bc, WebAppManager manager) {
        this.bc = bc;
        this.manager = manager;
        String filter = "(&(objectClass=" + CPConfigurable.class.getName() + ")(appType=" + manager.getAppType() + "))";
        try {
            // Both fields are set first because open() calls addingService at once for services
            // already registered.
            tracker = new ServiceTracker(bc, bc.createFilter(filter), this);
            tracker.open();
        } catch (InvalidSyntaxException e) {
            // On a bad filter the tracker stays null and nothing is tracked; release then skips
            // closing it.
            Logger.error("Invalid filter " + filter, e);
        }
    }

    public Object addingService(ServiceReference ref) {
        Object service = bc.getService(ref);
        if (service instanceof CPConfigurable && manager != null) {
            manager.createCPWebApplication((CPConfigurable) service);
            return service;
        }
        return null;
    }

    public void modifiedService(ServiceReference ref, Object service) {
    }

    /**
     * Called only for services that addingService returned non-null, so the cast holds.
     */
    public void removedService(ServiceReference ref, Object service) {
        if (manager != null) {
            manager.destroyCPWebApplication(((CPConfigurable) service).getInstanceId());
        }
        bc.ungetService(ref);
    }

    public void release() {
        if (tracker != null) {
            // Closing runs removedService for each tracked service while manager is still set, so
            // their web applications are destroyed before it is cleared.
            tracker.close();
            tracker = null;
        }
        manager = null;
    }
}
