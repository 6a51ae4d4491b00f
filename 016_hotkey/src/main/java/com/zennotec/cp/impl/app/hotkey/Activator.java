/*
 * Bundle entry point that builds the bundle's logger and then the hotkey service object on start,
 * and on stop removes the hotkey registrations before closing the logger.
 */
package com.zennotec.cp.impl.app.hotkey;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator class
 */
public class Activator implements BundleActivator {
    
    private CPHotkey cpHotkey = null;
    private Logger logger = null;
    
    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext bc) {
        this.logger = new Logger(bc);
        // Created after the logger because its event path calls the static logging methods.
        this.cpHotkey = new CPHotkey(bc);
    }
    
    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bc) {
        if (cpHotkey != null) {
            cpHotkey.clear();
            cpHotkey = null;
        }
        logger.close();
        logger = null;
    }
}
