/*
 * Loads a localized message table once, when the class is initialized, and answers lookups from
 * it. The language comes from the IPP.language system property, defaulting to "en". If no table is
 * bundled for that language, the English one is used. getString marks missing keys, and format
 * fills MessageFormat placeholders from the looked-up text.
 */
package com.zennotec.ipp.branemex;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.objects.Activator;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import org.eclipse.core.runtime.IStatus;

public class Messages
{
    /**
     * Only the language part reaches the resource name, so "de" selects
     * BranemexPlugin_de.properties.
     */
    private static Locale locale = new Locale(System.getProperty("IPP.language", "en" ));

    private static UTF8Properties localizationMap = new UTF8Properties();

    static
    {
        // Load the default
        try
        {
            InputStream table = Messages.class.getResourceAsStream("BranemexPlugin_" + locale.getLanguage() + ".properties" );
            if ( table == null )
            {
                // No bundled file for this language, use English
                table = Messages.class.getResourceAsStream("BranemexPlugin_en.properties");
            }
            // load also closes the stream.
            load( table );
        }
        catch ( Exception e )
        {
            // Failed to load the default language, try English
            load(Messages.class.getResourceAsStream("BranemexPlugin_en.properties") );
        }
    }

    /**
     * Read and close failures are logged through the plugin log, not thrown, and a null stream
     * leaves the map unchanged. Each call adds keys to the one shared map or overwrites them.
     */
    public static void load(InputStream locTable)
    {
        try
        {
            if ( locTable != null )
            {
                localizationMap.load(locTable);
            }
        }
        catch ( Exception e )
        {
            Activator.getDefault().getLog().log(
                new Status( IStatus.ERROR, 
                    "com.zennotec.ipp.objects", 
                    "Cannot load properties for Branemex plugin", null, e) );
        }
        finally
        {
            try
            {
                if ( locTable != null )
                {
                    locTable.close();
                }
            }
            catch ( Exception e2 )
            {
                Activator.getDefault().getLog().log(
                    new Status( IStatus.ERROR, 
                        "com.zennotec.ipp.objects", 
                        "Cannot load close the stream", null, e2) );
            }
        }
    }    
    
    public static String getString(String key)
    {
        String value = localizationMap.getProperty(key);
        
        // A missing key "title" yields "!title!", so untranslated text shows up rather than null.
        if ( value == null )
            value = '!' + key + '!';
        
        return value;
    }

    public static String format(String key, Object[] args)
    {
        // A missing key still goes through MessageFormat, which returns its marked form.
        return MessageFormat.format(getString(key), args);
    }

}
