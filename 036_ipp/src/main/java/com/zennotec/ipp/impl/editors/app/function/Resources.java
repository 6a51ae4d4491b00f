package com.zennotec.ipp.impl.editors.app.function;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.objects.Activator;

import java.io.InputStream;
import java.util.Locale;

import org.eclipse.core.runtime.IStatus;

/**
 * Language comes from the IPP.language system property, defaulting to "en".
 */
public class Resources {
	// default locale
	private static Locale locale = new Locale(System.getProperty(
			"IPP.language", "en")); //$NON-NLS-1$ //$NON-NLS-2$

	private static UTF8Properties localizationMap = new UTF8Properties();

	static {
		// Falls back to the English file when the localized one is missing or loading it throws.
		try {
			InputStream localized = Resources.class.getResourceAsStream("LogicEditor_"
					+ locale.getLanguage() + ".properties");
			load(localized != null ? localized : Resources.class
					.getResourceAsStream("LogicEditor_en.properties"));
		} catch (Exception e) {
			load(Resources.class.getResourceAsStream("LogicEditor_en.properties"));
		}
	}

	/**
	 * Load the localized messages from the given stream and close it
	 * 
	 * @param locTable
	 */
	public static void load(InputStream locTable) {
		try {
			if (locTable != null) {
				localizationMap.load(locTable);
			}
		} catch (Exception e) {
			Activator.getDefault().getLog().log(
					new Status(IStatus.ERROR, "com.zennotec.ipp.objects",
							"Cannot load properties for Logic editor", null, e));
		} finally {
			try {
				locTable.close();
			} catch (Exception e1) {
				Activator.getDefault().getLog().log(
						new Status(IStatus.ERROR, "com.zennotec.ipp.objects",
								"Cannot load close the stream", null, e1));
			}
		}
	}

	/**
	 * Return the message associated with <code>key</code>
	 * 
	 * @param key
	 * @return message associated with <code>key</code>
	 */
	public static String getString(String key) {
		String value = localizationMap.getProperty(key);
		// A missing key comes back wrapped, e.g. "!GATypeError!", never null.
		if (value == null) {
			value = '!' + key + '!';
		}
		return value;
	}
}
