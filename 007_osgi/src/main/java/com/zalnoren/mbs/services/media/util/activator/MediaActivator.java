package com.zalnoren.mbs.services.media.util.activator;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of a media bundle, run by the bundle's own activator. It keeps the bundle's context
 * while the bundle is started.
 */
public class MediaActivator implements BundleActivator {

	protected BundleContext bc;

	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
	}

	public void stop(BundleContext bc) throws Exception {
		this.bc = null;
	}
}
