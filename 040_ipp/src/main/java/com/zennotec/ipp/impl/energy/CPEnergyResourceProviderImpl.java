/*
 * Serves CP-ENERGY localization properties from files under the bundle's data area, which
 * Activator.start fills by copying bundle entries from "resources". Only getLocale,
 * listSupportedLocales, openStream and getAllProperties read files; every other method returns
 * null or false. getAllProperties wraps getLocale, and all file access goes through the static bc
 * that Activator.start assigns.
 */
package com.zennotec.ipp.impl.energy;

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

/**
 * A resource provider for the CP-ENERGY singleton.
 */
public class CPEnergyResourceProviderImpl implements CPResourceProvider {
	private static final String	PROP_EXTENSION = ".properties"; //$NON-NLS-1$
	/**
	 * Resolved under the data area root; Activator.start strips the leading "resources/" when
	 * copying, so bundle entries under resources/localization/singletons land here.
	 */
	private static final String LOC_DIR = "localization/singletons"; // Relative to the bundle's data file system

	/**
	 * Assigned in Activator.start; calling a file-reading method before start has run throws
	 * NullPointerException.
	 */
	static BundleContext bc;

	@Override
	public InputStream getImage(String name, String cfgName) throws IOException {
		return null;
	}

	@Override
	public UTF8Properties getLocale(String language, String cfgName) {
		if (!Energy.CONFIG_NAME.equals(cfgName))
			return null;
		
		// Example: language "de" resolves to localization/singletons/CP-ENERGY_de.properties.
		File f = new File(bc.getDataFile(null), LOC_DIR + '/' + cfgName + '_' + language + PROP_EXTENSION);
		UTF8Properties result = null;
		if (f.isFile() == true) {
			result = new UTF8Properties();
			LocalizationUtil.loadProps(result, f);
		}
		
		if (result != null) {
			result.cfgName = Energy.CONFIG_NAME;
			result.locale = language;
			result.dir = "singletons"; //$NON-NLS-1$
		}
		
		// A file that exists but yields no entries is treated the same as a missing one.
		return (result == null || result.size() == 0) ? null : result;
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
		if (!Energy.CONFIG_NAME.equals(cfgName))
			return null;
		
		File base = new File(bc.getDataFile(null), LOC_DIR);
		String[] res = null;
		// Returns null when the directory is missing, and an empty array when no file matches.
		if (base.isDirectory()) {
			String[] locales = base.list();
			List<String> list = new LinkedList<String>();
			for (String localeFile : locales) {
				// Example: "CP-ENERGY_de.properties" keeps characters from index 10 (9 name chars
				// plus '_') up to index 12, giving "de".
				if (localeFile.startsWith(cfgName) && localeFile.endsWith(PROP_EXTENSION))
					list.add(localeFile.substring(cfgName.length() + 1, localeFile.lastIndexOf(PROP_EXTENSION)));
			}
			res = new String [list.size()];
			list.toArray(res);
		}
		return res;
	}

	@Override
	public InputStream openStream(String resource) throws IOException {
		// FileInputStream throws FileNotFoundException when the resource was never extracted.
		File resourceFile = bc.getDataFile(resource);
		return new FileInputStream(resourceFile);
	}

	@Override
	public List<UTF8Properties> getAllProperties(String locale) {
		UTF8Properties res = getLocale(locale, Energy.CONFIG_NAME);
		// Returns null rather than an empty list when no locale file is found.
		List<UTF8Properties> resList = res == null ? null : new LinkedList<UTF8Properties>();
		if (resList != null)
			resList.add(res);
		return resList;
	}

	@Override
	public boolean isAlwaysPresent(UTF8Properties props) {
		return false;
	}

	@Override
	public boolean isAlwaysPresentResource(String dir, String resName, CPResourceManager.ResourceType type) {
		return false;
	}

}
