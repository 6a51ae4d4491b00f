package com.zalnoren.mbs.impl.handler.http.osgi;

import com.zalnoren.mbs.impl.handler.http.Handler;
import com.zalnoren.mbs.impl.handler.http.NetworkClient;

import java.net.InetAddress;
import java.net.URL;

import org.osgi.service.url.URLStreamHandlerService;
import org.osgi.service.url.URLStreamHandlerSetter;

/**
 * Extension of the Handler for the http protocol. Provides an
 * OSGi specific implementation of the <code>URLStreamHandlerService</code>
 * service.
 */
public class HttpHandlerServiceImpl extends Handler
        implements URLStreamHandlerService {

    private URLStreamHandlerSetter setter;

    /**
     * Default constructor.
     */
    public HttpHandlerServiceImpl() {
        super();
    }

    /**
     * Parses the instance of URL in string form.
     *
     * @param setter - OSGis's <code>URLStreamHandlerSetter</code>.
     * @param url -  the url that contains the specification string.
     * @param spec - The string representation of the URL that has to be parsed.
     * @param start - Specifies the position in the string to begin parsing.
     *               If protocol is not included in spec, it is the same as limit
     * @param limit - Specifies the number of characters to be read from spec.
     *
     */
    public void parseURL(URLStreamHandlerSetter setter, URL url, String spec, int start, int limit) {
        this.setter = setter;
        super.parseURL(url, spec, start, limit);
    }

    /**
     * Sets the fields of the URL. This is a convenience method which can
     * be used to set the fields of the URL in order to avoid
     * violating the URL contract.
     *
     * @param url - the url to set the proprties to.
     * @param protocol - the url protocol.
     * @param host the url host.
     * @param port the url port.
     * @param file the url file.
     * @param ref  the url reference.
     * @deprecated
     */
    public void setURL(URL url, String protocol, String host, int port, String file, String ref) {
        setter.setURL(url, protocol, host, port, file, ref);
    }

    /**
     * Sets the fields of the URL. This is a convenience method which can
     * be used to set the fields of the URL in order to avoid
     * violating the URL contract.
     *
     * @param url - the url to set the proprties to.
     * @param protocol - the url protocol.
     * @param host the url host.
     * @param port the url port.
     * @param authority the url authority.
     * @param userInfo the user info.
     * @param path the url path.
     * @param query the url query.
     * @param ref  the url reference.
     */
    public void setURL(URL url, String protocol, String host, int port, String authority,
                          String userInfo, String path, String query, String ref) {
        setter.setURL(url, protocol, host, port, authority, userInfo, path, query, ref);
    }

    /**
     * Returns the URL in a string form.
     *
     * @param url - the url that has to transformed into a string.
     */
    public String toExternalForm(URL url) {
        return super.toExternalForm(url);
    }

    /**
     * Returns the default port for a URL parsed by this handler.
     *
     * @return the default port for a <code>URL</code>.
     */
    public int getDefaultPort() {
        return NetworkClient.HTTP_DEFAULT_PORT;
    }

    /**
     * Provides a hash code for this url.
     *
     * @param url - the url to calculate the hashcode for.
     */
    public int hashCode(URL url) {
        int hc = 0;

        String protocol = url.getProtocol();
        if (protocol != null) {
            hc += protocol.hashCode();
        }

        InetAddress addr = getHostAddress(url);
        if (addr != null) {
            hc += addr.hashCode();
        } else {
            String host = url.getHost();
            if (host != null) {
                hc += host.toLowerCase().hashCode();
            }
        }

        String file = url.getFile();
        if (file != null) {
            hc += file.hashCode();
        }

        // an unset port counts as the default port
        if (url.getPort() == -1) {
            hc += getDefaultPort();
        } else {
            hc += url.getPort();
        }

        String ref = url.getRef();
        if (ref != null) {
            hc += ref.hashCode();
        }

        return hc;
    }


  /**
   * compares this url for equality with another object.
   *
   * @param url - this <code>URL</code> to compare.
   * @param obj - the object to compare this <code>URL</code>.
   *
   * @return  <code>true</code> if the objects are the same; <code>false</code> otherwise.
   */
    public boolean equals(URL url, URL obj) {
      return HandlerUtils.equals(url, obj, this);
    }

/**
 * Returns the IP address of the host.
 *
 * @param url - the url we want to get the host address of.
 *
 * @return The IP address of the URL host.
 */
    public InetAddress getHostAddress(URL url) {
      return HandlerUtils.getHostAddress(url);
    }

/**
 * Compares two URLs by their hosts to see whether they are the same or not.
 *
 * @param url1 - a URL to compare.
 * @param url2 - a URL to compare.
 *
 * @return <code>true</code> if the hosts are the same, <code>false</code> otherwise.
 */
  public boolean hostsEqual(URL url1,URL url2) {
      return HandlerUtils.hostsEqual(url1, url2);
  }

/**
 * Compares two URLs without their reference (ref) properties.
 *
 * @param url - this <code>URL</code> to compare.
 * @param obj2 - the URL to compare this URL to.
 *
 * @return <code>true</code> if the URLs without their reference fields
 *         are the same, <code>false</code> otherwise.
 */
    public boolean sameFile(URL url, URL obj2) {
       return HandlerUtils.sameFile(url, obj2, this);
    }
}
