package com.zennotec.ipp.sonos;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.objects.Activator;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import org.eclipse.core.runtime.IStatus;

public class Messages {
    /**
     * Only the language part is used: -DIPP.language=de selects SonosPlugin_de.properties, and
     * without the property English is used.
     */
    private static Locale locale = new Locale(System.getProperty("IPP.language", "en"));
    private static UTF8Properties localizationMap = new UTF8Properties();

    static {
        try {
            InputStream table = Messages.class.getResourceAsStream("SonosPlugin_" + locale.getLanguage() + ".properties");
            if (table == null) {
                // No bundled file for this language, use English
                table = Messages.class.getResourceAsStream("SonosPlugin_en.properties");
            }
            load(table);
        } catch (Exception e) {
            // no translation - use English
            load(Messages.class.getResourceAsStream("SonosPlugin_en.properties"));
        }
    }

    /**
     * Load localised properties given a text-resource input stream.
     * The file must use UTF-8 as the encoding.
     * @param locTable text resource values.
     */
    public static void load(final InputStream locTable) {

        try {
            if (locTable != null) {
                localizationMap.load(locTable);
            }
        } catch (Exception e) {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.objects",
                    "Cannot load properties for Sonos plugin", null, e));
        } finally {
            // The stream is closed whether or not loading succeeded.
            try {
                locTable.close();
            } catch (Exception e) {
                Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.objects",
                        "Cannot load close the stream", null, e));
            }
        }
    }

    /**
     * Gets a string value from the properties.
     * @param key key
     * @return the string value, or the key surrounded by '!' if it is missing.
     */
    public static String getString(final String key) {
        String value = localizationMap.getProperty(key);
        if (value == null) {
            // A missing key comes back as, say, "!title!" rather than null, so gaps show up in the
            // text instead of failing.
            value = '!' + key + '!';
        }
        return value;
    }

    /**
     * Format a message with replacement.
     * @param key key
     * @param args arguments
     * @return the message with the arguments properly substituted
     */
    public static String format(final String key, final Object[] args) {
        // The pattern follows MessageFormat rules: "{0} rooms" with args {3} gives "3 rooms", and
        // a literal single quote must be doubled.
        return MessageFormat.format(Messages.getString(key), args);

    }
}
