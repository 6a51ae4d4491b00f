/*
 * Loads one localization table for the Philips plugin when the class initializes, and serves
 * strings from it. The language comes from the system property IPP.language, defaulting to "en".
 * The English table is used instead when no resource exists for that language or when loading
 * throws. getString looks a key up in the table, and format passes the result to MessageFormat.
 */
package com.zennotec.ipp.philips;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.objects.Activator;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import org.eclipse.core.runtime.IStatus;

public class Messages {
	private static Locale locale;

	static {
		// The locale is built before the table is loaded because the resource name below depends
		// on its language code.
		locale = new Locale(System.getProperty("IPP.language", "en"));
	}

	/**
	 * This initializer must stay above the loading block: static initializers run in textual
	 * order, so moving it below would make load() hit a null map.
	 */
	private static UTF8Properties localizationMap = new UTF8Properties();
	static {
		try {
			// For IPP.language=de this looks up "PhilipsPlugin_de.properties" relative to this
			// class's package.
			InputStream table = Messages.class.getResourceAsStream("PhilipsPlugin_" + locale.getLanguage() + ".properties");
			if (table == null) {
				// No bundled file for this language, use English
				table = Messages.class.getResourceAsStream("PhilipsPlugin_en.properties");
			}
			load(table);
		} catch (Exception e) {
			// The English table is also loaded when loading the localized table throws.
			load(Messages.class.getResourceAsStream("PhilipsPlugin_en.properties"));
		}
	}

	/**
	 * Load failures are logged, not thrown, and the finally block tries to close the stream
	 * whether or not loading succeeded.
	 */
	public static void load(InputStream locTable) {
		try {
			try {
				if (locTable != null)
					localizationMap.load(locTable);
			} catch (Exception e) {
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.objects",
						"Cannot load properties for Philips plugin", null, e));
			}
		} finally {
			try {
				locTable.close();
			} catch (Exception e) {
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.objects",
						"Cannot load close the stream", null, e));
			}
		}
	}

	public static String getString(String key) {
		String value = localizationMap.getProperty(key);

		// A missing key is returned wrapped in exclamation marks, so key "foo" yields "!foo!"
		// rather than null.
		if (value == null)
			value = '!' + key + '!';

		return value;
	}

	public static String format(String key, Object args[]) {
		return MessageFormat.format(getString(key), args);
	}
}
