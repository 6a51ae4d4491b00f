/*
 * Adds the https scheme on top of the http stream handler. openConnection builds an
 * MBrowserHttpsURLConnection bound to this handler and gives it the context that getContext
 * returns for the URL, while URL parsing and setting stay with the http parent.
 */
package com.zalnoren.mbs.impl.handler.https;

import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.handler.http.HttpURLConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class Handler extends com.zalnoren.mbs.impl.handler.http.Handler {
  
  protected String proxy;
  protected int proxyPort;
  
  public Handler() {
    super();
    // Each constructor overwrites the static instance, so getInstanceHTTPS returns the handler
    // built last and creates a plain one only when none exists yet.
    instance = this;
  }

  public Handler(String h, int p) {
    super();
    instance = this;
    proxy = h;
    proxyPort = p;
  }


  private static Handler instance;

  public static Handler getInstanceHTTPS() {
    if( instance == null ) {
      instance = new Handler();
    }
    return instance;
  }

  public URLConnection openConnection(URL u) throws IOException {
    ConnectionContext ctx = getContext(u);
    HttpURLConnection uc = new MBrowserHttpsURLConnection(u, this);
    uc.setContext(ctx);
    return uc;
  }



  public void setURL(URL u, String protocol, String host, int port, String file, String ref) {
    super.setURL(u, protocol, host, port, file, ref);
  }

  public void parseURL(URL u, String spec, int start, int limit) {
    super.parseURL(u, spec, start, limit);
  }

}
