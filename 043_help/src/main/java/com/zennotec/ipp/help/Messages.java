package com.zennotec.ipp.help;

import com.zennotec.ipp.core.UTF8Properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The texts of the help pane. -DIPP.language=de selects HelpPlugin_de.properties; without the
 * property, or when that file is absent, English is used.
 */
public class Messages {

	private static final Locale locale = new Locale(System.getProperty("IPP.language", "en")); //$NON-NLS-1$ //$NON-NLS-2$
	private static final UTF8Properties localizationMap = new UTF8Properties();

	static {
		InputStream in = Messages.class.getResourceAsStream("HelpPlugin_" + locale.getLanguage() + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
		if (in == null) {
			in = Messages.class.getResourceAsStream("HelpPlugin_en.properties"); //$NON-NLS-1$
		}
		if (in != null) {
			try {
				localizationMap.load(in);
			} catch (IOException e) {
				System.err.println("Cannot load the help messages: " + e); //$NON-NLS-1$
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
	 * @return the text, or the key surrounded by '!' when it is missing.
	 */
	public static String getString(String key) {
		String value = localizationMap.getProperty(key);
		return value == null ? '!' + key + '!' : value;
	}
}
