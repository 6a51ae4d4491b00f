package com.zalnoren.mbs.browser;

import com.zalnoren.mgui.PComponent;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Plugin is the basic interface which may define:
 * <li>logical plugins shall add functionality to the Browser application itself and hence 
 * they do not have GUI.
 * <li>visual plugins shall add new GUI elements to the Browser application (either global Browser
 * GUI elements or plugins for content types
 *
 */
public abstract class Plugin {
	/**
	 * Property key which indicates the name of the plugin
	 */
    public final static String PLUGIN_NAME = "Plugin.Name";
    /**
	 * Property key which indicates the author of the plugin
	 */
    public final static String PLUGIN_AUTHOR = "Plugin.Author";
    /**
	 * Property key which indicates the list of content types supported by the plugin
	 */
    public final static String PLUGIN_CONTENT = "Plugin.Content";
    /**
	 * Property key which indicates the location of the plugin and it's possible values. 
	 */
    public final static String PLUGIN_LOCATION = "Plugin.Location";
    /**
	 * Value for the property key PLUGIN_LOCATION
	 */
    public final static String LOCATION_TOP = "Location.Top";
    /**
	 * Value for the property key PLUGIN_LOCATION
	 */
    public final static String LOCATION_BOTTOM = "Location.Bottom";
    /**
	 * Value for the property key PLUGIN_LOCATION
	 */
    public final static String LOCATION_LEFT = "Location.Left";
    /**
	 * Value for the property key PLUGIN_LOCATION
	 */
    public final static String LOCATION_RIGHT = "Location.Right";
    
	/**
	 * plugin state - at creation
	 */
    public final static int PLUGIN_CREATED  = 1;
    /**
	 * plugin state - at inactive
	 */
    public final static int PLUGIN_INACTIVE = 2;
    /**
	 * plugin state - active
	 */
    public final static int PLUGIN_ACTIVE   = 3;
    /**
	 * plugin state - at disposed
	 */
    public final static int PLUGIN_DISPOSED = 4;

    /**
     * Every plugin starts as PLUGIN_CREATED. This class sets no later state; subclasses change it
     * through the protected field.
     */
    protected Plugin() {
        pluginState = PLUGIN_CREATED;
    }
    
    /**
	 * Initialize the Plugin with the parent BrowserView
	 * @param browserView
	 */
    public abstract void init(BrowserView browserView);
    /**
	 * Activates the plugin
	 */
    public abstract void activate();

     /**
	 * Deactivates the plugin
	 */
    public abstract void deactivate();

    /**
     * Disposes the Plugin - invoked after the plugin has been disabled
     */
    public abstract void dispose();
    
    /**
     * Returns the plugin state
     * @return the plugin state
     */
    public int getPluginState() {
        // As far as this class sets it, the value is one of the PLUGIN_* constants, 1 to 4.
        return pluginState;
    }

    /**
     * Returns the plugin Property, pointed by key
     * @param key
     * @return the property
     */
    public Object getProperty(String key) {
    	// properties stays null until a subclass fills it, so a plugin without properties answers
    	// null instead of failing. A null key still throws, because Hashtable rejects null keys.
    	if (properties != null) {
    		return properties.get(key);
    	}
    	return null;
    }
    
    /**
     * Gets all properties
     * @return the dictionary containing the properties
     */
    public Dictionary getProperties() {
    	// This may be null, and it is the plugin's own table rather than a copy.
    	return properties;
    }

    // If true, events will be sent to this Plugin. Default value is true.
    protected boolean dispatchingEvents = true;

    /**
     * Static, so one flag is shared by every plugin instance.
     */
    protected static boolean DEBUG = false;

    public abstract void setURLString(String url);
   
    public abstract PComponent getComponent();
    
    /**
     * Returns scaling coefficient for embedded images in percents, 
     * by default it should returns 100
     * @return the scaling
     */
    public abstract int getScale();
    /**
     * Sets the logical and physical size of the plugin according to the passed <code>scaling</code> in (%)
     * @param scaling The new scaling
     */
    public abstract void setScale(int scaling);
    
    /**
     * Returns true if this plugin is global.
     * True if this plugin should be embedded into the application GUI, otherwise will replace the WorkPanel.
     * Only one plugin per instance can be global.
     * All plugins that for which isVisible returns false will be global.
     * @return if the plugin is global
     */
    public abstract boolean isGlobalPlugin();
    
    /**
     * Returns true if the plugin has any visibility in the Browser GUI, 
     * otherwise will be only embedded in Browser content 
     * Plugin that for which isVisible returns false will be global.
     * @return if the plugin is visible
     */
    public abstract boolean isVisualPlugin();
   
  /**
   * Only the constructor here assigns this; it stays protected so subclasses can move it through
   * the lifecycle.
   */
  protected int pluginState;
    /**
     * This is null by default; getProperty and getProperties both tolerate that.
     */
    protected Hashtable properties;
}
