package com.zennotec.ipp.parameters;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;

import com.zennotec.ipp.core.UTF8Properties;

/**
 * The texts of the parameters area. -DIPP.language=de selects parameters_de.properties; without
 * the property, or when that file is absent, English is used. The files are UTF-8.
 */
public class Messages {

	private static final String BUNDLE_PREFIX = "parameters_"; //$NON-NLS-1$
	private static final String DEFAULT_LANGUAGE = "en"; //$NON-NLS-1$

	private static final Locale locale = new Locale(System.getProperty("IPP.language", DEFAULT_LANGUAGE)); //$NON-NLS-1$
	private static final UTF8Properties localizationMap = new UTF8Properties();

	static {
		InputStream in = Messages.class.getResourceAsStream(BUNDLE_PREFIX + locale.getLanguage() + ".properties"); //$NON-NLS-1$
		if (in == null) {
			// no translation - use English
			in = Messages.class.getResourceAsStream(BUNDLE_PREFIX + DEFAULT_LANGUAGE + ".properties"); //$NON-NLS-1$
		}
		if (in != null) {
			try {
				localizationMap.load(in);
			} catch (IOException e) {
				System.err.println("Cannot load the texts of the parameters area: " + e); //$NON-NLS-1$
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// nothing more to read
				}
			}
		}
	}

	private Messages() {
	}

	/**
	 * @param key the key of the text
	 * @return the text, or the key surrounded by '!' (e.g. "!title!") when it is missing.
	 */
	public static String getString(String key) {
		String value = localizationMap.getProperty(key);
		return value == null ? '!' + key + '!' : value;
	}

	/**
	 * @param key the key of a MessageFormat pattern
	 * @param args the arguments put into the pattern
	 * @return the formatted text
	 */
	public static String format(String key, Object[] args) {
		return MessageFormat.format(getString(key), args);
	}
}
