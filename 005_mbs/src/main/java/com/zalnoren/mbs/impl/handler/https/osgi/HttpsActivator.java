package com.zalnoren.mbs.impl.handler.https.osgi;

import com.zalnoren.mbs.impl.handler.base.ConnectionObserver;
import com.zalnoren.mbs.impl.handler.https.Handler;
import com.zalnoren.mbs.impl.handler.https.HttpsURLConnection;
import com.zalnoren.mbs.impl.handler.https.SecureSettings;
import com.zalnoren.util.net.SocketFactory;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * OSGi specific <code>BundleActivator</code> implementation for
 * the OSGi startup of the handler for the https protocol.
 * Provides means to start the OSGi implementation of the
 * handler and create the framework specific
 * resources.
 */

public class HttpsActivator implements BundleActivator, ConnectionObserver {
    private HttpsHandlerServiceImpl httpsHndl;
    private ServiceRegistration httpsHndlReg;

    private ServiceReference[] tlsRefs;
    private SocketFactory tlsSockFact;
    private BundleContext bCtx;

    /**
     * Default constructor.
     */
    public HttpsActivator() {
        super();
    }

    /**
     * Starts the https protocol handler.
     * Registers the <code>HttpsHandlerServiceImpl</code> as an OSGi service.
     *
     * @param bCtx - OSGi <code>BundleContext</code>.
     *
     * @throws java.lang.Exception if registering the service fails in some way.
     */
    public void start(BundleContext bCtx) throws Exception {
        this.bCtx = bCtx;

        httpsHndl = new HttpsHandlerServiceImpl();
        registerServices(this.bCtx);

        System.getProperties().put("browser-https", httpsHndl);

        changeSocketFactory();

        // this bundle has to be notified about a possible change of
        // SecureSocketFactory (e.g. from SSLSocketFactory to SSLv3SocketFactory)
        SecureSettings.getInstance().register(this, null);
    }

    public void changeSocketFactory() {
        String newSock = SecureSettings.isTLSEnable() ? "(Socket=TLSv1.0)" : "(Socket=SSLv3.0)";

        try {
            HttpsURLConnection.setSocketFactory(SecureSettings.isTLSEnable());
        } catch (Throwable t) {
            System.out.println("HTTPS is not active and could not be used, because security package is not installed.");
            if (SecureSettings.DEBUG) {
                System.out.println("cannot get osgi service for Secure Socket Factory because " + t);
                t.printStackTrace();
            }
        }
    }

    /*
     * Registers this bundle as a URLStreamHandler service.
     */
    private void registerServices(BundleContext bCtx)
            throws Exception{
        Hashtable hndlSvcProps = new Hashtable(2);

        hndlSvcProps.put("service.ranking", new Integer(0));
        hndlSvcProps.put("url.handler.protocol", new String[] { "https" });

        httpsHndlReg = bCtx.registerService(
                ((urlStreamHandlerServiceClass == null) ?
                 (urlStreamHandlerServiceClass = classForName("org.osgi.service.url.URLStreamHandlerService"))
                 : urlStreamHandlerServiceClass).getName(),
                httpsHndl,
                hndlSvcProps);
    }


    static Class urlStreamHandlerServiceClass;
    static Class classForName(String name){
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Unregistes the https service.
     *
     * @param bCtx - OSGi <code>BundleContext</code>.
     *
     * @throws java.lang.Exception if unregistering the service fails in some way.
     */
    public void stop(BundleContext bCtx) throws Exception {
        if (tlsRefs != null && tlsRefs.length > 0) {
            this.bCtx.ungetService(tlsRefs[0]);
            tlsRefs[0] = null;
        }
        tlsRefs = null;
        unregisterServices();
        httpsHndl = null;
        if (System.getProperties().get("browser-https") instanceof Handler)
            System.getProperties().remove("browser-https");
        HttpsURLConnection.removeSocketFactory();

        SecureSettings.getInstance().unregister(this, null);

        this.bCtx = null;
    }

    /**
     * Unregisters the <code>HttpsHandlerServiceImpl</code> as
     * an OSGi service.
     *
     * @throws java.lang.Exception if unregistering the service fails in some way.
     */
    private void unregisterServices()
            throws Exception{
        httpsHndlReg.unregister();
        httpsHndlReg = null;
    }

    /**
     * Notification that the socket factory has been changed.
     * Processes this notification by changing it in HttpsURLConnection.
     *
     * @param obj an Object - the SSL/TLS param.
     */
    public void update(Object obj) {
        changeSocketFactory();
    }
}
