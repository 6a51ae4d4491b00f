/*
 * Base for clients that open a socket to a server, directly or through a proxy, and that decide
 * whether a host bypasses the proxy. Subclasses implement connecting, closing and protocol
 * details; this class supplies the connection context and the proxy-ignore check.
 * checkForProxyIgnore reads a comma-separated ignore list from the context. It caches the parsed
 * list in static fields shared by all clients and guarded by a lock on the class.
 */
package com.zalnoren.mbs.impl.handler.base;

import com.zalnoren.mbs.handler.ConnectionContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class AbstractNetworkClient {
  /**
   * True only when the system property handler.http.proxy.debug is the string true; it is read
   * once, at class load.
   */
  public static boolean PROXY_DEBUG = Boolean.getBoolean("handler.http.proxy.debug");

  ConnectionContext context;
  public AbstractNetworkClient(ConnectionContext context) {
    this.context = context;
  }

  public abstract void    openServer(boolean messageMode, String host, int port, String proxyHost, int proxyPort)
    throws IOException, UnknownHostException;
  public abstract Socket  doConnect(boolean messageMode, String host, int port, String proxyHost, int proxyPort) 
    throws IOException, UnknownHostException;
  public abstract void    closeServer() throws IOException;
  public abstract boolean serverIsOpen();
  public abstract String getProtocol();
  public abstract int    getDefaultPort();

  protected Socket           serverSocket = null;
  protected PrintStream      serverOutput;
  protected InputStream      serverInput;
  public    InputStream      originServerInput;

  /**
   * A client without its own context uses DefaultConnectionContext's default, which that method
   * creates if none is set yet.
   */
  public ConnectionContext getContext() {
    if (context != null) {  
      return context;
    } else {
      System.out.println("NO context for NetworkClient: " + this);
      return DefaultConnectionContext.getDefaultConnectionContext();
    }
  }


  protected boolean checkForProxyIgnore(String host) {
    boolean useIgnoring = getContext().getBoolean(ConnectionContext.PROXY_IGNORE);
    if (!useIgnoring) {
      if (PROXY_DEBUG) System.out.println("proxy ignoring not set in context " + getContext());
      return false;
    }
    String ignored = getContext().getString(ConnectionContext.PROXY_IGNORED_HOSTS);
    if (PROXY_DEBUG) System.out.println("proxy ignoring hosts: " + ignored);
    StringTokenizer tokens = new StringTokenizer(ignored, ",");
    boolean ignore = false;
    String ignoredHost;
    synchronized (AbstractNetworkClient.class) {
    // The array is rebuilt only when the list string differs from the last one parsed. While
    // rebuilding, every token is matched because all must be stored; the cached path below stops
    // at the first match.
    if (!ignored.equals(ignoredHostsString)) {
      Vector v = new Vector();
      while (tokens.hasMoreTokens()) {
        ignoredHost   = tokens.nextToken().trim().toLowerCase();
        v.addElement(ignoredHost);
        ignore = ignore || isIgnoreHost(host, ignoredHost);
      }
      ignoredHosts = new String[v.size()];
      v.copyInto(ignoredHosts);
      v.removeAllElements();
      ignoredHostsString = ignored;
    } else {
      int i = 0;
      while (!ignore && i < ignoredHosts.length) { 
        ignoredHost = ignoredHosts[i++];
        ignore = ignore || isIgnoreHost(host, ignoredHost);
      }  
    }
    }

    return ignore;
  }
  
  /**
   * Matches case-insensitively against one pattern, where text before the first star must start
   * the host and text after it must end the host. Example: *.local against pc.local gives i=0 and
   * then len=6, so the host from offset 2, .local, is compared and matches.
   */
  private boolean isIgnoreHost(String host, String ignoredHost) {
    if (ignoredHost.equalsIgnoreCase(host)) {
      return true;
    } 
    
    int i = ignoredHost.indexOf('*');
    if (i != -1) {
      boolean match = true;
      if (i > 0){
        match = host.regionMatches(true, 0, ignoredHost, 0, i);
      }
      if (match){
        i++;
        int len = ignoredHost.length() - i;
        match = host.regionMatches(true, host.length() - len, ignoredHost, i, len);
      }
      
      return match;
    }
    
    return false;
  }
  
  private static String       ignoredHostsString;
  private static String[]     ignoredHosts;
}
