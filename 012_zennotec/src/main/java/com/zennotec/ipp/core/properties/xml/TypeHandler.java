/*
 * Parses type elements into property Type objects and nested range elements into Interval objects
 * attached to the current type. The type tag is an alias of object, so the inherited endElement
 * registers it; range is handled wholly here and returns the interval as the value for an
 * enclosing property.
 */
package com.zennotec.ipp.core.properties.xml;

import com.zennotec.ipp.core.properties.Interval;
import com.zennotec.ipp.core.properties.Type;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * This handler supports the XML for property types.
 *
 */
public class TypeHandler extends ObjectHandler {
	private static final String TYPE_TAG = "type";
	private static final String RANGE_TAG = "range";

	private Type type;
	private Interval range;
	
	public TypeHandler() {
		super.addAlias(TYPE_TAG, OBJECT_TAG);
	}
	
	@Override
	public java.lang.reflect.Type[] startElement(String loName, Attributes atts, java.lang.reflect.Type[] supType)
			throws Exception {
		java.lang.reflect.Type[] res = null;
		if ( TYPE_TAG.equals(loName) ) {
			type = new Type();
			createObject(atts, supType, type);
		} else if ( RANGE_TAG.equals(loName) ) {
			// Needs an earlier type element in this handler, since the interval is built from the
			// current type's getType() and attached to it at once.
			range = new Interval(type.getType());
			
			int attsCount = atts.getLength();
			for ( int i = 0; i < attsCount; i++ ) {
				MetaDataFactoryHelper.inject(range, atts.getQName(i), atts.getValue(i), false, false);
			}
			
			type.setInterval(range);
		} else {
			super.startElement(loName, atts, supType);
		}
		return res;
	}

	@Override
	public Object endElement(String loName, Object inner) throws Exception {
		Object res = null;
		if ( RANGE_TAG.equals(loName) ) {
			res = range;
		} else res = super.endElement(loName, inner);
		return res;
	}

	@Override
	public boolean provides(String tag) {
		return super.provides(tag) || RANGE_TAG.equals(tag);
	}

	@Override
	public List<String> providedTags() {
		List<String> res = super.providedTags();
		// super.providedTags builds a new list, so adding here leaves the shared TAGS unchanged.
		res.add(RANGE_TAG);
		return res;
	}	
}
