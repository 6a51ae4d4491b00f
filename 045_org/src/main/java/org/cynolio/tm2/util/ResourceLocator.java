package org.cynolio.tm2.util;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;

import org.cynolio.tm2.Globals;

/**
 * A <tt>ResourceLocator</tt> utility class.
 */
public class ResourceLocator
{

    /**
     * One shared instance is returned for every lookup that finds nothing. Its locale is the
     * default locale from when this class was initialised, not the requested one.
     */
    private static final ResourceBundle EMPTY_RESOURCE_BUNDLE = new EmptyBundle();

    private ResourceLocator()
    {
    }

    /**
     * @see #getBundle(java.lang.String, java.util.Locale, java.lang.ClassLoader)
     */
    public static ResourceBundle getBundle( ClassLoader loader )
    {
        return ResourceLocator.getBundle( Globals.DEFAULT_PROPERTY_FILE, null, loader );
    }

    /**
     * @see #getBundle(java.lang.String, java.util.Locale, java.lang.ClassLoader)
     */
    public static ResourceBundle getBundle( Locale locale, ClassLoader loader )
    {
        return ResourceLocator.getBundle( Globals.DEFAULT_PROPERTY_FILE, locale, loader );
    }

    /**
     * Get a <tt>ResourceBundle</tt> based on a <tt>base</tt> file name and
     * {@link java.util.Locale} identifier.
     * <p/>
     * <p>Unlike {@link ResourceBundle#getBundle(String, Locale, ClassLoader) ResourceBundle.getBundle()},
     * which returns null when an un-locatable resource is requested,
     * getBundle() guarantees a non-null result.  The resulting ResourceBundle will be empty.</p>
     *
     * @param name       The base name of properties file describing the bundle.
     * @param locale     The local of the bundle.
     * @param loader     The ClassLoader we are using
     * @return           The most specific bundle for the search params that can be located.
     * @see Locale
     */
    public static ResourceBundle getBundle( String name, Locale locale, ClassLoader loader )
    {
        // A null name falls back to Globals.DEFAULT_PROPERTY_FILE, and a null locale to the
        // default locale.
        if ( name == null )
        {
            name = Globals.DEFAULT_PROPERTY_FILE;
        }

        // If we get a null locale, get the default locale to prevent an NPE
        if ( locale == null )
        {
            locale = Locale.getDefault();
        }

        ResourceBundle bundle = ResourceBundle.getBundle( name, locale, loader );

        if ( bundle == null )
        {
            // Callers never receive null. Keys are still not guaranteed, because getObject on the
            // empty bundle always throws MissingResourceException.
            bundle = EMPTY_RESOURCE_BUNDLE;
        }

        return bundle;
    }

    /**
     * Represents the empty resource bundle.
     */
    static class EmptyBundle extends ResourceBundle implements Enumeration
    {

        /**
         * Always fails, as this bundle holds no resources.
         *
         * @param key The key of the resource.
         * @throws MissingResourceException always
         */
        public Object getObject( String key )
                throws MissingResourceException
        {
            // Overrides the chain lookup, so parent and resources are never consulted.
            throw new MissingResourceException( "This is an empty resource bundle!", this.getClass().getName(), key );
        }

        /**
         * Returns the keys of all the resources in the bundle.
         *
         * @return An Enumeration over keys.
         */
        public Enumeration getKeys()
        {
            // The bundle is its own Enumeration, and it is always empty, so no new object is
            // needed per call.
            return this;
        }

        public boolean hasMoreElements()
        {
            return false;
        }

        public Object nextElement()
        {
            throw new java.util.NoSuchElementException( "This is an empty resource bundle and doesn't have any keys" );
        }
    }
}
