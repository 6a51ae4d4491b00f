/*
 * Serves resources from the data area that Activator fills, reading files through the static
 * bundle context the activator sets, so calls need that context in place. Images, localization,
 * skin and sound files sit in fixed top-level folders. findPath finds a file or folder by name
 * prefix in a folder tree, and listNames flattens a tree into slash-joined relative paths,
 * skipping names containing "CVS". Skin files are mapped onto the known skin constants and grouped
 * by id. Most lookups return null rather than an empty result when nothing is found.
 */
package com.zennotec.ipp.core.cpresource;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.LocalizationUtil;
import com.zennotec.ipp.core.resources.CPResourceProvider;
import com.zennotec.ipp.core.resources.Skin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Implementation of the resource provider service for resources
 * in the class path in the "resources" folder.
 *
 */
public class CPResourceProviderImpl implements CPResourceProvider {

	private static final String SKINS_FOLDER = "skin";
	private static final String SOUNDS_FOLDER = "sounds";
	private static final String LOCALIZATION_FOLDER = "localization";
	private static final String IMAGES_FOLDER = "images";
	private static final String PROP_EXTENSION = ".properties";
	
	/**
	 * Set by Activator.start and cleared by stop; every lookup here goes through it.
	 */
	static BundleContext bc;
	
	/**
	 * Enumeration of known skins
	 * 
	 */
	enum Skins {
		/** The blue skin */
		BLUE(1, null),
		
		/** The black skin */
		BLACK(2, null),
		
		/** The light skin, matched by the name "LIGHT" */
		BRIGHT(3, "LIGHT");
		
		int id;
		String fileName;
		
		Skins(int id, String fileName) {
			this.id = id;
			this.fileName = fileName;
		}
		
		/**
		 * Exact, case-sensitive match against the alias, or the constant's name when no alias is
		 * set; null when nothing matches.
		 */
		public static Skins forString(String fileName) {
			Skins res = null;
			for (Skins s : values()) {
				// So BRIGHT matches "LIGHT" only, never "BRIGHT".
				String alias = (s.fileName == null) ? s.name() : s.fileName;
				if (fileName.equals(alias)) {
					res = s;
					break;
				}
			}
			
			return res;
		}
	}
		
	@Override
	public List<String> listResources() {
		List<String> res = new ArrayList<String>();
		
		File base = bc.getDataFile("");
		// Each top-level entry starts the path, so results look like "images/a.png".
		for (File f : base.listFiles()) {
			if (f.getName().indexOf("CVS") == -1)
				listNames(f, res, "");
		}
		
		return res;
	}

	@Override
	public InputStream openStream(String resource) throws IOException {
		// The resource is a path relative to the data area, in the form listResources returns.
		File resourceFile = bc.getDataFile(resource);
		return new FileInputStream(resourceFile);
	}

	@Override
	public InputStream getImage(String name, String cfgName) throws IOException {
		// With a cfgName, the first file or folder under images whose name starts with it,
		// searched recursively; without one, the images folder itself.
		String path = (cfgName == null) ? IMAGES_FOLDER : 
			findPath(bc.getDataFile(IMAGES_FOLDER), cfgName, true);
		
		return (path == null) ? null : openInputStream(path + '/' + name);
	}

	@Override
	public UTF8Properties getLocale(String language, String cfgName) {
		// The search is by prefix, e.g. "main_en.properties", and the path found begins with
		// "localization/".
		String path = findPath(bc.getDataFile(LOCALIZATION_FOLDER), 
								cfgName + '_' + language + PROP_EXTENSION, true);
		File f = (path == null) ? null : bc.getDataFile(path);
		if (f == null || !f.isFile())
			return null;
		UTF8Properties result = new UTF8Properties();
		LocalizationUtil.loadProps(result, f);
		result.cfgName = cfgName;
		result.locale = language;
		// The folder below the localization folder, e.g. "singletons" for
		// "localization/singletons/CP-ENERGY_en.properties"; empty for a file at the top.
		int end = path.lastIndexOf('/');
		// Worked: "localization/app/x_en.properties" gives end 16 > 12, so substring(13, 16) is
		// "app"; "localization/x_en.properties" gives end 12, so "".
		result.dir = end > LOCALIZATION_FOLDER.length() ? path.substring(LOCALIZATION_FOLDER.length() + 1, end) : "";
		// A file with no entries is treated like a missing one.
		return (result.size() == 0) ? null : result;
	}

	@Override
	public List<UTF8Properties> getAllProperties(String locale) {
		// Starting listNames at the folder itself makes each name begin with "localization/".
		List<String> names = new ArrayList<String>();
		File base = bc.getDataFile(LOCALIZATION_FOLDER);
		if (base.isDirectory())
			listNames(base, names, "");
		List<UTF8Properties> res = new LinkedList<UTF8Properties>();
		String suffix = '_' + locale + PROP_EXTENSION;
		for (String name : names) {
			if (name.endsWith(suffix)) {
				// Example: "localization/app/main_en.properties" with suffix "_en.properties"
				// gives "main", which getLocale then searches for again by prefix.
				String cfgName = name.substring(name.lastIndexOf('/') + 1, name.length() - suffix.length());
				UTF8Properties props = getLocale(locale, cfgName);
				if (props != null)
					res.add(props);
			}
		}
		// Null, not an empty list, when no file of this locale exists.
		return res.isEmpty() ? null : res;
	}

	@Override
	public boolean isAlwaysPresent(UTF8Properties props) {
		return false;
	}

	@Override
	public boolean isAlwaysPresentResource(String dir, String resName, CPResourceManager.ResourceType type) {
		return false;
	}

	@Override
	public InputStream getSkinFile(String name, Skin skin) throws IOException {
		// Looks up by file name alone in the skin folder; null when no such file exists.
		return openInputStream(SKINS_FOLDER+"/"+name);
	}

	@Override
	public InputStream getSoundFile(String name) throws IOException {
		return openInputStream(SOUNDS_FOLDER+"/"+name);
	}

	@Override
	public String[] listImages(String cfgName) {
		File baseDir = null;
		if (cfgName != null) {
			// Same prefix search as getImage; null when no match.
			String path = findPath(bc.getDataFile(IMAGES_FOLDER), cfgName, true);
			if (path != null)
				baseDir = bc.getDataFile(path);
		} else {
			baseDir = bc.getDataFile(IMAGES_FOLDER);
		}
		String[] res = null;
		if (baseDir != null && baseDir.isDirectory()) {
			// Bare file names, not paths.
			res = baseDir.list();
		}
		
		return res;
	}
	
	@Override
	public List<Skin> listSkins() {
		List<Skin> res = null;
		
		File skinsDir = bc.getDataFile(SKINS_FOLDER);
		if (skinsDir.isDirectory()) {
			String[] files = skinsDir.list();
			if (files.length > 0) {
				res = new ArrayList<Skin>();
				for (String file : files) {
					// Files whose base name matches no known skin are dropped in addSkin; the
					// result is null if the folder is missing or empty.
					addSkin(file, res);
				}
			}
		}
		return res;
	}

	@Override
	public String[] listSoundFiles() {
		File dir = bc.getDataFile(SOUNDS_FOLDER);
		String[] res = null;
		if (dir != null && dir.isDirectory())
			res = dir.list();
		
		return res;
	}
	
	@Override
	public String[] listSupportedLocales(String cfgName) {
		// The "cfg_" prefix locates the first localization file of that config, whose folder holds
		// its other locales.
		String path = findPath(bc.getDataFile(LOCALIZATION_FOLDER), cfgName + '_', true);
		if (path != null) {
			// Cuts the path after its last '/', e.g.
			// "localization/app/main_en.properties" with "main" gives "localization/app/".
			path = path.substring(0, path.lastIndexOf('/') + 1);	// Get the parent folder path
			File dir = bc.getDataFile(path);
			String[] res = null;
			if (dir.isDirectory()) {
				String[] locales = dir.list();
				List<String> list = new LinkedList<String>();
				for (String localeFile : locales) {
					// Example: "main_de.properties" with cfgName "main" yields substring(5, 7),
					// "de".
					if (localeFile.startsWith(cfgName + '_') && localeFile.endsWith(PROP_EXTENSION))
						list.add(localeFile.substring(
								cfgName.length() + 1,	// Exclude cfgName and '_' 
								localeFile.lastIndexOf(PROP_EXTENSION)));
				}
					res = new String[list.size()];
					list.toArray(res);
			}
			return res;
		}
		return null;
	}

	private void addSkin(String fileName, List<Skin> list) {
		// Strips the last extension and upper-cases: "light.css" becomes "LIGHT", which maps to
		// BRIGHT.
		String type = (fileName.indexOf('.') >= 0 ? 
				fileName.substring(0, fileName.lastIndexOf('.')) : 
				fileName);
		type = type.toUpperCase();
		Skins sInfo = Skins.forString(type);
		if (sInfo != null) {
			// search for a matching skin
			boolean found = false;
			// Files with the same skin id are collected into one Skin entry.
			for (Skin s : list) {
				if (s.getId() == sInfo.id) {
					found = true;
					s.addSkinFile(fileName);
				}
			}
			if (!found) {
				List<String> files = new ArrayList<String>();
				files.add(fileName);
				list.add(new Skin(sInfo.id, files));
			}
		}
	}

	/**
	 * Returns null rather than throwing when the path is not a regular file.
	 */
	private InputStream openInputStream(String fileName) throws IOException {
		InputStream res = null;
		File f = bc.getDataFile(fileName);
		if (f.isFile()) {
			res = new FileInputStream(f);
		}
		
		return res;
	}
	
	/**
	 * Matches names that begin with cfgName. A hit in this folder wins over any subfolder. The first
	 * hit in listing order is used, and the result begins with the name of dir, e.g. "images/cfg".
	 */
	private String findPath(File dir, String cfgName, boolean includeParentName) {
		String res = null;
		
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File f : files) {
				// Prefix match: "main_" matches "main_en.properties".
				if (f.getName().startsWith(cfgName)) {
					res = includeParentName ? dir.getName() + '/' + f.getName() :
											  f.getName();
					break;
				}
			}
			// if no result was found yet, traverse all directories contained in this one
			if (res == null) {
				for (File f : files) {
					if (f.isDirectory()) {
						// The child's own name is always included, so each level prepends its
						// folder, giving "localization/app/main_en.properties".
						String path = findPath(f, cfgName, true);
						if (path != null) {
							res = dir.getName() + '/' + path;
							break;
						}
					}
				}
			}
		}
		return res;
	}
	
	private void listNames(File file, List<String> list, String base) {
		if (file.isFile()) {
			// Base holds the folder names above this file, each followed by '/'.
			list.add(base + file.getName());
		} else if (file.isDirectory() 
				&& file.getName().indexOf("CVS") == -1) {
			for (File f : file.listFiles()) {
				listNames(f, list, base + file.getName() + '/'); 
			}
		}
	}
}
