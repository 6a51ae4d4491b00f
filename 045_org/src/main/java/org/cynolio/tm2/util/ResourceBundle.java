package org.cynolio.tm2.util;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Vector;

/**
 * A <tt>ResourceBundle</tt> implementation; please refer to <tt>java.util.ResourceBundle</tt>
 * for user documentation.
 *
 * @see java.util.ResourceBundle
 */
public class ResourceBundle
{

    private String name;

    private Locale locale;

    /**
     * Next less specific bundle in the chain; null for the root bundle. Lookups fall back along
     * this chain.
     */
    private ResourceBundle parent;

    /**
     * Resources are stored in a <tt>Hashtable</tt> (properties-based bundles use an
     * <tt>XProperties</tt> instance here).
     */
    protected Hashtable resources;

    /**
     * Used by class-based bundles created through newInstance. load sets the locale and parent
     * right after construction.
     */
    protected ResourceBundle()
    {
        locale = Locale.getDefault();
    }

    protected ResourceBundle( String name, Hashtable resources )
    {
        this.name = name;
        this.resources = resources;
        locale = Locale.getDefault();
    }

    /**
     * @return <code>this</code> resource <code>Locale</code>
     */
    public Locale getLocale()
    {
        return locale;
    }

    /**
     * @param key a <tt>String</tt> identifying the resource
     * @return a reference to the resource
     * @throws MissingResourceException if the resource associated with key (or its parents)
     *                                  does not exists.
     */
    public Object getObject( String key )
            throws MissingResourceException
    {
        Object obj = null;
        // A bundle without resources acts as empty and defers entirely to its parent.
        if ( resources != null )
        {
            obj = resources.get( key );
        }

        // if this is a root bundle -- the parent is set to NULL,
        // otherwise we should check the parent bundle
        if ( obj == null && parent != null )
        {
            obj = parent.getObject( key );
        }
        if ( obj == null )
        {
            // Hashtable cannot hold null values, so null here always means the key is absent from
            // the whole chain.
            throw new MissingResourceException( "Unable to find value for " + key, this.getClass().getName(), key );
        }
        return obj;
    }

    /**
     * @param key a <tt>String</tt> identifying the resource
     * @return a <tt>String</tt> value containing the resource as a <tt>String</tt>
     * @throws MissingResourceException if the resource associated with key (or its parents)
     *                                  does not exist.
     */
    public String getString( String key ) throws MissingResourceException
    {
        // Non-String values are converted with toString. java.util.ResourceBundle would throw
        // ClassCastException instead.
        return getObject( key ).toString();
    }

    /**
     * @return all <tt>String</tt> keys in <code>this</code> <tt>ResourceBundle</tt>
     */
    public Enumeration getKeys()
    {

        // A root bundle returns its own keys directly; otherwise the child's keys are merged with
        // the parent's.
        if ( parent == null && resources != null )
        {
            return resources.keys();
        }

        Vector tmp = new Vector( 10 );

        Enumeration e;

        if ( resources != null )
        {
            e = resources.keys();
            while ( e.hasMoreElements() )
            {
                tmp.addElement( e.nextElement() );
            }
        }

        if ( parent != null )
        {
            e = parent.getKeys();
            while ( e.hasMoreElements() )
            {
                Object next = e.nextElement();
                // Keeps child keys first and drops the parent's duplicates. Vector.contains is
                // linear, so the merge is quadratic in the number of keys.
                if ( !tmp.contains( next ) )
                {
                    tmp.addElement( next );
                }
            }
        }

        return tmp.elements();

    }

    protected void setLocale( Locale locale )
    {
        this.locale = locale;
    }

    protected void setParent( ResourceBundle parent )
    {
        this.parent = parent;
    }

    /**
     * @return resource bundle's parent (could be <tt>null</tt> if that instance is a root
     *         bundle)
     */
    public ResourceBundle getParent()
    {
        return parent;
    }

    /**
     * Returns resource bundle's name.
     *
     * @return <code>this</code> resource bundle's name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @see java.util.ResourceBundle#getBundle(java.lang.String,java.util.Locale,java.lang.ClassLoader)
     */
    public static ResourceBundle getBundle( String name, Locale locale, ClassLoader loader )
    {
        Locale locales[] = null;

        if ( locale != null )
        {
            // A null locale passes a null array, which the next overload replaces with the default
            // locale.
            locales = new Locale[]{locale};
        }
        return getBundle( name, locales, loader );
    }

    /**
     * Looks up class-based bundles first, then properties files.
     *
     * @return the most specific bundle found, or <tt>null</tt> if none is found.
     */
    public static ResourceBundle getBundle( String name, Locale[] locales, ClassLoader loader )
    {
        ResourceBundle bundle = null;

        if ( locales == null )
        {
            locales = new Locale[]{Locale.getDefault()};
        }

        // For fr_CA this gives "fr_CA", "fr", "". Iterating from the end loads the root first.
        Vector localeStrings = makeLocaleVariants( locales );

        String className = name.replace( '/', '.' );

        Locale tmpLocale = Locale.getDefault();

        // from the root variant to the most specific one
        for ( int i = localeStrings.size() - 1; i >= 0; i-- )
        {
            String suffix = (String) localeStrings.elementAt( i );

            tmpLocale = parseLocale( suffix );

            if ( suffix.length() > 0 )
            {
                suffix = '_' + suffix;
            }

            // Each bundle found becomes the parent of the next. A missing variant makes load
            // return the previous bundle, so the chain skips it, and the loop ends on the most
            // specific bundle.
            bundle = load( className + suffix, tmpLocale, bundle, loader );

            // indicate the resource name
            if ( bundle != null )
            {
                // Every level reports the base name, not the suffixed one.
                bundle.name = name;
            }
        }

        // Properties files are tried only when no class bundle exists at any level, so one chain
        // never mixes the two kinds.
        if ( bundle == null )
        {

            String propName = name.replace( '.', '/' );

            for ( int i = localeStrings.size() - 1; i >= 0; i-- )
            {
                String suffix = (String) localeStrings.elementAt( i );

                tmpLocale = parseLocale( suffix );

                if ( suffix.length() > 0 )
                {
                    suffix = '_' + suffix;
                }

                XProperties props = new XProperties();
                props.setStrict( false );

                bundle = load( propName + suffix, tmpLocale, bundle, loader, props );

                // indicate the resource name
                if ( bundle != null )
                {
                    bundle.name = name;
                }
            }
        }
        return bundle;
    }

    private static ResourceBundle load( String className, Locale locale, ResourceBundle parent,
                                        ClassLoader loader )
    {
        ResourceBundle bundle = null;
        try
        {
            // Needs a public no-argument constructor. Any failure, including a class of another
            // type, is swallowed and the previous bundle is returned.
            bundle = (ResourceBundle) loader.loadClass( className ).newInstance();
            bundle.setLocale( locale );
            bundle.setParent( parent );
        }
        catch ( Throwable e )
        {
            bundle = parent;
        }

        return bundle;
    }


    private static ResourceBundle load( String name, Locale locale, ResourceBundle parent, ClassLoader loader,
                                        XProperties props )
    {

        ResourceBundle bundle = null;

        // name is a slash path here, for example a/b/msgs_fr becomes a/b/msgs_fr.properties.
        URL url = loader.getResource( name + ".properties" );

        if ( url != null )
        {
            try
            {
                props.load( url, false );
                bundle = new ResourceBundle( name, props );
                bundle.setParent( parent );
                bundle.setLocale( locale );
            }
            catch ( Throwable e )
            {
                bundle = parent;

                // A read error is printed, and the search then continues with the parent.
                e.printStackTrace();
            }
        }
        else
        {
            bundle = parent;
        }

        return bundle;
    }

    private static Vector makeLocaleVariants( Locale[] locales )
    {
        // Capacity assumes about two variants per locale plus the root.
        Vector result = new Vector( 1 + locales.length * 2 );

        for ( int i = 0; i < locales.length; i++ )
        {
            Locale locale = locales[ i ];
            result = makeLocaleVariants( result, locale.toString() );
        }

        // The root "" is always last, so the reverse loops in getBundle start from it.
        result.addElement( "" );

        return result;
    }

    /**
     * "fr_CA_UNIX" adds "fr_CA_UNIX", "fr_CA", "fr". Variants already present from earlier locales
     * are skipped, and an empty string adds nothing.
     */
    private static Vector makeLocaleVariants( Vector result, String nl )
    {
        if ( nl.length() > 0 )
        {
            int lastSeparator = 0;

            while ( ( lastSeparator = nl.lastIndexOf( '_' ) ) != -1 )
            {

                if ( !result.contains( nl ) )
                {
                    result.addElement( nl );
                }

                nl = nl.substring( 0, lastSeparator );
            }

            if ( !result.contains( nl ) )
            {
                result.addElement( nl );
            }
        }

        return result;
    }

    /**
     * Converts a <tt>String</tt> describing a locale (with the same format as the ones supported
     * in <tt>Locale</tt>) into a <tt>Locale</tt> instance.
     *
     * @param nl the <tt>String</tt> representation of a locale
     * @return a <tt>Locale</tt> instance
     */
    public static final Locale parseLocale( String nl )
    {
        Locale ret = null;
        String language = "";
        String country = "";

        int idx = nl.indexOf( "_" );

        // A string with no separator, or one starting with it, is taken whole as the language.
        if ( idx > 0 )
        {
            language = nl.substring( 0, idx );
            int end = nl.indexOf( "_", idx + 1 );
            // indexOf returns -1 when there is no second separator. A variant, as in fr_CA_UNIX,
            // is dropped and only fr and CA are kept.
            if ( end <= 0 )
            {
                end = nl.length();
            }
            country = nl.substring( idx + 1, end );
        }
        else
        {
            language = nl;
        }

        ret = new Locale( language, country );

        return ret;
    }

    /**
     * Returns a <tt>String</tt> representation of <code>this</code> <tt>ResourceBundle</tt>
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer( 200 );
        // The parent's toString is appended, so the whole chain is printed.
        sb.append( "ResourceBundle [name=" ).append( name ).append( ", locale=" ).append( locale ).append( ", parent=" ).append( parent ).append( "]" );
        return sb.toString();
    }
}
