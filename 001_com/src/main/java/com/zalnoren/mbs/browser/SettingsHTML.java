package com.zalnoren.mbs.browser;

import java.util.Vector;

/**
 * HTML part of a Browser OSGi application Settings. Any HTML page displayed within the application menu is
 * provided by HTMLSettingsProvider implementations registered as Service Objects with "SettingsHTML" 
 * service interface. Each OSGi application containing HTML pages for settings and registering
 * its HTMLSettingsProviders must also provide a single HTML page used as resource for Setting sub - menu.
 * This setting page usually contains the application icon and description.
 */
public interface SettingsHTML {

    /**
     * Returns the name of the associated HTML content 
     * @return name of HTML settings page
     */
    public String getName();
     
    /**
     * Sets the Properties required for HTML settings page. These properties represents the properties defined 
     * by the Service Object of the associated HTMLSettingsProvider service missed for proper HTML processing
     * @param props the properties as a Vector of Strings
     */
    public void setProperties(Vector props);
    
    /**
     * Returns the generated HTML page taking into account the properties provided earlier
     * @return the HTML settings page
     */
    public String getHTMLBody();

}
