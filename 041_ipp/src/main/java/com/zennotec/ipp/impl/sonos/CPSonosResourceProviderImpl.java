/*
 * Serves localization properties for the "CP-SONOS" configuration from files that Activator
 * extracted into the bundle's data area. getLocale reads one properties file per language.
 * listSupportedLocales finds the languages by scanning the file names, and getAllProperties wraps
 * getLocale's result in a list. Every lookup goes through the static bc, which Activator.start
 * must set first. The image, skin, sound and listing methods return null.
 */
package com.zennotec.ipp.impl.sonos;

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
 * Implementation of {@link CPResourceProvider}
 */
public class CPSonosResourceProviderImpl implements CPResourceProvider {

	/** Localization properties extension */
	private static final String PROP_EXTENSION = ".properties"; //$NON-NLS-1$

	/** Always present app group */
	public static final String APP_GROUP = "Sonos.container"; //$NON-NLS-1$

	/** Localization dir */
	private static final String APP_LOC_DIR = "localization/always_present/services"; //$NON-NLS-1$

	/**
	 * Activator.start assigns this, and all data-file paths are resolved against it.
	 */
	static BundleContext bc;

	@Override
	public InputStream getImage(String name, String cfgName) throws IOException {
		return null;
	}

	@Override
	public UTF8Properties getLocale(String language, String cfgName) {
		// Configuration names other than "CP-SONOS" get no properties.
		if (!"CP-SONOS".equals(cfgName)) {
			return null;
		}
		String dir = APP_LOC_DIR;
		File baseDir = bc.getDataFile(null);
		// For language "de", this is localization/always_present/services/CP-SONOS_de.properties
		// under the data area.
		File f = new File(baseDir, dir + '/' + cfgName + '_' + language
				+ PROP_EXTENSION);
		UTF8Properties result = null;
		if (f.isFile()) {
			result = new UTF8Properties();
			LocalizationUtil.loadProps(result, f);
		}

		if (result != null) {
			result.cfgName = cfgName;
			result.locale = language;
			result.dir = "singletons"; //$NON-NLS-1$
		}
		// Both a missing file and a file with no entries give null.
		return (result == null || result.size() == 0) ? null : result;
	}

	@Override
	public InputStream getSkinFile(String name, Skin skin)
			throws IOException {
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
		if (!"CP-SONOS".equals(cfgName)) {
			return null;
		}
		String dir = APP_LOC_DIR;
		File baseDir = bc.getDataFile(null);
		File f = new File(baseDir, dir);

		String[] res = null;
		// The result is null when the folder is absent, and an empty array when no file name
		// matches.
		if (f.isDirectory()) {
			String[] fs = f.list();
			List<String> ret = new LinkedList<String>();
			for (String s : fs) {
				if (s.startsWith(cfgName + '_') && s.endsWith(PROP_EXTENSION)) {
					// For "CP-SONOS_en_US.properties", the substring runs from 8+1=9 up to the
					// extension and gives "en_US".
					String n = s.substring(cfgName.length() + 1, s
							.lastIndexOf(PROP_EXTENSION));
					ret.add(n);
				}
			}
			res = new String[ret.size()];
			ret.toArray(res);
		}
		return res;
	}

	@Override
	public InputStream openStream(String resource) throws IOException {
		// The resource is taken as relative to the data area, and a missing file makes
		// FileInputStream throw.
		File resourceFile = bc.getDataFile(resource);
		return new FileInputStream(resourceFile);
	}

	@Override
	public List<UTF8Properties> getAllProperties(String locale) {
		UTF8Properties res = getLocale(locale, "CP-SONOS");
		// The result is null rather than an empty list when no properties are found; otherwise the
		// list holds exactly one element.
		List<UTF8Properties> resList = (res == null) ? null
				: new LinkedList<UTF8Properties>();
		if (resList != null) {
			if (res != null) {
				resList.add(res);
			}
		}
		return resList;
	}

	@Override
	public boolean isAlwaysPresent(UTF8Properties props) {
		return false;
	}

	@Override
	public boolean isAlwaysPresentResource(String dir, String resName,
			CPResourceManager.ResourceType type) {
		return false;
	}

}
