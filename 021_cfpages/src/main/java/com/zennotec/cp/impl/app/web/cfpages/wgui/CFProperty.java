/*
 * Maps one configurable page of a CF app to its configuration path and resource keys, then moves
 * the page's USER_LEVEL between configuration and GUI inputs and resolves its headline label. The
 * constructor derives configTree, the title key and the name from the page type, appId and index,
 * and every later read or write goes through that configTree. updateUserLevelValue and
 * setUserLevel copy the level out of and back into the configuration. setUserLevelHeadline picks
 * the label text from a configured TITLE, then a locale key, then a default locale key, then a
 * literal fallback.
 */
package com.zennotec.cp.impl.app.web.cfpages.wgui;

import com.zennotec.cp.impl.app.web.cfpages.Activator;
import com.zennotec.cp.impl.app.web.cfpages.Logger;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.validator.ValidationException;

public class CFProperty
{
	public static final byte STANDART_TYPE = 1;
	public static final byte CP_WELCOME_PLAN_TYPE = 2;
	public static final byte CP_CS_SWAP_TYPE = 3;
	public static final byte CP_CS_ROOM_TYPE = 4;
	public static final byte CP_CS_PLAN_TYPE = 5;

	/**
	 * Indexed by the type constants, so index 0 "NO" covers the unset type value 0.
	 */
	public static final String[] TYPE_LABLES = new String[] { "NO", "STANDART", "WELCOME-PLAN", "CS-SWAP", "CS-ROOM", "CS-PLAN" };

	private DefaultCPConfigurable configuration;
	private byte type = 0;
	public String appType;
	private int appId;
	private int index;

	// properties of splitted page
	private String[] configTree;
	private String title;
	private String name;

	/**
	 * Constructor of Property in CFPages<br>
	 * This can be a app-type for the CF<br>
	 * 
	 */
	public CFProperty(DefaultCPConfigurable configuration, byte type, String appType, int appId, int index)
	{
		this.configuration = configuration;
		this.type = type;
		this.appType = appType;
		this.appId = appId;
		this.index = index;

		// A type outside 1..5 leaves configTree, title and name null. Example: CP_CS_ROOM_TYPE
		// with appId 7 and index 2 gives configTree {appType, "ROOM", "ROOM2"}, title
		// "7.ROOM.ROOM2.TITLE" and name "ROOM.ROOM2".
		switch (type) {
			case STANDART_TYPE:
				this.configTree = new String[] { appType };

				// An appId of -1 yields the bare key "TITLE"; any other id is prefixed, e.g. 3
				// gives "3.TITLE".
				if (appId == -1) {
					this.title = "TITLE";
				}
				else {
					this.title = "" + appId + ".TITLE";
				}

				this.name = "PAGE";
				break;
			case CP_WELCOME_PLAN_TYPE:
				this.configTree = new String[] { appType, "PLAN", "FLOOR" + index };
				// Unlike CP_CS_PLAN_TYPE, this title key carries no appId prefix.
				this.title = "PLAN.FLOOR" + index + ".TITLE";
				this.name = "PLAN.FLOOR" + index;
				break;
			case CP_CS_SWAP_TYPE:
				this.configTree = new String[] { appType, "SWAP", "PAGE" + index };
				this.title = "" + appId + ".SWAP.PAGE" + index + ".TITLE";
				this.name = "SWAP.PAGE" + index;
				break;
			case CP_CS_ROOM_TYPE:
				this.configTree = new String[] { appType, "ROOM", "ROOM" + index };
				this.title = "" + appId + ".ROOM.ROOM" + index + ".TITLE";
				this.name = "ROOM.ROOM" + index;
				break;
			case CP_CS_PLAN_TYPE:
				this.configTree = new String[] { appType, "PLAN", "FLOOR" + index };
				this.title = "" + appId + ".PLAN.FLOOR" + index + ".TITLE";
				this.name = "PLAN.FLOOR" + index;
				break;
		}

		if (Logger.isDebugOn()) debug("Create");
	}

	/**
	 * Returns the property name.
	 * 
	 * @return String
	 */
	public String getName()
	{
		return name;
	}

	// ////////////////////
	// Get and Set Methods
	// ////////////////////
	/**
	 * Update a WInput component with the value coming from the property.
	 */
	public void updateUserLevelValue(WInput wComp)
	{
		if (Logger.isDebugOn()) debug("Update user level value to: " + ((WComponent) wComp).getComponentId());

		try {
			// Shows the stored level, or 0 when none is readable; a ValidationException from the
			// input is ignored.
			wComp.setValue("" + getConfigUserLevel());
		}
		catch (ValidationException ve) {}
	}

	/**
	 * Save the WInput value.
	 */
	public void setUserLevel(String newUserLevel)
	{
		if (Logger.isDebugOn()) debug("Set user level value to: " + newUserLevel);

		try {
			// new Byte parses the string as a decimal byte, so text such as "abc" or "300" throws
			// NumberFormatException before setProperty runs, and the failure is only logged.
			configuration.setProperty(configTree, "USER_LEVEL", new Byte(newUserLevel));
		}
		catch (Exception e) {
			Logger.error("Failed to set USER_LEVEL", e);
		}
	}

	/**
	 * Sets WLabel value
	 */
	public void setUserLevelHeadline(WLabel wComp)
	{
		if (Logger.isDebugOn()) debug("Set user level headlne to: " + ((WComponent) wComp).getComponentId());

		String value = getConfigTitle();
		String resourceType = appType;
		String resourceKey = title;
		String defaultResourceKey = "Default";
		String defaultText = "<Title>";

		// A TITLE stored in configuration wins over all resource lookups and is set with no
		// resource type.
		if (value != null) {
			if (Logger.isDebugOn()) debug("Title found as config node value.");
			setComponentLocaleValue(wComp, null, value);
			return;
		}

		value = getLocaleProperty(resourceType, resourceKey);
		if (value != null) {
			if (Logger.isDebugOn()) debug("Title found as locale property.");
			// The "$"-prefixed key, not the looked-up text, is set on the label together with
			// appType as resource type.
			setComponentLocaleValue(wComp, resourceType, "$" + resourceKey);
			return;
		}

		value = getLocaleProperty(resourceType, defaultResourceKey);
		if (value != null) {
			if (Logger.isDebugOn()) debug("Title found as default locale property.");
			setComponentLocaleValue(wComp, resourceType, "$" + defaultResourceKey);
			return;
		}

		if (Logger.isDebugOn()) debug("Title NOT found. Use default text.");
		// Last resort when neither the page key nor "Default" resolves under appType.
		setComponentLocaleValue(wComp, resourceType, defaultText);
		((WResource) wComp).setResourceType(resourceType);
	}

	// ////////////
	// Get Methods
	// ////////////
	/**
	 * Get the UserLevel property of a CFProperty.
	 * 
	 * @return byte
	 */
	private byte getConfigUserLevel()
	{
		// Stays 0 when the node is missing or its value is not a Byte, since the
		// ClassCastException is caught.
		byte userLevel = 0;
		try {
			Object obj = configuration.getProperty(configTree, "USER_LEVEL");

			if (obj != null) {
				userLevel = ((Byte) obj).byteValue();
			}
		}
		catch (Exception e) {
			if (Logger.isDebugOn()) Logger.error("FAILED to get USER_LEVEL. Use default. " + e.getMessage());
		}
		return userLevel;
	}

	/**
	 * Get the Title property of a CFProperty.
	 * 
	 * @return String
	 */
	private String getConfigTitle()
	{
		String title = null;
		try {
			Object obj = configuration.getProperty(configTree, "TITLE");
			// A non-String value throws ClassCastException, which is caught, so null is returned
			// and the caller falls through to the locale lookups.
			if (obj != null) title = (String) obj;
		}
		catch (Exception e) {
			if (Logger.isDebugOn()) Logger.error("FAILED to get TITLE. " + e.getMessage());
		}
		return title;
	}

	// //////////////
	// Set Methods
	// //////////////
	/**
	 * Set the static text into the resourceType and create the text for the component.
	 * 
	 * @param wComp
	 * @param resourceType
	 * @param value
	 */
	private void setComponentLocaleValue(WLabel wComp, String resourceType, String value)
	{
		((WResource) wComp).setResourceType(resourceType);
		wComp.setText(value);
	}

	// ///////
	// Utils
	// ///////
	/**
	 * Returns the locale property value.
	 */
	private String getLocaleProperty(String resourceType, String propertyKey)
	{
		String value = null;
		try {
			value = Activator.resProviderService.getString(new String[] { resourceType }, propertyKey);
			// A provider answer equal to the key itself counts as not found, so callers try the
			// next fallback.
			if (propertyKey.equals(value)) value = null;
		}
		catch (Exception e) {
			if (Logger.isDebugOn()) System.out.println("Failed to get locale property. " + e.getMessage());
		}
		return value;
	}

	// ////////
	// Debug
	// ////////
	private void debug(String msg)
	{
		// Prefixes each message with appType, appId and index so output from several pages can be
		// told apart.
		System.out.println("[CFPageProperty] [" + this.appType + "," + this.appId + "] [" + index + "] " + msg);
	}
}
