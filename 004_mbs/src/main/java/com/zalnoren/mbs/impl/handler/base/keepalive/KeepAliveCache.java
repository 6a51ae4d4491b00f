package com.zalnoren.mbs.impl.handler.base.keepalive;

import com.zalnoren.mbs.impl.handler.base.HttpClient;
import com.zalnoren.mgui.EventQueue;
import com.zalnoren.mgui.Timer;

import java.net.URL;
import java.util.Hashtable;

/**
 * Singleton map from KeepAliveKey to ClientVector. Every vector's timer runs on the shared
 * eventDispatcher queue.
 */
public class KeepAliveCache extends Hashtable {

	private static KeepAliveCache anInstance;

	static EventQueue eventDispatcher = new EventQueue("-Keep Alive Timers");

	public static boolean DEBUG = Boolean
			.getBoolean("handler.http.keepalive.cache.debug");
	

	static final int LIFETIME = 15000; // in ms
	static final int PROXY_LIFETIME = 15000; // in ms
	

	static int getMaxConnections() {
		int result = Integer.getInteger("http.maxConnections", 2);
		// Unset, zero or negative values fall back to 2.
		return result > 0 ? result : 2;
	}

	/**
	 * Cache the HttpClient for this URL. A timer controls how long the
	 * client remains in the cache before timing out.
	 */
	public synchronized void put(URL url, HttpClient http) {

		KeepAliveKey key = new KeepAliveKey(url);
		ClientVector v = (ClientVector) super.get(key);

		if (v == null) {
			// The first client for a key creates the vector and starts its timer. The timer fires
			// every 15000 ms for both proxy and direct clients.
			v = new ClientVector(this, key, http.usingProxy ? PROXY_LIFETIME
					: LIFETIME);
			v.put(http);
			super.put(key, v);
			final ClientVector finalV = v;
			Timer t = null;
			t = new Timer(finalV.getSleepTime(), finalV, eventDispatcher);
			finalV.timer = t;
			t.start();
		} else {
			v.put(http);
		}
	}

	synchronized void removeVector(KeepAliveKey k) {
		super.remove(k);
	}

	/**
	 * check and return a persisitent client.
	 */
	public Object get(URL url) {
		// Not synchronized on the cache; ClientVector.get locks only its own stack.
		KeepAliveKey key = new KeepAliveKey(url);
		ClientVector v = (ClientVector) super.get(key);
		if (v == null) { // nothing in cache yet
			return null;
		}
		return v.get();
	}

	/**
	 * return a singleton.
	 */
	public static synchronized KeepAliveCache getInstance() {
		if (anInstance == null) {
			anInstance = new KeepAliveCache();
		}
		return anInstance;
	}

}
