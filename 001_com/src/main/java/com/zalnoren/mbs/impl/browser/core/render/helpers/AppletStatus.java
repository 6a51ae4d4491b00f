package com.zalnoren.mbs.impl.browser.core.render.helpers;

/**
 * Container for applet status within MBS browser.
 */
class AppletStatus {
	/**
	 * Applet was loaded.
	 */
	volatile boolean loaded;
	
	/**
	 * Applet was initialized.
	 */
	volatile boolean inited;
	
	/**
	 * Applet is now running.
	 */
	volatile boolean running;
	
	/**
	 * Applet was destroyed.
	 */
	volatile boolean destroyed;
	
	/**
	 * Applet is disposed.
	 */
	volatile boolean disposed;
	
	volatile boolean destroying;
	
	/**
	 * The flags are volatile so that a change made by one thread is seen by others without
	 * locking. All start false.
	 */
	AppletStatus()
	{
		this.loaded = false;
		this.inited = false;
		this.running = false;
		this.destroyed = false;
		this.disposed = false;
		this.destroying = false;
	}
}
