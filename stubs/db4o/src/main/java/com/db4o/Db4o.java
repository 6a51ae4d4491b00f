package com.db4o;

import com.db4o.config.Configuration;
import com.db4o.internal.FileObjectContainer;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * Entry point: makes configurations and opens database files.
 */
public class Db4o {

	private Db4o() {
	}

	public static Configuration newConfiguration() {
		return new Configuration();
	}

	/**
	 * Opens the file, or creates it when it does not exist yet.
	 * @throws RuntimeException if the file cannot be read
	 */
	public static ObjectContainer openFile(Configuration config, String path) {
		return new FileObjectContainer(config == null ? new Configuration() : config, path);
	}
}
