package com.zalnoren.mgui.app;

import java.util.Dictionary;

/**
 * Represents a plugin used by the <code>AppManager</code>.
 * Represents a context of the application-management framework extension.
 * An implementation of plugin can contain and operate with an
 * <code>AppManager</code> instance.
 */
public abstract class Plugin {

	/** Constant that represents the author of the plugin. */
	public static final String PLUGIN_AUTHOR = "Plugin.Author";
	/** Constant that represents a name of the plugin. */
	public static final String PLUGIN_NAME = "Plugin.Name";

	/**
	 * Uninitializes the plugin.
	 * @param appManager a reference to a manager where the plugin could be
	 *                   uninitialized.
	 */
	protected abstract void uninitialize(AppManager appManager);

	/**
	 * Initializes the plugin.
	 * @param appManager a reference to a manager where the plugin could be
	 *                   initialized.
	 */
	protected abstract void initialize(AppManager appManager);

	/*
	* Properties
	 */

	/**
	 * Returns the app manager which that current plugin works with.
	 * @return app manager.
	 */
	public abstract AppManager getAppManager();

	/**
	 * Returns the unique ID of the plugin.
	 * @return the unique ID of the plugin.
	 */
	public abstract int getPluginID();

	/**
	 * Returns a property for the specified key. The properties contains some
	 * information about the plugin.
	 * @param key the key for the requested property.
	 * @return the property for the specified key.
	 */
	public abstract Object getProperty(String key);

	/**
	 * Returns a <code>Dictionary</code> that contains properties for the plugin.
	 * The properties contains some information about the plugin.
	 * @return a <code>Dictionary</code> that contains properties for the
	 *         plugin.
	 */
	public abstract Dictionary getProperties();

}
