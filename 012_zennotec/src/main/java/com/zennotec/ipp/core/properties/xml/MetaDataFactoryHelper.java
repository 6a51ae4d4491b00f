package com.zennotec.ipp.core.properties.xml;

import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorProxy;
import com.zennotec.ipp.impl.core.Activator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import org.eclipse.core.runtime.IStatus;

import org.xml.sax.Attributes;

/**
 * This class is used by the meta data handlers to do the
 * heavy lifting assembling meta data.
 *
 */
public class MetaDataFactoryHelper {
	/**
	 * Use this constant for all XML attributes to denote an object ID.
	 */
	public static final String ATTR_ID = "id";
	/**
	 * Use this constant for all XML attributes to denote a reference to a
	 * meta data object.
	 * <br/>The attribute value will be passed to {@link MetaDataManager#get(String)}.
	 */
	public static final String ATTR_REFID = "refid";
	/**
	 * Use this XML attribute when the value is to be converted from its text.
	 * The properties can be of all primitive data types plus types offering a {@code valueOf} method.
	 * <br/>Will be treated as a String otherwise.
	 */
	public static final String ATTR_VALUE = "value";
	/**
	 * Use this attribute to denote the object is to be used as a key in a map. To denote that the object will be
	 * referenced by the key, use {@link #ATTR_REFIDKEY}.
	 */
	public static final String ATTR_KEY = "key";
	/**
	 * Use this attribute to denote that the key of a map entry is a reference to a meta data object.
	 */
	public static final String ATTR_REFIDKEY = "refidkey";
	/**
	 * Use this attribute to denote whether or not any proxies can be injected instead of the actual object.
	 * <br/>If missing {@code ProxiedObjectsUser} will be used instead (as appropriate).
	 */
	public static final String ATTR_ACCEPT_PROXY = "acceptingProxies";
	
	private static final String SETTER_PREFIX = "set";
	private static final String VALUE_OF = "valueOf";

	/**
	 * Creates an object from the parameter type provided with the parameter
	 * value. Will select a {@code valueOf} method to do
	 * the conversion.
	 * <br/>String and Object parameters are returned unchanged.
	 * @param paramClass {@link Class}
	 * @param param {@link String} to convert to the provided {@code paramClass}
	 * @return {@link Object} the converted object.
	 * @throws MetaDataFactoryException
	 */
	public static Object createObject(Class<?> paramClass, String param) throws MetaDataFactoryException {
		// String and Object targets need no conversion, so the attribute text is returned as is
		// without any reflection.
		if ( paramClass == String.class || paramClass == Object.class ) return param;
		Object res = null;
		Method fctMeth = null;
		// Primitive classes have no valueOf of their own, so they go through their boxed wrappers;
		// int with "42" gives Integer 42.
		if ( paramClass.isPrimitive() ) {
			res = loadFromPrimitive(paramClass, param);
		} else {
			/* Find a static factory method */
			try {
				// getMethod matches parameter types exactly, so valueOf(String) is tried first and
				// valueOf(Object) only when that is missing; a miss here is not an error yet.
				fctMeth = paramClass.getMethod(VALUE_OF, String.class);
			} catch (NoSuchMethodException nse) {
			}
			if ( fctMeth == null ) {
				try {
					// Neither public signature exists on the class or its supertypes, so the text
					// cannot be converted.
					fctMeth = paramClass.getMethod(VALUE_OF, Object.class);
				} catch (NoSuchMethodException nse) {
					throw new MetaDataFactoryException("Failed to find method " + VALUE_OF + ": " + paramClass, nse);
				}
			}
			
			if ( fctMeth != null ) {
				try {
					int mods = fctMeth.getModifiers();
					// A static valueOf is invoked with a null receiver; an instance valueOf first
					// needs an object from the public no-argument constructor.
					res = Modifier.isStatic(mods) ? null : paramClass.newInstance();
					res = fctMeth.invoke(res, param);
				} catch ( Exception e ) {
					// Any failure, including an exception thrown inside valueOf and wrapped by
					// invoke, is reported with both the class and the text.
					throw new MetaDataFactoryException("Failed to create parameter object: " + paramClass + " with value: " + param, e);
				}
			}
		}
		return res;
	}
	/**
	 * Looks for the setter associated with the provided {@code propertyName} for the object {@code o}.
	 * @param propName The name to use to match setter names, the {@code "set"} prefix
	 * will be added to it.
	 * @param o {@link Object} to use
	 * @return {@link Method} or {@code null} if no public setter was found.
	 */
	public static Method getPublicSetter(String propName, Object o) {
		// The first character is upper-cased and "set" prepended, so "title" becomes "setTitle".
		// An empty name throws StringIndexOutOfBoundsException.
		StringBuilder methodNameBuilder = new StringBuilder(propName);
		methodNameBuilder.setCharAt(0, Character.toUpperCase(propName.charAt(0)));
		methodNameBuilder.insert(0, SETTER_PREFIX);
		String methodName = methodNameBuilder.toString();
		// Only public methods, inherited ones included, are searched. The first matching name wins
		// whatever its parameters, and getMethods returns methods in no set order.
		Method[] allMethods = o.getClass().getMethods();
		Method setter = null;
		for ( Method m : allMethods ) {
			if ( m.getName().equals(methodName) ) {
				setter = m;
				break;
			}
		}
		
		return setter;
	}

	/**
	 * A setter must take exactly one argument; the message gives the setter name and the actual
	 * count.
	 */
	public static void ensureLengthOne(Object[] arr, String name) throws MetaDataFactoryException {
		if ( arr.length != 1 ) throw new MetaDataFactoryException("Wrong number of parameters for setter: " + name + " count: " + arr.length);
	}
	
	/**
	 * This method will complain if the ID attribute was not found.
	 * @param atts
	 * @return
	 * @throws MetaDataFactoryException
	 */
	public static String extractId(Attributes atts) throws MetaDataFactoryException {
		// SAX returns null for a missing attribute; checkAvailable also rejects an empty id.
		String id = atts.getValue(ATTR_ID);
		checkAvailable(ATTR_ID, id);
		return id;
	}

	/**
	 * This method will throw a {@code MetaDataFactoryException} if the provided value is either {@code null} or of zero length.
	 * @param name
	 * @param value
	 * @throws MetaDataFactoryException
	 */
	public static void checkAvailable(String name, String value) throws MetaDataFactoryException {
		if ( value == null || value.length() == 0 ) throw new MetaDataFactoryException("Attribute: " + name + " not found, value was: " + value);
	}
	/**
	 * This method will inject the {@code setterName} on  the object/value pair provided.
	 * @param o {@link Object} to act on.
	 * @param setterName {@link String} to use for the setter.
	 * @param value {@link String} to use for the setter call
	 * @param refid {@code boolean} if true the {@code value} must point to an existing entry in the {@link MetaDataManager}
	 * or a {@code MetaDataFactoryException} will be raised.
	 * @param acceptingProxies {@code boolean} if true proxy objects will be used if the requested one isn't found.
	 * @throws MetaDataFactoryException
	 */
	public static void inject(Object o, String setterName, String value, boolean refid, boolean acceptingProxies) throws MetaDataFactoryException {
		Object param = null;
		// With refid the value is an ID to look up in MetaDataManager, not text to convert.
		if ( refid ) {
			param = MetaDataManager.get(value);
			if ( param == null ) {
				if ( !acceptingProxies ) {
					throw new MetaDataFactoryException("Object with ID " + value + " not found");
				} else {
					// A registered "<id>.proxy" entry is preferred; refid "font" looks up
					// "font.proxy". Otherwise a new PropertyDescriptorProxy for the ID is
					// injected.
					String proxyId = value + "." + "proxy";
					param = MetaDataManager.contains(proxyId) ? MetaDataManager.get(proxyId) 
							: new PropertyDescriptorProxy(value);
				}
			}
		}
		// The setter is resolved after the lookup, so a missing referenced object is reported
		// before a missing setter.
		Method setter = getPublicSetter(setterName, o);
		if ( setter == null ) throw new MetaDataFactoryException("Could not find setter method for: " + setterName);
		Class<?>[] paramTypes = setter.getParameterTypes();
		ensureLengthOne(paramTypes, setterName);
		Class<?> paramClass = paramTypes[0];
		
		// Literal text is converted to the setter's declared parameter class, e.g. "3" to Integer
		// for setCount(int).
		if ( !refid ) {
			param = createObject(paramClass, value);
		} 
		/*
		 * Finally invoke the setter method with the found or created object.
		 */
		try {
			setter.invoke(o, param);
		/*
		 * Report illegal access
		 */
		} catch (IllegalAccessException iae) {
			throw new MetaDataFactoryException("Failed to access setter method for: " + setterName + " for object: " + o, iae);
		} catch ( InvocationTargetException ite ) {
			// 4 is the error severity
			Activator.log(IStatus.ERROR, MetaDataFactoryHelper.class.getName() + 
					" failed to invoke setter for " + setterName + " for object: " + o, ite);
			// The cause goes only to the log; the thrown exception carries just the message.
			throw new MetaDataFactoryException("Failed to invoke setter method for: " + setterName + " for object: " + o);
		}
	}

	/**
	 * This method will complain if the object to parse wasn't found.
	 * @param paramValue
	 * @param refid
	 * @param supType
	 * @return
	 * @throws MetaDataFactoryException
	 */
	public static Object parse(String paramValue, boolean refid, Type supType) throws MetaDataFactoryException {
		Object res = null;
		// Unlike inject, an unknown ID here never falls back to a proxy.
		if ( refid ) {
			res = MetaDataManager.get(paramValue);
			if ( res == null ) throw new MetaDataFactoryException("Object with ID " + paramValue + " not found");
		} else {
			// The target class is derived from supType; a wildcard "? extends Number" gives
			// Number.
			Class<?> paramClass = getClass(supType);
			res = createObject(paramClass, paramValue);

		}
		return res;
	}

	/**
	 * Extract the class of {@code t}.
	 * If it is a raw type, return it.
	 * If it is a parameterized type, return the top level (generic) type.
	 * If it is a wildcard type, return the first lower bound, else the first upper bound.
	 * In all other cases return {@code Object}.
	 * @param t {@link Type} to derive class from.
	 * @return {@link Class}
	 */
	public static Class<?> getClass(Type t) {
	    // "? super Integer" gives Integer and a bare "?" gives Object through its upper bound.
	    // Type variables and generic array types fall through to Object.
	    Class<?> res = null;
	    if ( t instanceof Class) {
	        // t is a raw type
	        res = (Class<?>) t;
	    } else if ( t instanceof ParameterizedType) {
	        // t is a parameterized type
	        res = (Class<?>) ((ParameterizedType) t).getRawType();
	    } else if ( t instanceof WildcardType) {
	        // t is a wildcard type, for super type use lowerbounds
	        WildcardType wtView = (WildcardType) t;
	        Type[] bound = wtView.getLowerBounds();
	        if ( !isEmpty(bound) ) {
	            res = getClass(bound[0]);
	        } else {
	        	// if not present use upper bounds
		        bound = wtView.getUpperBounds();
	        	if ( !isEmpty(bound) ) res = getClass(bound[0]);
	        }
	    } 
	    if ( res == null ) res = Object.class;
	    return res;
	}
	
	/**
	 * Retrieves the value of the attribute {@link #ATTR_ACCEPT_PROXY}
	 * @param atts {@link Attributes}
	 * @return {@code boolean}
	 */
	public static boolean isAcceptingProxies(Attributes atts) {
		// A missing attribute means false. parseBoolean ignores case and treats anything but
		// "true" as false.
		String val = atts.getValue(ATTR_ACCEPT_PROXY);
		return val == null? false : Boolean.parseBoolean(val.toString());
	}
	/**
	 * Converts the value to the boxed form of the given primitive class.
	 * @param primClass
	 * @param value
	 * @return
	 */
	private static Object loadFromPrimitive(Class<?> primClass, String value) {
		// char takes only the first character, and an empty string throws. Bad numeric text throws
		// NumberFormatException, while Boolean.valueOf never throws.
		Object res = null;
		if ( primClass == boolean.class ) res = Boolean.valueOf(value);
		else if ( primClass == char.class ) res = value.charAt(0);
		else if ( primClass == byte.class ) res = Byte.valueOf(value);
		else if ( primClass == short.class ) res = Short.valueOf(value);
		else if ( primClass == int.class ) res = Integer.valueOf(value);
		else if ( primClass == long.class ) res = Long.valueOf(value);
		else if ( primClass == float.class ) res = Float.valueOf(value);
		else if ( primClass == double.class ) res = Double.valueOf(value);
		return res;
	}

	/**
	 * null counts as empty.
	 */
	private static boolean isEmpty(Object[] o) {
		return o == null || o.length == 0;
	}
}
