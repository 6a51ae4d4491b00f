/*
 * Parses the pg element as an alias of the object tag, building a PropertyDescriptorGroup that the
 * inherited code fills from attributes and registers under its id; other tags go to ObjectHandler.
 */
package com.zennotec.ipp.core.properties.xml;

import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;

import java.lang.reflect.Type;

import org.xml.sax.Attributes;

/**
 * This handler supports the XML for {@link PropertyDescriptorGroup}.
 *
 */
public class PropertyGroupHandler extends ObjectHandler {
	private static final String PG_TAG = "pg";
	
	private PropertyDescriptorGroup pdg;
	
	public PropertyGroupHandler() {
		super.addAlias(PG_TAG, OBJECT_TAG);
	}
	
	@Override
	public Type[] startElement(String loName, Attributes atts, Type[] supType) throws Exception {
		Type[] res = null;
		if ( PG_TAG.equals(loName) ) {
			pdg = new PropertyDescriptorGroup();
			createObject(atts, supType, pdg);
		} else {
			super.startElement(loName, atts, supType);
		}
		return res;
	}
}
