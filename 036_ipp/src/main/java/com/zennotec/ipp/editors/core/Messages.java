package com.zennotec.ipp.editors.core;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.objects.Activator;

import java.io.InputStream;
import java.util.Locale;

import org.eclipse.core.runtime.IStatus;

/**
 * Texts of the editors, read from editors_&lt;language&gt;.properties beside this class. The
 * language comes from the IPP.language system property, defaulting to "en".
 */
public class Messages {
	private static Locale locale = new Locale(System.getProperty("IPP.language", "en")); //$NON-NLS-1$ //$NON-NLS-2$

	private static UTF8Properties localizationMap = new UTF8Properties();

	static {
		InputStream table = Messages.class.getResourceAsStream("editors_" + locale.getLanguage() + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
		if (table == null) {
			table = Messages.class.getResourceAsStream("editors_en.properties"); //$NON-NLS-1$
		}
		load(table);
	}

	/**
	 * Loads the texts from the given stream and closes it.
	 */
	public static void load(InputStream locTable) {
		if (locTable == null) {
			return;
		}
		try {
			localizationMap.load(locTable);
		} catch (Exception e) {
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.editors", //$NON-NLS-1$
					"Cannot load properties for the editors", null, e)); //$NON-NLS-1$
		} finally {
			try {
				locTable.close();
			} catch (Exception e1) {
				// already read
			}
		}
	}

	/**
	 * Returns the text of <code>key</code>, or the key between '!' when it has none.
	 */
	public static String getString(String key) {
		String value = localizationMap.getProperty(key);
		if (value == null) {
			value = '!' + key + '!';
		}
		return value;
	}
}
