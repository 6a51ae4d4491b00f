package com.zalnoren.mbs.impl.browser.core.parser;

import java.util.HashMap;

/**
 * Not synchronized map from objects to int values.
 */
public class HashObjIntNS {

	private final HashMap map;

	public HashObjIntNS(int initialCapacity) {
		map = new HashMap(initialCapacity);
	}

	/**
	 * @return the value stored under the key, or 0 when there is none
	 */
	public int get(Object key) {
		Integer value = (Integer) map.get(key);
		return value == null ? 0 : value.intValue();
	}

	public void put(Object key, int value) {
		map.put(key, new Integer(value));
	}
}
