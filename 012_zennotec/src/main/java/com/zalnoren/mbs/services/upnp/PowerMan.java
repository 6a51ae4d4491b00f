package com.zalnoren.mbs.services.upnp;

/**
 * Service of the UPnP bundle that stops and restarts its network activity (used to refresh the
 * panel search).
 */
public interface PowerMan {

	/** Stops announcing and searching. */
	void doSuspend();

	/** Starts announcing and searching again. */
	void doResume();
}
