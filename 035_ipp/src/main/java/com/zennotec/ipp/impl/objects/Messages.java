package com.zennotec.ipp.impl.objects;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * Texts of the objects bundle, read from objects_&lt;language&gt;.properties (UTF-8) beside this
 * class. The language comes from the system property IPP.language; English is used when it has no
 * table.
 */
public class Messages {

	/** the language of the tool */
	public static final Locale LOCALE = new Locale(System.getProperty("IPP.language", "en"));

	private static final Properties localizationMap = new Properties();

	static {
		if (!load(Messages.class.getResourceAsStream("objects_" + LOCALE.getLanguage() + ".properties"))) {
			load(Messages.class.getResourceAsStream("objects_en.properties"));
		}
	}

	private static boolean load(InputStream locTable) {
		if (locTable == null) {
			return false;
		}
		try (InputStreamReader reader = new InputStreamReader(locTable, StandardCharsets.UTF_8)) {
			localizationMap.load(reader);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @param key key
	 * @return the text, or the key surrounded by '!' if it is missing
	 */
	public static String getString(String key) {
		String value = localizationMap.getProperty(key);
		return value == null ? '!' + key + '!' : value;
	}

	/**
	 * @param key key of a MessageFormat pattern
	 * @param args arguments
	 * @return the text with the arguments put in
	 */
	public static String format(String key, Object[] args) {
		return MessageFormat.format(getString(key), args);
	}
}
