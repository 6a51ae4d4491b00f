package com.db4o.config;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * Settings of a database. Only read-only mode changes what this store does; the index,
 * optimisation and callback settings are taken and have no effect.
 */
public class Configuration {

	private boolean readOnly;

	public void optimizeNativeQueries(boolean flag) {
	}

	public void callbacks(boolean flag) {
	}

	/** In read-only mode commit and close write nothing to the file. */
	public void readOnly(boolean flag) {
		readOnly = flag;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/** @param clazz a Class or class name */
	public ObjectClass objectClass(Object clazz) {
		return new ObjectClass();
	}
}
