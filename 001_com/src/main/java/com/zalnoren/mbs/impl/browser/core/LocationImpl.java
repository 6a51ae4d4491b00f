/*
 * Exposes a browser view's current URL to scripts as a location object. The get, put and has
 * methods turn a property name into a number with JSConstants.jsHash and switch on it to reach the
 * matching getter or setter; unknown names go to the superclass. Getters read parts of the stored
 * url, so setURL must run before they are used. Setters build a complete href string and pass it
 * to setHref, which combines it with the calling window's URL, then with the stored url, and asks
 * the browser view to load the result.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;

import java.net.URL;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * JavaScript location object.
 */
public class LocationImpl extends JSGenericObject {
    /** Debug redirection */
    public static boolean DEBUG = Boolean.getBoolean("handler.reload.debug");

    /**
     * Real url objct
     */
    URL url;

    /**
     * Linked browser view
     */
    BrowserViewImpl bView;

    /**
     * Constructor just stores the browser view container
     */
    public LocationImpl(BrowserViewImpl bViewNew) {
        bView = bViewNew;
    }

    /**
     * Reuse browser view
     */
    public void setBrowserView(BrowserViewImpl bViewNew) {
        bView = bViewNew;
    }

    /**
     * Releases the browser view and the url
     */
    public void destroyed() {
        bView = null;
        url = null;
    }

    /**
     * Set open url
     */
    public void setURL(URL urlNew) {
        url = urlNew;
    }

    /**
     * Returns the anchor with a leading #, or "" if there is none
     */
    public String getHash() {
        String ref = url.getRef();
        if (ref == null)
            return "";
        return (ref.length() > 0) ? "#" + url.getRef() : "";
    }

    /**
     * If format is #bookmark then # is added
     */
    public void setHash(String in) {
        String value = in;
        // in must not be empty. "top" becomes "#top" and replaces any fragment of the current href.
        if (value.charAt(0) != '#') {
            value = "#" + value;
        }
        String href = getHref();
        int anchIndex = href.indexOf('#');
        if (anchIndex != -1)
            href = href.substring(0, anchIndex);
        setHref(href + value);
    }

    public String getHost() {
        // getPort gives "-1" when the URL has no explicit port, so the result is "a.com" in that
        // case and "a.com:8080" otherwise.
        return getHostname() + (getPort().equals("-1") ? "" : ":" + getPort());
    }

    public void setHost(String in) {
        String value = in;
        // The href is rebuilt from the current parts, for example "http:" + "//" + "b.org" + "/p"
        // + "?q=1" + "#x".
        setHref(getProtocol() + "//" + value + getPathname() + getSearch() + getHash());
    }

    public String getHostname() {
        return url.getHost();
    }

    public void setHostname(String in) {
        String host = in;
        // Keeps the current port, if any, by appending it before delegating to setHost.
        setHost(host + (getPort().equals("-1") ? "" : ":" + getPort()));
    }

    public String getHref() {
        // Returns null until setURL has been called.
        if (url == null)
            return null;
        return url.toString();
    }

    /**
     * Resolves the address against the URL of the window running the script, if any, and loads it
     */
    public void setHref(String in) {
        WindowImpl window = getWindowFromJS();

        // The window comes from the script's Rhino context; when no window was stored there, the
        // address is passed on unchanged.
        if (window != null) {
            if (DEBUG) {
                System.out
                        .println("changing location from different window, use its URL:"
                                + window);
            }

            in = BrowserUtils.combineURLtoString(window.getURL(), in);

            if (DEBUG) {
                System.out.println("new resolved href: " + in);
            }
        } else if (DEBUG) {
            System.out.println("\n\n\n!@#!@#@!#@!#@!#@!# ");
            System.out.println("NO Window in the CONTEXT for " + this);
            Thread.dumpStack();
        }
        setHrefImpl(in);
    }

    private void setHrefImpl(String in) {
        if (DEBUG) {
            System.out.println("JS location redirect " + in + ", base = "
                    + url);
            System.out.println("Thread = " + Thread.currentThread());
        }

        // After destroyed() bView is null, so a redirect is silently ignored.
        if (bView != null) {
            // The address is combined a second time, now with this location's own url.
            String newURLString = BrowserUtils.combineURLtoString(url, in);

            if (DEBUG) {
                System.out.println("JS new location = " + newURLString);
            }

            bView.setURLString(newURLString);
        }
    }

    public String getPathname() {
        return url.getPath();
    }

    public void setPathname(String in) {
        String file = in;
        setHref(getProtocol() + "//" + getHost() + file);
    }

    public String getPort() {
        int port = url.getPort();
        // The string is "-1" when the URL has no explicit port; getHost and setHostname compare
        // against that value.
        return String.valueOf(port == -1 ? -1 : port).intern();
    }

    public void setPort(String in) {
        String port = in;
        setHref(getProtocol() + "//" + getHostname() + ":" + port + getPathname() + getSearch());
    }

    public String getProtocol() {
        return url.getProtocol() + ":";
    }

    public void setProtocol(String in) {
        String protocol = in;
        setHref(protocol + "//" + getHost() + getPathname() + getSearch());
    }

    public String getSearch() {
        int qIndex = getHref().indexOf('?');
        int anchIndex = getHref().indexOf('#');
        return (qIndex != -1)
                ? ((anchIndex != -1) ? getHref().substring(qIndex, anchIndex) : getHref()
                        .substring(qIndex))
                : "";
    }

    public void setSearch(String in) {
        String search = in;
        // Calls charAt(0), so an empty string throws StringIndexOutOfBoundsException.
        if (search.charAt(0) != '?') {
            search = "?" + search;
        }
        String href = getHref();
        int anchIndex = href.indexOf('#');
        if (anchIndex != -1)
            href = href.substring(0, anchIndex) + search + href.substring(anchIndex);
        else
            href += search;
        // not implemented !!
    }

    /**
     * Not supported, does nothing
     */
    public void assign(String url) {
    }

    /**
     * Reloads the current URL. If skipCache is true the page is reloaded unconditionally,
     * otherwise the URL is loaded again.
     */
    public void reload(boolean skipCache) {
        // With skipCache the view reloads its URL; otherwise the stored url is set on the view
        // again as a string.
        if (skipCache) {
            if (DEBUG) {
                System.out
                        .println("JS location reload (unconditional) " + url);
            }
            bView.reloadURL();
        } else {
            if (DEBUG) {
                System.out
                        .println("JS location reload (from cache) " + url);
            }
            bView.setURLString(url.toString());
        }
    }

    /**
     * Replace the current URL
     */
    public void replace(String path) {
        setHref(path);
    }

    public String toString() {
        return this.getHref();
    }

    /**
     * Leaves bView and url null, so getters fail until setURL is called and setters do nothing
     * until a browser view is set.
     */
    public LocationImpl() {
    }

    public static String className = "Location";

    public static int[] jsaMethods = { -934641255, 1094496948, -1776922004
    };

    public String getClassName() {
        return className;
    }

    /**
     * Each case calls the getter named in it; any other name is looked up by JSGenericObject.
     */
    public Object get(String name, Scriptable start) {
        switch (JSConstants.jsHash(name)) {
            case 3195150:
                return getHash();
            case 3208616:
                return getHost();
            case -299803597:
                return getHostname();
            case 3211051:
                return getHref();
            case 1235174448:
                return getPathname();
            case 3446913:
                return getPort();
            case -989163880:
                return getProtocol();
            case -906336856:
                return getSearch();
            default:
                return super.get(name, start);
        }
    }

    /**
     * Uses the same constants as get, so reading and writing a property reach the same
     * getter/setter pair. The value is cast to String, so a non-string value throws
     * ClassCastException.
     */
    public void put(String name, Scriptable start, Object value) {
        switch (JSConstants.jsHash(name)) {
            case 3195150:
                setHash((String) value);
                break;
            case 3208616:
                setHost((String) value);
                break;
            case -299803597:
                setHostname((String) value);
                break;
            case 3211051:
                setHref((String) value);
                break;
            case 1235174448:
                setPathname((String) value);
                break;
            case 3446913:
                setPort((String) value);
                break;
            case -989163880:
                setProtocol((String) value);
                break;
            case -906336856:
                setSearch((String) value);
                break;
            default:
                super.put(name, start, value);
                break;
        }
    }

    /**
     * Reports every property handled in get and put as present, without consulting the superclass.
     */
    public boolean has(String name, Scriptable start) {
        switch (JSConstants.jsHash(name)) {
            case 3195150:
            case 3208616:
            case -299803597:
            case 3211051:
            case 1235174448:
            case 3446913:
            case -989163880:
            case -906336856:
                return true;
            default:
                return super.has(name, start);
        }
    }

    /**
     * Retrieves a handle to the Window instance that is executing the script, which is the Windows instance that
     * created the context in which the script is executed.
     * 
     * @return window instance or null
     */
    private WindowImpl getWindowFromJS() {
        // Context.enter and Context.exit are paired to read the thread-local "window" value; the
        // result is null when nothing is stored under that key.
        Context ctx = Context.enter();
        Object win = ctx.getThreadLocal("window");
        Context.exit();
        return (WindowImpl) win;
    }
}
