package com.zalnoren.mgui.utils;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The hash table the mGUI classes use, with a copy of its keys on demand.
 */
public class Hashtable extends java.util.Hashtable {

	public Hashtable() {
		super();
	}

	public Hashtable(int initialCapacity) {
		super(initialCapacity);
	}

	public Hashtable(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Returns the keys as a new vector, so that the table may be changed while it is read.
	 */
	public synchronized Vector getKeysAsVector() {
		Vector v = new Vector(size());
		for (Enumeration e = keys(); e.hasMoreElements();) {
			v.addElement(e.nextElement());
		}
		return v;
	}
}
