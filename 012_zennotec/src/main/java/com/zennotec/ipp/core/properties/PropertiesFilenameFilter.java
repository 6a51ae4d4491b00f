/*
 * Matches file names that start with the configuration name and end in ".properties", and accepts
 * one only if the part in between is empty or starts with an underscore.
 */
package com.zennotec.ipp.core.properties;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the properties files of one configuration: "cfgName.properties" and
 * "cfgName_lang.properties".
 */
public class PropertiesFilenameFilter implements FilenameFilter {

	private static final String EXT = ".properties"; //$NON-NLS-1$

	private final String cfgName;

	public PropertiesFilenameFilter(String cfgName) {
		this.cfgName = cfgName;
	}

	public boolean accept(File dir, String name) {
		if (!name.startsWith(cfgName) || !name.endsWith(EXT)) {
			return false;
		}
		String rest = name.substring(cfgName.length(), name.length() - EXT.length());
		// With cfgName "CP", "CP_de.properties" leaves "_de" and is accepted, but "CPX.properties"
		// leaves "X" and is rejected.
		return rest.length() == 0 || rest.charAt(0) == '_';
	}
}
