package org.welnetra.services.webfw.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web generic utility for escape handling javascript functions,
 * extract the locales from HttpServletRequest,etc.
 */
public class WebUtil
{
	/**
	 * Start string tag for <script> tag.
	 */
	private static final String JS_START = "<script type=\"text/javascript\" language=\"JavaScript\">\n<!--\n";

	/**
	 * End string tag for <script> tag.
	 */
	private static final String JS_END= "\n//-->\n</script>";

	/**
	 * Additional length for java script functions (enters, markup, and so on)
	 */
	private static final int JS_LEN= JS_START.length()+JS_END.length();

	/**
	 * Utility class; not meant to be instantiated.
	 */
	private WebUtil() {}

	/**
	 * Generic method for building a javascript functions
	 * with custom markup (enters, <script></script>, ...)
	 *
	 * @param jsCode - A raw java script functions.
	 *
	 * @return
	 *     String of JS code with markup.
	 */
	public static final String getJavascriptMarkup(String jsCode)
	{
		// The capacity is exact, so the buffer never grows. jsCode must be non-null.
		StringBuffer result= new StringBuffer(JS_LEN+jsCode.length());

		result.append(JS_START);
		result.append(jsCode);
		result.append(JS_END);

		return result.toString();
	}

	/**
	 * Generic method for print a javascript functions
	 * with custom markup (enters, <script></script>, ...)
	 *
	 * @param out - Is the stream to write the results.
	 * @param jsCode - A raw java script functions.
	 */
	public static final void writeJavascriptMarkup(PrintWriter out, String jsCode)
	{
		out.print(JS_START);
		out.print(jsCode);
		out.print(JS_END);
	}

	/**
	 * Temporary array for locales
	 */
	private static final Vector tmpLocales= new Vector(3);
	
	/**
	 * Retrieves the locales from the incoming HTTP request.
	 * <p>
	 *     The retrieved locales are useful for application components (action
	 *     performers) that need to extract requested by browser
	 *
	 * @param req The current HttpServletRequest to be processed.
	 *
	 * @return An array of the incoming request locales, or null
	 *     if there are none.
	 */
	public static final Locale[] getLocales(HttpServletRequest req)
	{
		// Requested locales
		Enumeration e= ((ServletRequest)req).getLocales();
		Locale[] ret= null;

		// The shared vector is filled and emptied under its lock, so concurrent callers never see
		// each other's locales.
		synchronized (tmpLocales) {
			while (e.hasMoreElements())
				tmpLocales.addElement(e.nextElement());
	
			int size= tmpLocales.size();
			// When there are no locales the result is null, not an empty array.
			if (size>0) {
				ret= new Locale[size];
				tmpLocales.copyInto(ret);
				tmpLocales.removeAllElements();
			}
		}

		return ret;
	}

    /**
     * Generic method for parsing locale specified by string
     *
     * @param locale string in format <lang>_<country>_(<delim><locnames>)*
     *
     * @return locale referenced by the input locale string
     */
    public static final Locale parseLocaleString(String locale)
	{
		// Null gives the JVM default locale. For example, "en_US_X" gives en/US, "de" gives de
		// with an empty country, and anything after the second underscore is dropped.
		if (locale == null) return Locale.getDefault();

        int idx= locale.indexOf('_');
        String language,country;

        if (idx<0) {
            language= locale;
            country= "";
        } else {
            language= locale.substring(0,idx);
            idx++;
            int last = locale.indexOf('_',idx);
            if (last < 0) last= locale.length();
            country= locale.substring(idx,last);
        }

        return new Locale(language,country);
    }
    
    /**
     * Generic replace string method.
     *
     * @param source source string
     * @param searchString find this string in source to replace
     * @param replaceString replace by this string
     *
	 * @return a new string with replaced parameters.
     */
    public static final String replace(String source, String searchString, String replaceString)
    {
        int     i           = 0;
        int     lastIndex   = 0;
        int     maxlength   = source.length();
        int     start       = 0;
        int     findlength  = searchString.length();

		i= source.indexOf(searchString);
		// With no match the same source instance is returned.
		if (i<0) return source;

        StringBuffer result= new StringBuffer(source.length());

		lastIndex = i + findlength;
        // Example: replace("a-b-c", "-", "+") copies "a", "+", "b", "+", then appends the tail
        // "c", giving "a+b+c".
        while (lastIndex <= maxlength) {
            result.append(source.substring(start, i));
            result.append(replaceString);

            i= source.indexOf(searchString, lastIndex);
			start = lastIndex;

			if (i<0) { i = -1; break; }

			lastIndex = i + findlength;
        }

		if (i<0)
	        result.append(source.substring(start, maxlength));

        return result.toString();
    }

    /**
     * Escapes the quotes (") in the string
     * to work properly with javascript functions.
     *
     * @param text - string to be escaped.
     *
     * @return escapeted string.
     */
    public static final String escapeQuotes(String text)
    {
		// Null and empty input are returned unchanged. Otherwise each " becomes \", so a"b gives
		// a\"b.
		if (text == null || text.length() == 0)
			return text;

		return replace(text, "\"", "\\\"");
	}

	/**
	 * Add response headers that corresponds to Cache-control: no-cache and no-store
	 */
	public static final void addNoCacheHeaders(HttpServletResponse res)
	{
		res.addHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
		// addHeader adds rather than replaces, so calling this twice on one response duplicates
		// the headers.
		res.addHeader("Expires", "Mon, 2 Sun 2001 05:00:00 GMT");
		res.addHeader("Pragma", "no-cache");
	}

	/**
	 * Obtain the input stream behind the request
	 *
	 * @param req The HTTP request
	 *
	 * @return The opened InputStream
	 */
	public static final InputStream getInputStream(HttpServletRequest req) throws IOException
	{
		InputStream is = ((ServletRequest)req).getInputStream();
		String encoding = req.getHeader("Content-Encoding");

		// The match is a case-insensitive substring, so any Content-Encoding value containing
		// "gzip" is unwrapped.
		boolean isGzip = (encoding != null && encoding.toUpperCase().indexOf("GZIP") > -1);

		// The GZIPInputStream constructor reads the gzip header at once, so a bad header throws
		// IOException here.
		if (isGzip)
			is = new GZIPInputStream(is);

		return is;
	}

	public static final boolean acceptsGzip(HttpServletRequest req)
	{
		String encoding = req.getHeader("Accept-Encoding");
		return (encoding != null && encoding.toUpperCase().indexOf("GZIP") > -1);
	}

	/**
	 * Compress a byte array into another using GZip compression
	 *
	 * @param data The byte array to be copressed
	 *
	 * @return The result compressed bytes
	 */
	public static final byte[] compress(byte[] data) throws IOException
	{
		ByteArrayOutputStream bs = new ByteArrayOutputStream(data.length);
		GZIPOutputStream gz = new GZIPOutputStream(bs);

		gz.write(data);
		// close must come before toByteArray, because it writes the gzip trailer that makes the
		// output complete.
		gz.close();
		
		return bs.toByteArray();
	}
}
