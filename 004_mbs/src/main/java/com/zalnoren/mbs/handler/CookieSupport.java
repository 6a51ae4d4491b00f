/*
 * Declares cookie handling: storing and reading cookies by URL or connection, extracting them from
 * a response, listing them as HTML and removing them.
 */
package com.zalnoren.mbs.handler;

import java.net.URL;
import java.net.URLConnection;

/**
 * Cookie support for a connection.
 */
public interface CookieSupport {
    public void setCookie(URL url, String cookie);

    public String getCookies(URL url);

    public String getCookies(URLConnection connection);

    public boolean extractCookies(URLConnection connection);

    public String getContentAsHTML();

    public void removeCookies();
}
