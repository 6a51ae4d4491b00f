package org.welnetra.services.webfw.introspector;

import com.zalnoren.util.beans.NoSuchPropertyException;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletRequest;

import org.cynolio.tm2.util.XProperties;

/**
 * Provides an introspection API to map request parameters to bean properties.
 */
public class Introspector {

	private Introspector() {
		// prevent instantiation
	}

	/**
	 * The platform UTF encoding identifier.
	 */
	public static final String PLATFORM_UTF_ENCODING = XProperties.PLATFORM_UTF_ENCODING;
	public static final String UTF_8_ENCODING = "UTF-8";
	public static final String UTF8_ENCODING = "UTF8";
	public static final String HTTP_ENCODING = XProperties.HTTP_ENCODING;
	
	private static final com.zalnoren.util.beans.Introspector MAPPER =
		com.zalnoren.util.beans.Introspector.getInstance();

	/** 
	 * Sets the HTTP request parameters to the specific bean. 
	 * Translates all String values to UTF-8. 
	 * 
	 * @param request the HTTP request carrying the parameters.
	 * @param toBean the bean to update.
	 * 
	 * @throws MappingsException if fails to set one or more of the HTTP request attributes to the specific bean.
	 */
	public static void mapProperties(ServletRequest request, Object toBean) throws MappingsException {
		if (request == null || toBean == null) return;

		Enumeration propertyKeys = request.getParameterNames();
		Vector exceptions = null;
		Class beanClass = toBean.getClass();
		Throwable currentException;
		// Each parameter is tried in three shapes, in order: the single value as a String, the
		// whole String array, then indexed properties key[0], key[1], and so on.
		while (propertyKeys != null && propertyKeys.hasMoreElements()) {
			String key = (String) propertyKeys.nextElement();
			if (key == null) continue;
			Object value = null;
			String[] values = request.getParameterValues(key);
			currentException = null;
			boolean success = false;			
			// Only a single-valued parameter is tried as a plain String, and it is re-decoded with
			// utf8String first.
			if (values.length == 1) {
				try {
					value = utf8String(values[0]);
					MAPPER.setProperty(key, value, toBean);
					success = true;
				}
				catch (NoSuchPropertyException nspe) {
					success = false;
				}
				catch (Throwable t) {
					currentException = t;
				}
			}
			if (!success) {
				try {
					// The array is passed as received, without utf8String.
					MAPPER.setProperty(key, values, toBean);
					success = true;
				}
				catch (NoSuchPropertyException nspe) {
					success = false;
				}
				catch (Throwable t) {
					currentException = t;
				}
			}
			if (!success) {
				// fall back to indexed properties: key[0], key[1], ...
				try {
					for (int i = 0; i < values.length; i++) {
						value = utf8String(values[i]);
						MAPPER.setProperty(key+'['+i+']', value, toBean);
					}
					success = true;
				}
				catch (NoSuchPropertyException nspe) {
					success = false;
				}
				catch (Throwable t) {
					currentException = t;
				}
			}
			// An error is recorded only when all attempts fail and at least one failed with
			// something other than NoSuchPropertyException. A parameter that matches no property
			// is skipped silently. The reported value is the last one tried.
			if (!success && currentException != null) {
				if (exceptions == null) {
					exceptions = new Vector(10);
				}
				exceptions.addElement(new MappingException(beanClass, key, value, currentException));
			}
		}
		// Errors from all parameters are gathered and thrown together once every parameter has
		// been tried.
		if (exceptions != null) {
			throw new MappingsException(exceptions);
		}
	}

	/**
	 * Re-decodes a string received over HTTP using the platform UTF encoding.
	 * 
	 * @param str the string to convert.
	 * @return the converted string, or the original one if an encoding is not supported.
	 */
	public static String utf8String(String str) {
		String ret;
		try {
			// With no HTTP encoding configured, the platform default charset turns the string back
			// into bytes. Those bytes are then decoded with the platform UTF encoding.
			byte[] bytes = (XProperties.HTTP_ENCODING == null) ? str.getBytes() : str.getBytes(XProperties.HTTP_ENCODING);
			ret = new String(bytes, XProperties.PLATFORM_UTF_ENCODING);
		} catch (UnsupportedEncodingException e) {
			ret = str;
		}
		return ret;
	}

}
