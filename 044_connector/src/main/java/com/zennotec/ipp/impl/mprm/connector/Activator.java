package com.zennotec.ipp.impl.mprm.connector;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

    /** system property to control connection to mprm **/
    private final static String PROPERTY = "IPP.mprm.connect";
    /** plugin id **/
    private final static String PLUGIN_ID = "IPP mprm connector";

    // The shared instance
    private static Activator plugin;

    /** the bundle listener that listens for bundle changes **/
    private BundleListenerImpl bl;

    public void start(BundleContext bc) throws Exception {
        super.start(bc);
        plugin = this;
        bl = new BundleListenerImpl();
        bc.addBundleListener(bl);
        // start or stop the connector
        checkMprmConnectionProp(bc);
    }

    /**
     * starts or stops the mprm connector bundle.
     * @param bc The {@link BundleContext} of this plugin
     * @throws BundleException
     */
    private void checkMprmConnectionProp(BundleContext bc) throws BundleException {
        Boolean prop = Boolean.valueOf(System.getProperty(PROPERTY, Boolean.toString(false)));

        Bundle[] bundles = bc.getBundles();
        if (bundles != null) {
            for (int i = 0; i < bundles.length; i++) {
                if ("com.zalnoren.mprm.prvagent.withdep".equals(bundles[i].getSymbolicName())) {
                    if (prop) {
                        if (bundles[i].getState() != Bundle.ACTIVE) {
                            // this will ensure the connector starts
                            if (System.getProperty("provisioning.spid") == null) {
                                setSPID();
                            }
                            bundles[i].start();
                            Activator.log(Status.INFO, "connector bundle started", null);
                        }
                        return;
                    } else {
                        if (bundles[i].getState() == Bundle.ACTIVE) {
                            bundles[i].stop();
                        }
                        return;
                    }
                }

            }
        }
    }

    /**
     * sets provisioning.spid from the user name and the local host address
     */
    private void setSPID() {
        InetAddress me = null;
        InetAddress[] addrs;
        try {
            addrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            me = InetAddress.getLocalHost();

            if (addrs != null && addrs.length > 0) {
                me = addrs[0];
            }
            String propVal = "IPP." + System.getProperty("user.name") + "-" + me.getHostAddress();
            System.setProperty("provisioning.spid", propVal);
            Activator.log(Status.INFO, "provisioning.spid set to " + propVal, null);
        } catch (UnknownHostException e) {
            // ignore
        }
    }

    public void stop(BundleContext bc) throws Exception {
        bc.removeBundleListener(bl);
        super.stop(bc);
    }

    /**
     * Logs a status to the plugin log.
     * 
     * @param severity the severity
     * @param msg the message
     * @param t the throwable, may be null
     */
    public static void log(int severity, String msg, Throwable t) {
        plugin.getLog().log(new Status(severity, PLUGIN_ID, msg, t));
    }

}
