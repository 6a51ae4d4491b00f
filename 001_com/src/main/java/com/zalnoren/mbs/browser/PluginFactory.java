package com.zalnoren.mbs.browser;

/**
 * PluginFactory interface is used by the Browser to access the plugin services and to create new
 * plugins. Each plugin representing Factory must be registered as a Service for it's PluginFactory
 */
public abstract class PluginFactory {

    /**
     * Create a new ContentPlugin associated with the specified browser and 
     * @param contentType the type of the content to be displayed by the plugin
     * @param browserView the browser from which this plugin has been called
     * @param names plugins parameters names
     * @param values plugins paramerers values
     * @return the Plugin representing an instance of Plugin for a specified content type
     */
	public Plugin createContentPlugin(String contentType, BrowserView browserView, String[] names, String values[]) {
		// Every method of this base class answers null. A factory overrides only the kinds it
		// supports, so callers have to treat null as "not supported".
		return null;
	}
	
	/**
	 * Creates a Plugins representing a frame with the provided Name
	 * @param name name of the frame or null for default frame
	 * @return plugin representing a frame
	 */
    public Plugin createFramePlugin (String name){
    	return null;
    }
    
	 /**
     * Creates a specified logical Plugin for a specified browserView 
	 * @param pluginClass the Class representing the plugin
     * @param browserView the browser from which this plugin has been called
	 * @return the configured plugin
     */
    public Plugin createLogicalPlugin(Class pluginClass, BrowserView browserView) {
    	return null;
    }

    /**
     * Returns a list of the supported plugins
     * @return a list of the supported plugins
     */
    public String[] getPluginNames() {
    	// A factory with no such entries reports null rather than an empty array.
    	return null;
    }

    /**
     * Returns list of the supported document content types
     * @return the document content types
     */
    public String[] getContentTypes() {
    	return null;
    }

    /**
     * Returns list of the supported frame plugins
     * @return the name of the supported frame
     */
    public String[] getFramePlugins() {
    	return null;
    }
    
 
    
    /**
     * Returns the classes of supported logical plugins
     * @return the classes of supported logical plugins
     */
    public Class[] getLogicalPlugins() {
    	return null;
    }
    
	/**
	 * The dispose method must be invoked by the BundleActivator when the PluginFactory 
	 * should be unregistered from the Browser
	 */
    public void dispose(){
        // If no Browser instance exists, dispose does nothing, so it can be called after the
        // browser is gone.
        Browser browser = Browser.getInstance();
        if (browser != null) {
            browser.unregisterPluginFactory(this);
        }
    }
}
