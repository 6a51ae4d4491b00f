package com.zalnoren.mbs.impl.browser.core.parser;

import java.util.HashMap;

/**
 * Not synchronized map from int keys to objects.
 */
public class HashIntObjNS {

	private final HashMap map;

	public HashIntObjNS(int initialCapacity, float loadFactor) {
		map = new HashMap(initialCapacity, loadFactor);
	}

	/**
	 * @return the object stored under the key, or null
	 */
	public Object get(int key) {
		return map.get(new Integer(key));
	}

	/**
	 * @return the object that was stored under the key before, or null
	 */
	public Object put(int key, Object value) {
		return map.put(new Integer(key), value);
	}

	public void clear() {
		map.clear();
	}
}
