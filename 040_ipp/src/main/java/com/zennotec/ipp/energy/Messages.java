package com.zennotec.ipp.energy;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.objects.Activator;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import org.eclipse.core.runtime.IStatus;

/**
 * Language Localization support
 * 
 */
public class Messages {
	/**
	 * Only the language part of the locale picks the file, e.g. IPP.language "de" reads
	 * EnergyPlugin_de.properties; "en" is used when the property is unset.
	 */
	private static Locale locale = new Locale(System.getProperty("IPP.language", "en")); //$NON-NLS-1$ //$NON-NLS-2$
	private static UTF8Properties localizationMap = new UTF8Properties();

	static {
		try {
			InputStream table = Messages.class.getResourceAsStream("EnergyPlugin_" + locale.getLanguage() + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
			if (table == null) {
				// No bundled file for this language, use English
				table = Messages.class.getResourceAsStream("EnergyPlugin_en.properties"); //$NON-NLS-1$
			}
			load(table);
		} catch (Exception e) {
			// fall back to default locale
			load(Messages.class.getResourceAsStream("EnergyPlugin_en.properties")); //$NON-NLS-1$
		}
	}

	/**
	 * Adds the stream's entries to the shared map and closes the stream. Failures are logged, not
	 * thrown.
	 */
	public static void load(InputStream locTable) {
		try {
			if (locTable != null)
				localizationMap.load(locTable);
		} catch(Exception e) {
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.objects", "Cannot load properties for Energy", null, e)); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			try {
				locTable.close();
			} catch (Exception e) {
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.objects", "Cannot load close the stream", null, e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * Get the localized string for the given key.
	 * 
	 * @param key
	 * @return string.
	 */
	public static String getString(String key) {
		String value = localizationMap.getProperty(key);
		if (value == null)
			value = '!' + key + '!';
		return value;
	}

	/**
	 * Formats a message with the values provided and take from the resource
	 * bundle
	 * 
	 * @param key
	 * @param args
	 * 
	 * @return
	 */
	public static String format(String key, Object[] args) {
		// Placeholders such as {0} take args by position, so every translation must use the same
		// indices.
		return MessageFormat.format(getString(key), args);
	}
}
