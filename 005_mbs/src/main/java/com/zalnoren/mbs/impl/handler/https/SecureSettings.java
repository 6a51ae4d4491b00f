/*
 * Holds the process-wide choice between the SSL and TLS socket types, read from the
 * "mbs.https.type" system property, and tells one registered observer when that choice changes.
 * The flags are set once when the class loads. checkFactory rereads the property and, on a change,
 * flips the flags and notifies through the lazily created singleton.
 */
package com.zalnoren.mbs.impl.handler.https;

import com.zalnoren.mbs.impl.handler.base.ConnectionObservable;
import com.zalnoren.mbs.impl.handler.base.ConnectionObserver;

/**
 * Holds the socket type (SSL or TLS) used for https and notifies
 * an observer when it changes.
 */

public class SecureSettings implements ConnectionObservable {
    public static final boolean DEBUG = Boolean.getBoolean("browser.security.debug");
    // Support two socket types
    public static final String SSL_TYPE = "SSLv3.0";
    public static final String TLS_TYPE = "TLSv1.0";

    private static boolean sslEnable  = false;
    private static boolean tlsEnable  = false;
    private static boolean isAlertEnable  = false;

    private static SecureSettings anInstance;
    private ConnectionObserver observer;

    static {
        try {
            String type = System.getProperty("mbs.https.type", TLS_TYPE);
            // Any value containing "SSLv3.0" selects SSL; the default "TLSv1.0" or any other text
            // selects TLS, so exactly one flag is true.
            sslEnable = type.indexOf(SSL_TYPE) != -1;
            tlsEnable = !sslEnable;
        } catch (Exception exc) {}
    }

    public static SecureSettings getInstance() {
        // Created on the first call; later calls return the same instance.
        if (anInstance == null) {
            anInstance = new SecureSettings();
        }
        return anInstance;
    }

    private SecureSettings() {}    

    public static String getSocketType() {
        return tlsEnable ? TLS_TYPE : SSL_TYPE;
    }

    public static boolean isSSLEnable() {
        return sslEnable;
    }

    public static boolean isTLSEnable() {
        return tlsEnable;
    }

    public static void checkFactory() {
        String type = System.getProperty("mbs.https.type", TLS_TYPE);
        boolean currSslEnable = type.indexOf(SSL_TYPE) != -1;
        // Notifies only on a real change, so repeated calls with an unchanged property do nothing.
        if (currSslEnable != sslEnable) {
            sslEnable = currSslEnable;
            tlsEnable = !sslEnable;
            if (SecureSettings.DEBUG)
                System.out.println("[Security] SecureFactory = " + (sslEnable ? "SSLv3.0" : "TLSv1.0"));
            getInstance().notifyObservers("mbs.https.type");
        }
    }

    public void register(ConnectionObserver handl, Object obj) {
        // Keeps a single observer: a second register replaces the first, and obj is ignored.
        observer = handl;
    }

    public void unregister(ConnectionObserver handl, Object obj) {
        // Clears only when the caller is the current observer, so a stale unregister leaves a
        // newer one in place.
        if (observer == handl)
            observer = null;
    }

    public void unregisterObserver(ConnectionObserver handl) {
    }

    public void notifyObservers(Object obj) {
        // checkFactory passes the property name as obj.
        if (observer != null)
            observer.update(obj);
    }

    public static void enableAlert(boolean enable){
        isAlertEnable = enable;
    }

    public static boolean isAlertEnable() {
        return isAlertEnable;
    }
}
