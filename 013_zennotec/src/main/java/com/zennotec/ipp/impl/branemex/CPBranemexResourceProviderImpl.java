/*
 * Localization provider for two configurations, the gateway set and the Branemex set. It reads
 * both from the data area that Activator filled and shared through the static bc. getLocale loads
 * one properties file for a configuration and language, listSupportedLocales finds the languages
 * from file names, and getAllProperties gathers both sets for one locale. Every other resource
 * kind returns null or false, so this provider supplies only localization and plain files.
 */
package com.zennotec.ipp.impl.branemex;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.LocalizationUtil;
import com.zennotec.ipp.core.resources.CPResourceProvider;
import com.zennotec.ipp.core.resources.Skin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;

public class CPBranemexResourceProviderImpl implements CPResourceProvider {

	private static final String PROP_EXTENSION = ".properties";
	public static final String APP_GROUP = "Branemex.container";
	private static final String APP_LOC_DIR = "localization/always_present/services";
	private static final String CF_LOC_DIR = "localization/multiples";
	/**
	 * Set by Activator.start. Every lookup here resolves against this context's data area, so
	 * calls made before start fail.
	 */
	static BundleContext bc;

	@Override
	public InputStream getImage(String name, String cfgName) throws IOException {
		// Images, skins, sounds and resource lists are not supplied by this provider and return
		// null.
		return null;
	}

	@Override
	public UTF8Properties getLocale(String language, String cfgName) {
		
		// Any other configuration name is not handled here and gives null.
		if (!("CP-BRANEMEX-GW".equals(cfgName) || "CP-BRANEMEX".equals(cfgName))) return null;
		
		boolean branemexCf = "CP-BRANEMEX".equals(cfgName);
		// "CP-BRANEMEX" reads from the multiples directory, "CP-BRANEMEX-GW" from
		// always_present/services.
		String dir = branemexCf?CF_LOC_DIR:APP_LOC_DIR;
		// For "CP-BRANEMEX" and "de" this is localization/multiples/CP-BRANEMEX_de.properties.
		File f = new File(bc.getDataFile(null), dir + '/' + cfgName + "_" + language + PROP_EXTENSION);
		UTF8Properties result = null;
		// A missing file leaves result null, and the method returns null.
		if (f.isFile()) {
			result = new UTF8Properties();
			LocalizationUtil.loadProps(result, f);
		}
		if (result != null) {
			result.cfgName = cfgName;
			result.locale = language;
			// Records the directory relative to the localization folder, matching the directory
			// chosen above.
			result.dir = branemexCf?"multiples":"always_present/services";
		}
		// A file that exists but holds no entries is treated the same as a missing one.
		return (result == null || result.size() == 0)?null:result;
	}

	@Override
	public InputStream getSkinFile(String name, Skin skin) throws IOException {
		return null;
	}

	@Override
	public InputStream getSoundFile(String name) throws IOException {
		return null;
	}

	@Override
	public String[] listImages(String cfgName) {
		return null;
	}

	@Override
	public List<String> listResources() {
		return null;
	}

	@Override
	public List<Skin> listSkins() {
		return null;
	}

	@Override
	public String[] listSoundFiles() {
		
		return null;
	}

	@Override
	public String[] listSupportedLocales(String cfgName) {
		
		// Uses the same filter and directory choice as getLocale, so every listed locale maps to a
		// file that getLocale can open.
		if (!("CP-BRANEMEX-GW".equals(cfgName) || "CP-BRANEMEX".equals(cfgName))) return null;
		boolean branemexCf = "CP-BRANEMEX".equals(cfgName);
		String dir = branemexCf?CF_LOC_DIR:APP_LOC_DIR;
		File base = new File(bc.getDataFile(null), dir);
		String[] res = null;
		if (base.isDirectory()) {
			String[] locales = base.list();
			List<String> list = new LinkedList<String>();
			for (String localeFile : locales) {
				if (localeFile.startsWith(cfgName + "_") && localeFile.endsWith(PROP_EXTENSION)) {
					// The locale lies between the prefix and the extension:
					// "CP-BRANEMEX-GW_en.properties" gives "en".
					list.add(localeFile.substring(cfgName.length()+1, localeFile.lastIndexOf(PROP_EXTENSION)));
				}
			}
			// Gives an empty array when the directory has no matching files, and null when the
			// directory is missing.
			res = new String[list.size()];
			list.toArray(res);
		}
		
		return res;
	}

	@Override
	public InputStream openStream(String resource) throws IOException {
		// The resource path is relative to the data area; a missing file makes FileInputStream
		// throw FileNotFoundException.
		File resourceFile = bc.getDataFile(resource);
		return new FileInputStream(resourceFile);
	}

	@Override
	public List<UTF8Properties> getAllProperties(String locale) {
		
		UTF8Properties res = getLocale(locale, "CP-BRANEMEX-GW");
		UTF8Properties branemexRes = getLocale(locale, "CP-BRANEMEX");
		// Null, not an empty list, when neither set exists. The gateway set comes before the Branemex
		// set.
		List<UTF8Properties> resList = (res == null && branemexRes == null)?null:new LinkedList<UTF8Properties>();
		if (resList != null) {
			if (res != null) resList.add(res);
			if (branemexRes != null) resList.add(branemexRes);
		}
		return resList;
	}

	@Override
	public boolean isAlwaysPresent(UTF8Properties props) {
		// No properties set or resource from this provider is reported as always present.
		return false;
	}

	@Override
	public boolean isAlwaysPresentResource(String dir, String resName, CPResourceManager.ResourceType type) {
		return false;
	}

}
