package com.zalnoren.mgui.app.plugins;

import com.zalnoren.mgui.app.Plugin;

/**
 * Base class for login plugins.
 */
public abstract class Login extends Plugin {
	
	/**
	 * The unique property id of the Login plugin
	 */
	public static final int PLUGIN_ID = 2000;
	
	/**
	 * Check whether or not logging is in progress.
	 * 
	 * @return true if logging is in progress.
	 */
	public abstract boolean isLogging();
	
	/**
	 * Cancels logging in progress.
	 * 
	 * @see #isLogging()
	 */
	public abstract void cancelLogging();
	
	/**
	 * Retrieves the login data bound to the plugin.
	 * 
	 * @return The bound login data. Depends on the implementation of the Login plugin.
	 */
	public abstract Object getLoginData();

	/**
	 * Retrieves the plugin's id.
	 * @return the plugin's unique id.
	 * @see com.zalnoren.mgui.app.Plugin#getPluginID()
	 */
	public int getPluginID() {
		// Every Login subclass reports the same ID, 2000, which keeps it distinct from the desktop
		// plugin's 1000.
		return PLUGIN_ID;
	}
}
