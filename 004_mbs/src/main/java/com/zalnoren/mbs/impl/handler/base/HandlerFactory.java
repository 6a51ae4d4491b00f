/*
 * Supplies URL stream handlers to the JVM and keeps a singleton factory, which may be a subclass
 * named by a system property. Handlers are looked up in the system properties under
 * browser-<protocol>. For http the factory falls back to the package's own Handler and caches it;
 * one-letter protocols are treated as drive letters served by the browser-file entry. Returning
 * null leaves the protocol to the JVM's built-in handlers.
 */
package com.zalnoren.mbs.impl.handler.base;

import com.zalnoren.mbs.impl.handler.http.Handler;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Hashtable;

public class HandlerFactory implements URLStreamHandlerFactory
{
  static boolean DEBUG = Boolean.getBoolean("handler.factory.debug");

  static URLStreamHandler http  = null;
  static HandlerFactory   instance = null;

  static String HTTP = "http";

  /**
   * Every construction, including that of a subclass built by getInstance, overwrites the static
   * instance.
   */
  public HandlerFactory()
  {
    instance = this;
    if (DEBUG) System.out.println("new Handler Factory "+this);
  }

  public static HandlerFactory getInstance() {
    if (instance == null) {
      boolean  found = false;


      try {
        String impl = System.getProperty("browser.handler.factory.impl");
        if (impl != null) {
          // If the named class fails to load, instantiate or cast, the error is printed and the
          // plain factory is used instead.
          instance = (HandlerFactory)Class.forName(impl).newInstance();
          found = true;
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
      if (!found) instance = new HandlerFactory();
    }
    return instance;
  }

  Hashtable t = System.getProperties();

  public static URL createURLWithHandler(String spec, String protocol) throws MalformedURLException {
    return getInstance().createURLWithHandlerImpl(spec, protocol);
  }

  /**
   * Ignores protocol and builds the URL from spec alone; a subclass installed through getInstance
   * can override this.
   */
  public URL createURLWithHandlerImpl(String spec, String protocol) throws MalformedURLException {
    return new URL(spec);
  }

  public URLStreamHandler createURLStreamHandler(String protocol)
  {
    if (DEBUG) System.out.println("createURLStreamHandler "+protocol);

    if (protocol.equals(HTTP)) {
       if (http == null) {
          Object  handler = t.get("browser-"+protocol);
          if (handler instanceof URLStreamHandler) {
            http = (URLStreamHandler)handler;
          } else {

                // If Handler construction throws, http stays null and null is returned, so the
                // next http request tries again.
                try {
                  http = new Handler();
                } catch (Exception mfe) {
                }

          }
        }
        if (DEBUG) System.out.println("Handler = "+http);
        return http;
    } else {
       Object  handler = t.get("browser-"+protocol);
       if ((handler != null) && (handler instanceof URLStreamHandler)) {
         if (DEBUG) System.out.println("Handler = "+handler);

         return (URLStreamHandler) handler;
       } else {
         // A single-letter protocol such as c is taken as a drive letter. When c:\ exists, the
         // browser-file entry is returned, and it may be null.
         if (protocol.length() == 1) {
           handler = t.get("browser-file");
           if (isValidDevice(protocol)) {
             if (DEBUG) System.out.println("device URL Handler = "+handler);

             return (URLStreamHandler) handler;
           }
           else {
             if (DEBUG) System.out.println("not valid device "+protocol);

             System.out.println("not exists "+protocol+":\\");
           }
         }
       }
     }

     if (DEBUG) System.out.println("NO URL Handler found, check the VM default handlers for "+protocol);

    return null;
  }

   public static boolean isValidDevice(String deviceStr)
  {
    File f = new File(deviceStr + ":\\");
    return f.exists();
  }
}
