package com.zalnoren.mbs.services.upnp.api;

/**
 * Service of the UPnP bundle's control point.
 */
public interface UPnPControlPoint {

	/** Sends a search on the network at once, so devices answer again. */
	void forceSearch();
}
