package com.zennotec.ipp.core.objects;

import com.zennotec.cp.sys.config.ConfigNode;

/**
 * Enum gathering information about the known CpConfig node names. 
 * Provides mappings applications <--> nodes and between different names
 */
public enum PanelConfiguration {

	/**
	 * Argument order: name, alwaysExists, metaId, filesPrefix, application, then optional ippOnly
	 * and serialize, both defaulting to false.
	 */
	EIB("EIB", true, "EIBRouter", "EIB-router", false, false, false),
	/**
	 * A null name falls back to the constant name, giving "CP-WEBPORTAL".
	 */
	WEBPORTAL(null, true, "WebInterface", "Web-interface", false),
	SYS_PREFS("SYS-PREFS", false, "UserPreferences", "User-preferences", true) {
		public void prepareNode(ConfigNode node) {
			// set default decimal places and value formats
			node.setProperty("$DP1_DEC_PLACES", (byte)1);
			node.setProperty("$DP2_DEC_PLACES", (byte)1);
			node.setProperty("$DP5_VALUE_FORMAT", (byte)2);
			node.setProperty("$DP7_VALUE_FORMAT", (byte)2);
			node.setProperty("$DP9_VALUE_FORMAT", (byte)2);
			node.setProperty("$DP11_VALUE_FORMAT", (byte)2);
			node.setProperty("$DP13_VALUE_FORMAT", (byte)2);
		};
	},
	/**
	 * No filesPrefix, so getXml and getFilePrefix carry no usable file name for this constant.
	 */
	SHELL("SHELL", false, null, null, true),
	WELCOME(null, false, null, null, true),
	SCR("SCR", false, "Screensaver", "Screensaver", true) {
		public void prepareNode(ConfigNode node) {
			// Sets decimal places to 1 for DP6, DP7, DP9 and DP11; value format to 2 for DP8 and
			// to 3 for DP10. Each key is built fresh, e.g. 6 gives "$DP6_DEC_PLACES".
			int[] numbers = {6,7,9,11};
			StringBuilder builder = new StringBuilder();
			for (int num : numbers) {
				builder.append("$DP").append(num).append("_DEC_PLACES");
				node.setProperty(builder.toString(), (byte)1);
				// Clears the builder so the next key does not carry the previous one.
				builder.delete(0, builder.length());
			}
			builder.append("$DP").append(8).append("_VALUE_FORMAT");
			node.setProperty(builder.toString(), (byte)2);
			builder.delete(0, builder.length());
			builder.append("$DP").append(10).append("_VALUE_FORMAT");
			node.setProperty(builder.toString(), (byte)3);
		};
	},
	/**
	 * ippOnly is true; the XML node name is "CP-DATE".
	 */
	TIMEDATE("DATE", false, "TimeDate", "TimeDate", true, true),
	NETWORK("SYS-NET", true, "Network", "Network", false),
	UPNP("UPNP", false, "UPnP", "UPnP", false),
	DSPL("DSPL", false, "Display", "Display", false),
	ADD_APPS("ADDAPPS", false, "AdditionalApplications", "Additional-applications", false, true),
	DEVICE_INFO("DEVICE-INFO", false, null, null, true),
	IMPORT("IMPORT", true, "Import", "Import", true),
	EXPORT("EXPORT", true, "Export", "Export", true);


	
	/** Node name in XML */
	private String name;
	/** Group id used in meta data to show this section in panel properties view */ 
	private String metaDataGroupId;
	/** Prefix for all meta data relating to this configuration section */
	private String filesPrefix;
	/** Indicates if this object has been derived from an application */
	private boolean application = false;
	/** Indicates if this config node is an IPP only node */
	private boolean ippOnly = false;
	/** Indicates if this config node should be serialized */
	private boolean serialize = false;
	/** Indicates if this config node always exists */
	private boolean alwaysExists = false;
	
	private PanelConfiguration(String name, boolean alwaysExists, String metaId, String filesPrefix, boolean application) {
		this(name, alwaysExists, metaId,  filesPrefix, application,	false);
	}
	
	private PanelConfiguration(String name, boolean alwaysExists, String metaId, String filesPrefix, boolean application, boolean ippOnly) {
		this(name, alwaysExists, metaId,  filesPrefix, application,	ippOnly,	false);
	}
	
	private PanelConfiguration(String name, boolean alwaysExists, String metaId, String filesPrefix, boolean application, boolean ippOnly, boolean serialize) {
		// Every node name gets the "CP-" prefix, e.g. "SYS-NET" becomes "CP-SYS-NET".
		this.name = "CP-"+ ((name==null)?this.toString():name);
		this.metaDataGroupId = metaId;
		this.filesPrefix = filesPrefix;
		this.application = application;
		this.ippOnly = ippOnly;
		this.serialize = serialize;
		this.alwaysExists = alwaysExists;
	}

	/**
	 * @return the name (in XML and in meta data)
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the metaDataGroupId
	 */
	public String getMetaDataGroupId() {
		return metaDataGroupId;
	}

	/**
	 * @return the XML properties filename
	 */
	public String getXml() {
		// For example, "Network" gives "Network_properties.xml".
		return this.filesPrefix + "_properties.xml";
	}

	/**
	 * @return the prefix of all meta data related to this Cp config node
	 */
	public String getFilePrefix() {
		return this.filesPrefix;
	}
	
	/**
	 * @return the application
	 */
	public boolean isApplication() {
		return application;
	}

	public boolean isIppOnly() {
		return ippOnly;
	}
	
	/**
	 * @return if a config node should be serialized
	 */
	public boolean isSerialized() {
		return serialize;
	}
	/**
	 * @return if this config node always exists
	 */
	public boolean isAlwaysExisting() {
		return alwaysExists;
	}
	
	/**
	 * Prepare this config node, e.g. set default values
	 */
	public void prepareNode(ConfigNode node) {
		// by default, do nothing
	}

	/**
	 * Helper method to get an enum value for an XML node name
	 * @param configNodeName the XML config node name, usually {@link #getName()}
	 * @return the enum value or <code>null</code>, if none was found
	 */
	public static PanelConfiguration getConfiguration(String configNodeName) {
		// Returns the first constant whose prefixed name matches; null or unknown input gives
		// null. "CP-UPDATE" is accepted as an alias for IMPORT.
		PanelConfiguration res = null;
		for (PanelConfiguration c : values()) {
			if (c.getName().equals(configNodeName)) {
				res = c;
				break;
			}
		}
		/* The above loop would not find the CP-UPDATE name.
		 * However, use of this name targets page import node.
		 */
		if (res == null && "CP-UPDATE".equals(configNodeName)) {
			res = IMPORT;
		}
		return res;
	}
	
}
