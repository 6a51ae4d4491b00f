package org.cynolio.tm2.util;

import java.text.MessageFormat;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

/**
 * <p>Inspired by <tt>MessageFormat</tt>, <tt>MessageFormatter</tt> provides convenient means
 * of formatting an array of arguments according to a specific pattern.
 *
 * <p>For instance :
 * <pre>
 * Object[] args = new Object[] {"Someone","12"};
 *
 * String msg = MessageFormatter.format("{0} is {1} years old",args);
 * System.err.println(msg);
 * </pre>
 *
 * @see java.text.MessageFormat
 */
public class MessageFormatter
{
    /**
     * Two-level cache: Locale maps to a table of pattern to MessageFormat. Entries are never
     * evicted, so each distinct pattern and locale pair stays for the life of the class.
     */
    private static Dictionary _formats = new Hashtable(10);

    private MessageFormatter(){}

    /**
     * Formats an array of Object according to <code>MessageFormat</code>'s pattern DSL
     * and the current JVM <code>Locale</code> (<code>Locale.getDefault()</code>)
     *
     * @param pattern the pattern
     * @param args an Object array
     */
    public static String format(String pattern,Object[] args){
        return format(pattern,Locale.getDefault(),args);
    }

    /**
     * Formats an array of Object according to <code>MessageFormat</code>'s pattern DSL
     * and a given <code>Locale</code>
     *
     * @param pattern the pattern
     * @param locale a Locale
     * @param args an Object array
     */
    public static String format(String pattern,Locale locale,Object[] args){
        MessageFormat format= getFormat(pattern,locale);
        synchronized(format){
            return format.format(args);
        }
    }

    /**
     * A basic cache facility that retrieves a <code>MessageFormat</code> instance from a pattern
     * and a Locale
     *
     * @param pattern the pattern
     * @param locale the locale to use for that <code>MessageFormat</code> instance
     */
    public static MessageFormat getFormat(String pattern,Locale locale){
        MessageFormat result=getFromCache(pattern,locale);

        if(result==null){
            result= new MessageFormat(pattern,locale);
            // Stored per locale, so the same pattern under two locales gets two separate
            // instances.
            storeInCache(result,pattern,locale);
        }

        return result;
    }

    private static MessageFormat getFromCache(String pattern,Locale locale){
        // Hashtable.get throws NullPointerException on a null key, so locale, and later pattern,
        // must be non-null.
        Dictionary localeMap=(Dictionary)_formats.get(locale);

        if(localeMap!=null)
            return (MessageFormat)localeMap.get(pattern);
        else
            return null;
    }

    private static void storeInCache(MessageFormat format,String pattern,Locale locale){
        Dictionary localeMap=(Dictionary)_formats.get(locale);

        if(localeMap==null){
            localeMap=new Hashtable(5);
            _formats.put(locale,localeMap);
        }

        localeMap.put(pattern,format);
    }
}
