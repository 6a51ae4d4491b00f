package com.zalnoren.mbs.impl.browser.core;

/**
 * This class is an internal representation of the MimeType of DOM.
 * It stores information about one mime type.
 */
public class MimeTypeImpl {
	String description, suffixes, type;

	/**
	 * suffixes is stored as given, for example "jpeg, jpg, jpe", with spaces after the commas.
	 */
	public MimeTypeImpl(String description, PluginImpl enabledPlugin, String suffixes, String type) {
		this.description= description; 
		this.suffixes= suffixes; 
		this.type= type;
	}

	/*
     * Returns a description of the MIME type
     */
    public String getDescription() {
        return description;
    }

	/*
     * Returns an instance of Plugin that activated the MIME type
     */
    public PluginImpl getEnabledPlugin() {
        return null;
    }

    /**
     * Comma-separated list exactly as passed to the constructor.
     */
    public String getSuffixes() {
        return suffixes;
    }
    /*
     * Returns a string describing the MIME type
     */
    public String getType() {
        return type;
    }
}
