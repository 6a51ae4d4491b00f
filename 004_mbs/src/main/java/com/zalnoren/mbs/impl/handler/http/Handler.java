/*
 * URL stream handler for HTTP that opens a caching connection or a plain one, depending on the
 * context registered for that URL. Contexts and observers live in two tables keyed by URL string.
 * Opening a connection looks up the context, notifies the observer registered for that URL, and
 * then removes both entries, so each registration serves one openConnection. URLs with no
 * registered context get the default context. Each constructor makes itself the shared instance
 * that getInstance returns.
 */
package com.zalnoren.mbs.impl.handler.http;

import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.handler.URLContextObservable;
import com.zalnoren.mbs.impl.handler.base.ConnectionObservable;
import com.zalnoren.mbs.impl.handler.base.ConnectionObserver;
import com.zalnoren.mbs.impl.handler.base.DefaultConnectionContext;
import com.zalnoren.mbs.impl.handler.base.cache.CacheHttpURLConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Hashtable;

public class Handler extends URLStreamHandler implements ConnectionObservable,
		URLContextObservable {

	// Are we talking through a proxy?
	protected String proxy;
	/**
	 * Is -1 when http.proxyPort is absent, and stays 0 when the property is empty or not a number.
	 */
	protected int proxyPort;

	private Hashtable connectionObservers = new Hashtable(20);
	private Hashtable connectionContexts = new Hashtable(20);

	protected ConnectionContext getContext(URL url) {
		String urlString = url.toString();
		Object urlContext = connectionContexts.get(urlString);
		if (urlContext != null) {
			return (ConnectionContext) urlContext;
		} else {
			// The handler.context.dump property prints the URL and a stack trace for URLs opened
			// without a registered context.
			if (Boolean.getBoolean("handler.context.dump")) {
				System.out.println("no Connection Context for URL: " + url);
				Thread.dumpStack();
			}
			return DefaultConnectionContext.getDefaultConnectionContext();
		}
	}

	public Handler() {
		instance = this;
		proxy = System.getProperty("http.proxyHost", null);

		String tmp = System.getProperty("http.proxyPort", "-1");
		try {
			if (tmp.length() > 0) {
				proxyPort = new Integer(tmp).intValue();
			}
		} catch (Exception e) {
			System.out.println("proxy port is invalid: '" + tmp + "'");
		}

	}

	public Handler(String proxy, int port) {
		instance = this;
		this.proxy = proxy;
		this.proxyPort = port;
	}

	private static Handler instance;

	public static Handler getInstance() {
		if (instance == null) {
			instance = new Handler();
		}
		return instance;
	}

	public URLConnection openConnection(URL u) throws IOException {
		HttpURLConnection urlCon;
		ConnectionContext urlContext = getContext(u);
		// 1002: caching enabled for this context
		if (urlContext.getBoolean(ConnectionContext.CACHE_ENABLED)) {
			urlCon = new CacheHttpURLConnection(u, this);
		} else {
			urlCon = new MBrowserHttpURLConnection(u, this);
		}
		urlCon.setContext(urlContext);
		notifyObservers(urlCon);
		return urlCon;
	}

	public void notifyObservers(Object param) {
		// Keys are the connection's URL string, matching the toString keys that register uses.
		String url = ((URLConnection) param).getURL().toString();
		ConnectionObserver co = (ConnectionObserver) connectionObservers
				.get(url);

		if (co != null) {
			co.update(param);
		}
		// Both removals happen even when no observer was registered for the URL.
		unregister(null, url);
		unregisterURL(url);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods of ConnectionObservable and URLContextObservable methods
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void register(ConnectionObserver con, Object obj) {
		String objString;
		if (obj instanceof String) {
			objString = (String) obj;
		} else {
			objString = obj.toString();
		}
		// A later registration for the same URL replaces the earlier observer.
		connectionObservers.put(objString, con);
	}

	public void unregister(ConnectionObserver con, Object obj) {
		connectionObservers.remove(obj);
	}

	/**
	 * Removes every URL mapped to this observer, not just the first one found.
	 */
	public void unregisterObserver(ConnectionObserver con) {
		Enumeration keys = connectionObservers.keys();
		Object key;
		Object value;

		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			value = connectionObservers.get(key);
			if (con == value) {
				connectionObservers.remove(key);
			}
		}
	}

	public void register(ConnectionContext context, Object url) {
		String urlString = null;

		if (url instanceof String) {
			urlString = (String) url;
		} else {
			urlString = url.toString();
		}
		connectionContexts.put(urlString, context);
	}

	public void unregisterURL(Object url) {
		String urlString = url.toString();
		connectionContexts.remove(urlString);
	}

	/**
	 * Like unregisterObserver, this drops every URL whose context is this one.
	 */
	public void unregisterContext(ConnectionContext context) {
		Enumeration keys = connectionContexts.keys();
		Object key;
		Object value;
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			value = connectionContexts.get(key);
			if (context == value) {
				connectionContexts.remove(key);
			}
		}
	}

	/**
	 * Overridden to widen URLStreamHandler's protected setURL and parseURL to public; both only
	 * delegate.
	 */
	public void setURL(URL u, String protocol, String host, int port,
			String file, String ref) {
		super.setURL(u, protocol, host, port, file, ref);
	}

	public void parseURL(URL u, String spec, int start, int limit) {
		super.parseURL(u, spec, start, limit);
	}

}
