package com.zalnoren.mbs.impl.browser.core.settings;

import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.browser.BrowserEvent;
import com.zalnoren.mbs.browser.BrowserListener;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.browser.core.utils.IniManager;

/**
 * This class handles the startup properties for the browser.
 */

public class StartPanel implements BrowserListener {
	
	public static final int START_LAST_VISITED = 0;
	public static final int START_BLANK = 1;
	public static final int START_HOME = 2;	
	
	/**
	 * The default startingPage is empty page.
	 */
	private static int startingPage = START_BLANK;
	
	/**
	 * The Home page; loaded with mbrowser:about as default.
	 */
	private static String homeAddress = "";
	
	/**
	 * The last visited page; saved on browser exit when changed.
	 */
	private static String lastVisited = "";
	
	/**
	 * Last value written to the ini; browserChanged compares against it so an unchanged page is
	 * not saved again on exit.
	 */
	private static String savedLastVisited = "";
	
	
	/**
	 * Load startup properties from the ini settings.
	 */
	private static void loadProperties() {
		String temp = IniManager.getPropeties("Start");
        
		// Default 1 is START_BLANK; values are not range-checked here or in setStartingPage.
		startingPage = IniManager.getIntProperty("StartPage", 1, temp);
		homeAddress = IniManager.getStringProperty("HomeAddress", "mbrowser:about", temp);
		lastVisited = IniManager.getStringProperty("LastVisited", "", temp);
		savedLastVisited = lastVisited;
		
		((ConnectionContext) getContext()).setInt(BrowserContext.START_TYPE, startingPage);
		((ConnectionContext) getContext()).setString(BrowserContext.START_ADDRESS_HOME, homeAddress);
		((ConnectionContext) getContext()).setString(BrowserContext.START_ADDRESS_LAST_VISITED, lastVisited);
	}

	/**
	 * Saves startup parameters to the ini file.
	 */
	public static void saveProperties() {
	    String props = 
	        "StartPage=" + startingPage + ";" +
	        "HomeAddress=" + homeAddress + ";" +
            "LastVisited=" + lastVisited + ";";
	    IniManager.setPropeties("Start", props);
		// Marked as saved before the file write, so a later exit event sees no change.
		savedLastVisited = lastVisited;
		// Besides updating the section, this writes the whole ini file.
		IniManager.saveFile();
	}
	
	static {
	    try {
			// Errors are only printed and the fields keep their initial values; the field
			// initializers above run first, so moving this block earlier would let them reset the
			// loaded values.
			loadProperties();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}	
	
	/*--------------------------------------------------------------------------
	| Start Handling
	--------------------------------------------------------------------------*/
	 
	/**
	 * Returns the Starting page.
	 * @return - 0(START_LAST_VISITED), 1(START_BLANK), 2(START_HOME)
	 */
	public static int getStartingPage() {
		return startingPage;
	}

	/**
	 * Sets the Starting page.
	 * @param buttonIndex - 0(START_LAST_VISITED), 1(START_BLANK), 2(START_HOME)
	 */
	public static void setStartingPage(int buttonIndex) {
		startingPage = buttonIndex;
		((ConnectionContext) getContext()).setInt(BrowserContext.START_TYPE, startingPage);
	}
	
	/*--------------------------------------------------------------------------
	| Home Address Handling
	--------------------------------------------------------------------------*/

	/**
	 * Gets the starting homepage
	 * @return - the Home Address
	 */
	public static String getHomeAddress() {
		return homeAddress;
	}

	/**
	 * Sets the starting homepage
	 * @param address - the new Home Address
	 */
	public static void setHomeAddress(String address) {
		homeAddress = address;
		((ConnectionContext) getContext()).setString(BrowserContext.START_ADDRESS_HOME, homeAddress);
	}

	/*--------------------------------------------------------------------------
	| lastVisited handling
	--------------------------------------------------------------------------*/
	 
	/**
	 * Gets the last visited URL
	 * @return - the LastVisited URL
	 */
	public static String getLastVisited() {
		return lastVisited;
	}

	/**
	 * Sets the last visited URL
	 * @param url - the new LastVisited URL
	 */
	public static void setLastVisited(String url) {
		lastVisited = url;
		((ConnectionContext) getContext()).setString(BrowserContext.START_ADDRESS_LAST_VISITED, lastVisited);
	}
	
	/**
	 * Saves the LastVisited value on Browser Exit.
	 */
	public void browserChanged(BrowserEvent event) {
		switch (event.getType()) {
			// Only event type 32 is handled; it saves only when the last visited page changed and
			// the system property iniFile.NotSaveOnExit is not "true".
			case BrowserEvent.APPLICATION_CLOSING :
				if (!lastVisited.equals(savedLastVisited)) {
				    if (!Boolean.getBoolean("iniFile.NotSaveOnExit")) {
				    	System.out.println("Saving mbrowser.ini file");
				    	saveProperties();	
					}
				}
				break;
		}
	}
	
	/**
	 * Returns the default BrowserContext object.
	 * @return the BrowserContext
	 */
	public static BrowserContext getContext() {
	    return BrowserContext.getDefaultBrowserContext();
	}		
	
}
