/*
 * OSGi activator that publishes one HttpHandlerServiceImpl as a URLStreamHandlerService for the
 * "http" protocol and withdraws it on stop. start sets system properties, creates the handler,
 * registers it and also stores it in the system properties under "browser-http". stop first calls
 * CacheSupportImpl.stopAll, then unregisters the service and drops the handler.
 */
package com.zalnoren.mbs.impl.handler.http.osgi;

import com.zalnoren.mbs.impl.handler.base.cache.CacheSupportImpl;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

public class HttpActivator implements BundleActivator {

    private HttpHandlerServiceImpl httpHndl;
    private ServiceRegistration httpHndlReg;

    public void start(BundleContext bCtx) throws Exception {
        System.getProperties().put("mbs.handlers.override", "true");
        String buildInHandlers = System.getProperty("java.protocol.handler.pkgs");
        // This branch applies only when the protocol handler packages property begins with
        // "com.ibm"; it then names a different handler factory class.
        if (buildInHandlers != null && buildInHandlers.startsWith("com.ibm")) {
            System.getProperties().put("browser.handler.factory.impl",
                "com.zalnoren.mbs.impl.handler.base.osgi.HandlerFactoryIndependent");
        }
        httpHndl = new HttpHandlerServiceImpl();
        registerServices(bCtx);

        System.getProperties().put("browser-http", httpHndl);
    }

    private void registerServices(BundleContext bCtx) throws Exception {
        Hashtable httpHndlProps = new Hashtable(2);
        // Ranking 0 is the framework default, so any http handler registered with a higher ranking
        // is preferred.
        httpHndlProps.put(Constants.SERVICE_RANKING, new Integer(0));
        httpHndlProps.put("url.handler.protocol", new String[]{"http"});
        // The service interface class is loaded by name on first use and cached in the static
        // field for later registrations.
        httpHndlReg = bCtx.registerService(urlStreamHandlerServiceClass == null ?
            (urlStreamHandlerServiceClass =
                classForName("org.osgi.service.url.URLStreamHandlerService")
            ).getName() : urlStreamHandlerServiceClass.getName(), httpHndl, httpHndlProps);
    }

    public void stop(BundleContext bCtx) throws Exception {
        CacheSupportImpl.stopAll();
        unregisterServices();
        httpHndl = null;
    }

    private void unregisterServices() throws Exception {
        // Clearing the registration after unregistering lets the bundle be started again with a
        // fresh one.
        httpHndlReg.unregister();
        httpHndlReg = null;
    }

    static Class urlStreamHandlerServiceClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // A missing class is rethrown as an Error, so start fails without needing a checked
            // ClassNotFoundException.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
