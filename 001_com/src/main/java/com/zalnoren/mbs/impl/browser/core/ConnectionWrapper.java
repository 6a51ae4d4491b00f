package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.handler.base.ParseURL;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Wraps a URLConnection, caches its parsed URL and allows a single disconnect.
 */
public class ConnectionWrapper {

    private URLConnection connection;
    private ParseURL pURL;
    private boolean isDisconnected = false;

    /**
     * Constructor.
     *
     * @param connection URLConnection to be wrapped
     */
    public ConnectionWrapper(URLConnection connection) {
        this.connection = connection;
    }

    /**
     * Disconnects the <code>URLConnection</code>. Does not throw any exception.
     * Calls internally the <code><tt>disconnect</tt></code> method of the
     * class <code>java.net.HttpURLConnection</code> if this
     * wrapped <code>URLConnection</code> object is an instance of that
     * class.
    */
    public void disconnect() {
        // Later calls do nothing. Once disconnected the connection is null, so getURL and
        // getParceURL return null.
        if (isDisconnected)
            return;
        isDisconnected = true;
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection)connection).disconnect();
        }
        connection = null;
    }

    /**
     * Returns if the <code>URLConnection</code> has been disconnected
     * by calling the <code><tt>disconnect</tt></code> method.
     */
    public boolean isDisconnected() {
        return isDisconnected;
    }

    /**
     * Returns the wrapped <code>URLConnection</code> returned
     * URL by the method <code>getURL</code> of the wrapped
     * <code>URLConnection</code> object.
     *
     * @return the <code>URL</code> of the wrapped connection
     */
    public URL getURL() {
        return connection != null ? connection.getURL() : null;
    }

    /**
     * Returns the wrapped <code>URLConnection</code> accessible
     * by URL obtained by the method <code>getURL</code>
     * parsed by the ParseURL as <code>ParseURL</code> object.
     *
     * @return the <code>ParseURL</code> of the wrapped connection
     */
    public ParseURL getParceURL() {
        if (connection != null) {
            // Parsed on first request and cached until resetParsedURL is called.
            if (pURL == null)
                pURL = new ParseURL(connection.getURL().toExternalForm());
            return pURL;
        } else {
            return null;
        }
    }

    /**
     * Resets the parsed url represented by the <code>ParseURL</code>
     * object, which will be parsed from the url returned by the
     * <code>getURL</code> method by the next call of the
     * <code>getParceURL</code> method.
     */
    public void resetParsedURL() {
        pURL = null;
    }

    public URLConnection getConnection() {
        return connection;
    }

    /**
     * Parses and caches the URL as a side effect if it was not parsed yet.
     */
    public String toString() {
        return (super.toString() + " URL: " + getParceURL() + ", connection: "
                + connection);
    }

}
