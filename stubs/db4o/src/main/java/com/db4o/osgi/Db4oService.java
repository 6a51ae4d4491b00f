package com.db4o.osgi;

import com.db4o.ObjectContainer;
import com.db4o.config.Configuration;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * The database as an OSGi service.
 */
public interface Db4oService {

	Configuration newConfiguration();

	ObjectContainer openFile(Configuration config, String path);
}
