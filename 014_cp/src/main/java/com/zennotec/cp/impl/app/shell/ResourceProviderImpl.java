package com.zennotec.cp.impl.app.shell;

import com.zalnoren.util.resprovider.ResourceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

/**
 * The ResourceProvider of the panel: the texts of a resource type are read from the file
 * &lt;type&gt;_&lt;language&gt;.properties (UTF-8), else &lt;type&gt;.properties, else
 * &lt;type&gt;_en.properties, found in any folder below the localization folder of the storage,
 * where the configuration tool's upload puts them (e.g.
 * localization/singletons/CP-GFXMSG_en.properties). A file is read again when it changes.
 */
public class ResourceProviderImpl implements ResourceProvider {

	private final File folder;
	private final String language;
	/** file to {lastModified, Properties} */
	private final Hashtable files = new Hashtable();

	/**
	 * @param folder the localization folder
	 * @param language the language of the texts, e.g. "en"
	 */
	public ResourceProviderImpl(File folder, String language) {
		this.folder = folder;
		this.language = language != null ? language : Locale.getDefault().getLanguage();
	}

	public String getString(String[] types, String key) {
		for (int i = 0; types != null && i < types.length; i++) {
			Properties texts = types[i] != null ? texts(types[i]) : null;
			String value = texts != null ? texts.getProperty(key) : null;
			if (value != null) {
				return value;
			}
		}
		return key;
	}

	private Properties texts(String type) {
		String[] names = {type + "_" + language + ".properties", type + ".properties", type + "_en.properties"};
		for (int i = 0; i < names.length; i++) {
			File file = find(folder, names[i]);
			if (file != null) {
				return read(file);
			}
		}
		return null;
	}

	private static File find(File dir, String name) {
		File file = new File(dir, name);
		if (file.isFile()) {
			return file;
		}
		File[] subs = dir.listFiles();
		for (int i = 0; subs != null && i < subs.length; i++) {
			if (subs[i].isDirectory() && (file = find(subs[i], name)) != null) {
				return file;
			}
		}
		return null;
	}

	private synchronized Properties read(File file) {
		Object[] entry = (Object[]) files.get(file);
		if (entry != null && ((Long) entry[0]).longValue() == file.lastModified()) {
			return (Properties) entry[1];
		}
		Properties texts = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				texts.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			System.err.println("Failed to read the texts " + file + ": " + e);
		}
		files.put(file, new Object[] {Long.valueOf(file.lastModified()), texts});
		return texts;
	}
}
