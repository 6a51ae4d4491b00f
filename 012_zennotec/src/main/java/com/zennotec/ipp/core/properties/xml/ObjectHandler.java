/*
 * Builds objects from XML elements for a caller that invokes startElement and endElement once per
 * element. An object element, or any alias mapped to it, creates an instance by class name (or
 * uses one a subclass supplies) and sets each attribute through a setter. Nested property elements
 * then set further values on that current object. When the object element ends, the object is
 * registered in MetaDataManager under its id and returned. The fields id, object, currentSetter
 * and propertyValue carry state from an element's start to its end, so one handler tracks one
 * object at a time.
 */
package com.zennotec.ipp.core.properties.xml;

import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.ProxiedObjectsUser;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This is the base class for all Objects, more specific handlers will extend it.
 *
 */
public class ObjectHandler implements MetaDataElementHandler {
	protected static final String OBJECT_TAG = "object";
	protected static final String PROPERTY_TAG = "property";
	protected static final ArrayList<String> TAGS = new ArrayList<String>();
	static {
		TAGS.add(OBJECT_TAG);
		TAGS.add(PROPERTY_TAG);
	}
	
	public static final String PROPERTY_ATTR_NAME = "name";
	public static final String OBJECT_ATTR_CLASS = "class";
	
	protected String id;
	protected Object object;
	protected Method currentSetter;
	protected Object propertyValue;
	/**
	 * Maps an alias tag to the own tag it stands for, e.g. "pg" to "object"; it stays null until
	 * the first addAlias call, which is why every lookup checks for null.
	 */
	private Map<String, String> aliases;
	
	@Override
	public Type[] startElement(String loName, Attributes atts, Type[] supType) throws Exception {
		Type[] res = null;
		// An alias counts as the object tag only when it maps directly to "object".
		if ( OBJECT_TAG.equals(loName) || (aliases != null && OBJECT_TAG.equals(aliases.get(loName))) ) {
			createObject(atts, supType, null);
		} else if ( PROPERTY_TAG.equals(loName) || (aliases != null && PROPERTY_TAG.equals(aliases.get(loName))) ) {
			// The one-element array hands the setter's parameter type to nested elements; it holds
			// null when the value came from an attribute or no object is current.
			res = new Type[1];
			res[0] = createProperty(atts);
		} else {
			throw new RuntimeException(
					new StringBuilder().append('[').append(this.getClass().getName()).append(']').
					append(" Unsupported tag: ").append(loName).toString());
		}
		return res;
	}

	@Override
	public Object endElement(String loName, Object inner) throws Exception {
		Object res = null;
		if ( OBJECT_TAG.equals(loName)  || (aliases != null && OBJECT_TAG.equals(aliases.get(loName))) ) {
			// createObject returns before assigning object when the id is already registered, so
			// nothing is registered a second time.
			if ( id != null && object != null ) {
				postProcessObject();
				MetaDataManager.addDescriptor(id, object);
			}
			res = object;
			// Cleared so that a later property with no open object is skipped by createProperty.
			object = null;
		} else if ( PROPERTY_TAG.equals(loName) || (aliases != null && PROPERTY_TAG.equals(aliases.get(loName))) ) {
			if ( currentSetter != null ) {
				postProcessProperty();
				// The value built by the nested elements arrives as inner unless a subclass set
				// propertyValue in postProcessProperty.
				currentSetter.invoke(object, propertyValue == null ? inner : propertyValue);
			}
			currentSetter = null;
			propertyValue = null;
		} else {
			throw new RuntimeException(
					new StringBuilder().append('[').append(this.getClass().getName()).append(']').
					append(" Unsupported tag: ").append(loName).toString());
		}
		return res;
	}

	@Override
	public boolean provides(String tag) {
		boolean res = false;
		for ( String ownTag : TAGS ) {
			if ( ownTag.equals(tag) ) {
				res = true;
				break;
			}
		}
		if ( !res ) res = aliases == null ? false : aliases.get(tag) != null;
		return res;
	}

	@Override
	public List<String> providedTags() {
		List<String> res = new ArrayList<String>();
		res.addAll(TAGS);
		if ( aliases != null ) {
			Collection<String> keys = aliases.keySet();
			res.addAll(keys);
		}
		return res;
	}

	/**
	 * Subclass hooks: the first runs just before an object is registered, the second just before a
	 * pending setter is invoked.
	 */
	protected void postProcessObject() {
	}
	protected void postProcessProperty() {
	}
	
	/**
	 * Add a tag alias for a given set of provided tags.
	 * @param alias String to use as the tag for the XML file (Non-{@code null}).
	 * @param tag String to refer to a provided tag
	 */
	synchronized protected void addAlias(String alias, String tag) {
		// Only a tag this handler already provides can be aliased.
		if ( !provides(tag) ) throw new IllegalArgumentException("Unsupported tag: " + tag);
		if ( alias == null || alias.length() == 0 ) throw new IllegalArgumentException("Bad alias: " + alias);
		if ( aliases == null ) aliases = new HashMap<String, String>();
		aliases.put(alias, tag);
	}

	void createObject(Attributes atts, Type[] supType, Object o) throws Exception {
		createObject(atts, supType, o, false);
	}
	
	void createObject(Attributes atts, Type[] supType, Object o, boolean skipIdCheck) throws Exception {
		boolean acceptProxies = MetaDataFactoryHelper.isAcceptingProxies(atts);
		// A true attribute wins; otherwise a supplied ProxiedObjectsUser decides.
		if ( !acceptProxies && o instanceof ProxiedObjectsUser ) acceptProxies = ((ProxiedObjectsUser)o).isAcceptingProxies();
		
		if ( !skipIdCheck ) {
			id = MetaDataFactoryHelper.extractId(atts);
			// An already registered id skips the element: no instance is made and no setters run.
			if ( MetaDataManager.contains(id) ) return;
		} 
		Class<?> clazz = null;
		if ( o != null ) {
			object = o;
		} else {
			String className = atts.getValue(OBJECT_ATTR_CLASS);
			MetaDataFactoryHelper.checkAvailable(OBJECT_ATTR_CLASS, className);
			clazz = Class.forName(className);
			object = clazz.newInstance();
		}
		int attsCount = atts.getLength();
		// Every attribute is passed to inject as a literal value under its qualified name, so the
		// object needs a one-parameter public setter for each.
		for ( int i = 0; i < attsCount; i++ ) {
			MetaDataFactoryHelper.inject(object, atts.getQName(i), atts.getValue(i), false, acceptProxies);
		}
	}
	/**
	 * Sets a property on the current object, if there is one.
	 * @param atts
	 * @return the setter's parameter type when the value is given by nested elements, else {@code null}
	 * @throws Exception
	 */
	Type createProperty(Attributes atts) throws Exception {
		Type res = null;
		if ( object != null ) {
			res = setObjectProperty(atts);
		}
		return res;
	}

	Type setObjectProperty(Attributes atts) throws MetaDataFactoryException {
		Type res = null;
		String name = atts.getValue(PROPERTY_ATTR_NAME);
		MetaDataFactoryHelper.checkAvailable(PROPERTY_ATTR_NAME, name);
		String value = atts.getValue(MetaDataFactoryHelper.ATTR_VALUE);
		boolean refid = false;
		// value takes precedence over refid; when both are missing, value stays null and the
		// property expects nested content.
		if ( value == null ) {
			value = atts.getValue(MetaDataFactoryHelper.ATTR_REFID);
			refid = true;
		}
		boolean acceptProxies = MetaDataFactoryHelper.isAcceptingProxies(atts) || 
				object instanceof ProxiedObjectsUser && ((ProxiedObjectsUser)object).isAcceptingProxies();
		if ( value == null ) {
			Method setter = MetaDataFactoryHelper.getPublicSetter(name, object);
			Type[] paramTypes = setter.getGenericParameterTypes();
			MetaDataFactoryHelper.ensureLengthOne(paramTypes, name);
			res = paramTypes[0];
			boolean isGeneric = res instanceof ParameterizedType;
			Class<?> typeClass = (Class<?>) (isGeneric ? 
					((ParameterizedType)res).getRawType() : res);

			/* Only List and Map setters can take nested values */
			if (    List.class.isAssignableFrom(typeClass) ||
					Map.class.isAssignableFrom(typeClass)) {
				currentSetter = setter;
				
			} else throw new MetaDataFactoryException("Expected setter for: " + name + " to accept List or Map, accepts: " + typeClass);
			
		} else {
			// Converts the text with createObject, or resolves refid through MetaDataManager, and
			// calls the setter at once.
			MetaDataFactoryHelper.inject(object, name, value, refid, acceptProxies);
		}
		return res;
	}
}
