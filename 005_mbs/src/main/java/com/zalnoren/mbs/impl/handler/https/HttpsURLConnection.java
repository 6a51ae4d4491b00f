/*
 * Runs HTTP requests over TLS by handing one static SSLSocketFactory to every NetworkClient it
 * creates. setSocketFactory(boolean) builds that factory from an SSLContext whose trust checks go
 * through MyX509TrustManager. removeSocketFactory clears it for all connections at once. connect
 * first calls SecureSettings.checkFactory and then throws IOException while the factory is still
 * null.
 */
package com.zalnoren.mbs.impl.handler.https;

import com.zalnoren.mbs.impl.handler.base.HttpClient;
import com.zalnoren.mbs.impl.handler.base.MessageHeader;

import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class HttpsURLConnection extends com.zalnoren.mbs.impl.handler.http.HttpURLConnection {
  private Handler handler;
  
  private static SSLSocketFactory factory;


  // use protocol "TLS" and the Zalnoren provider
  public static void setSocketFactory(boolean inTrust) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(null, null);
    
    // Both protocol and provider are named, so getInstance throws NoSuchProviderException when
    // that provider is not installed.
    SSLContext sc = SSLContext.getInstance("TLS", "Zalnoren");
    TrustManager[] myTms = new TrustManager[1];
    myTms[0] = new MyX509TrustManager();

    // MyX509TrustManager is the only trust manager, so every peer check goes through it; a null
    // SecureRandom lets the context use its default source.
    sc.init(kmf.getKeyManagers(), myTms, null);
    SSLSocketFactory f = sc.getSocketFactory();
    setSocketFactory(f);
  }


  public static void removeSocketFactory() {
    if(SecureSettings.DEBUG)
        System.out.println("TLS: stop Secure Socket factory: ");
    factory = null;
  }

  private  static void setSocketFactory(SSLSocketFactory f) {

    SSLSocketFactory s = f;

    if(SecureSettings.DEBUG)
        System.out.println("TLS: start " + (SecureSettings.isTLSEnable()? "TLS" : "SSL") + " factory: " +
                (s));

    factory = s;
    // The check comes after the assignment, so a null argument still clears the shared factory
    // before the exception is thrown.
    if (factory == null) throw new RuntimeException("SecureSocketFactory is not created");
  }


  protected HttpClient getNewClient(URL url)
      throws Exception {
    return new HttpClient(new NetworkClient(factory, getContext()), url, getContext());
  }

  protected HttpClient getProxiedClient(URL url)
      throws Exception {
    return new HttpClient(new NetworkClient(factory, getContext()), url, getContext());
  }

  protected HttpsURLConnection(URL url, Handler handler)
      throws IOException {
    super(url, handler);
    this.requests = new MessageHeader(10);
    this.responses = new MessageHeader(15);

    this.handler = handler;
  }

  protected void getNetworkClient() throws Exception {
    // Only https URLs that have not failed before take the possibly cached client from
    // HttpClient.getInstance; after a failure a fresh HttpClient is built.
    if("https".equals(url.getProtocol()) && !failedOnce) {
      // cached connection may be used
      http = HttpClient.getInstance(new NetworkClient(factory, getContext()),
          url, getContext());
    } else {
      // make new connection
      http = new HttpClient(new NetworkClient(factory, getContext()), url, getContext());
    }
  }

  public void connect() throws IOException {
    SecureSettings.checkFactory(); 

    if(factory == null) throw new IOException("No Secure Socket Factory!!! The Network Client cannot be initialized!");
    super.connect();
  }

  public void setURL(URL u, String protocol, String host, int port, String file, String ref) {
    handler.setURL(u, protocol, host, port, file, ref);
  }

  protected URLStreamHandler getHandler() {
    // Returns the shared https handler, not necessarily the one passed to the constructor.
    return Handler.getInstanceHTTPS();
  }

  protected boolean isHTTPS() {
    return true;
  }
}
