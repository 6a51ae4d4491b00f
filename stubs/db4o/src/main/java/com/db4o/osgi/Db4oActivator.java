package com.db4o.osgi;

import com.db4o.Db4o;
import com.db4o.ObjectContainer;
import com.db4o.config.Configuration;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Stand-in for the db4o object database (not served by any registry): own code written from the
 * calls this program makes. It keeps the stored objects in its own file format and cannot read
 * files written by db4o itself.
 *
 * Registers the {@link Db4oService} when the bundle starts.
 */
public class Db4oActivator implements BundleActivator {

	public void start(BundleContext context) {
		context.registerService(Db4oService.class.getName(), new Db4oService() {
			public Configuration newConfiguration() {
				return Db4o.newConfiguration();
			}

			public ObjectContainer openFile(Configuration config, String path) {
				return Db4o.openFile(config, path);
			}
		}, null);
	}

	public void stop(BundleContext context) {
	}
}
