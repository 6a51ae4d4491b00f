/*
 * Parses property descriptor elements. Each of twelve short tags is an alias of the object tag and
 * creates a fixed concrete PropertyDescriptor type, which is handed to the inherited createObject
 * in place of a class attribute. ObjectHandler then sets the attributes, handles nested property
 * elements and, at the closing tag, registers the descriptor under its id. Plain object and
 * property tags fall through to the base handler unchanged.
 */
package com.zennotec.ipp.core.properties.xml;

import com.zennotec.ipp.core.properties.CPResourceDescriptor;
import com.zennotec.ipp.core.properties.DataTypePropertyDescriptor;
import com.zennotec.ipp.core.properties.HelperPropertyDescriptor;
import com.zennotec.ipp.core.properties.LocalizedListPropertyDescriptor;
import com.zennotec.ipp.core.properties.NumberedDependencyPropertyDescriptor;
import com.zennotec.ipp.core.properties.NumberedPTypesPropertyDescriptor;
import com.zennotec.ipp.core.properties.NumberedPropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorImpl;
import com.zennotec.ipp.core.properties.ValueFormatDescriptor;
import com.zennotec.ipp.core.properties.VarLenListPropertyDescriptor;
import com.zennotec.ipp.core.properties.table.DPTablePropertyDescriptor;
import com.zennotec.ipp.core.properties.table.TablePropertyDescriptor;

import java.lang.reflect.Type;

import org.xml.sax.Attributes;

public class PropertyDescriptorHandler extends ObjectHandler {
	private static final String PD_TAG = "pd";
	private static final String HPD_TAG = "hpd";
	private static final String PD_LOC_TAG = "pd-loc";
	private static final String PD_DT_TAG = "pd-datatype";
	private static final String PD_RESOURCE_TAG = "pd-resource";
	private static final String PD_VALUE_FORMAT_TAG = "pd-valformat";
	private static final String PD_VAR_LEN_LIST_TAG = "pd-varlen-list";
	private static final String PD_TABLE_TAG = "pd-table";
	private static final String PD_DP_TABLE_TAG = "pd-dp-table";
	private static final String PD_NUMBERED_TAG = "pd-numbered";
	private static final String PD_NUMBERED_PTYPES_TAG = "pd-numbered-ptypes";
	private static final String PD_NUMBERED_DEP_TAG = "pd-numbered-dep";

	/**
	 * The descriptor most recently started; each descriptor tag replaces it.
	 */
	private PropertyDescriptor pd;

	/**
	 * Each alias must map to "object" so that the inherited endElement treats the closing tag as
	 * an object end and registers the descriptor.
	 */
	public PropertyDescriptorHandler() {
		super.addAlias(PD_TAG, OBJECT_TAG);
		super.addAlias(HPD_TAG, OBJECT_TAG);
		super.addAlias(PD_LOC_TAG, OBJECT_TAG);
		super.addAlias(PD_DT_TAG, OBJECT_TAG);
		super.addAlias(PD_RESOURCE_TAG, OBJECT_TAG);
		super.addAlias(PD_VALUE_FORMAT_TAG, OBJECT_TAG);
		super.addAlias(PD_VAR_LEN_LIST_TAG, OBJECT_TAG);
		super.addAlias(PD_TABLE_TAG, OBJECT_TAG);
		super.addAlias(PD_DP_TABLE_TAG, OBJECT_TAG);
		super.addAlias(PD_NUMBERED_TAG, OBJECT_TAG);
		super.addAlias(PD_NUMBERED_DEP_TAG, OBJECT_TAG);
		super.addAlias(PD_NUMBERED_PTYPES_TAG, OBJECT_TAG);
	}
	
	@Override
	public Type[] startElement(String loName, Attributes atts, Type[] supType) throws Exception {

		Type[] res = null;
		// Example: a pd-table element with id "t1" creates a TablePropertyDescriptor, checks that
		// "t1" is not yet registered, then calls a setter for each attribute.
		if ( PD_TAG.equals(loName) ) {
			pd = new PropertyDescriptorImpl();
			createObject(atts, supType, pd);
		} else if ( HPD_TAG.equals(loName) ) {
			pd = new HelperPropertyDescriptor();
			createObject(atts, supType, pd);
		} else if ( PD_LOC_TAG.equals(loName) ) {
			pd = new LocalizedListPropertyDescriptor();
			createObject(atts, supType, pd);
		} else if ( PD_DT_TAG.equals(loName) ) {
			pd = new DataTypePropertyDescriptor();
			createObject(atts, supType, pd);
		} else if ( PD_RESOURCE_TAG.equals(loName) ) {
			pd = new CPResourceDescriptor();
			createObject(atts, supType, pd);
		} else if ( PD_VALUE_FORMAT_TAG.equals(loName) ) {
			pd = new ValueFormatDescriptor();
			createObject(atts, supType, pd);
		} else if (  PD_VAR_LEN_LIST_TAG.equals(loName) ) {
			pd = new VarLenListPropertyDescriptor();
			createObject(atts, supType, pd);
		} else if (  PD_TABLE_TAG.equals(loName) ) {
			pd = new TablePropertyDescriptor();
			createObject(atts, supType, pd);
		} else if (  PD_DP_TABLE_TAG.equals(loName) ) {
			pd = new DPTablePropertyDescriptor();
			createObject(atts, supType, pd);
		} else if (  PD_NUMBERED_TAG.equals(loName) ) {
			pd = new NumberedPropertyDescriptor();
			createObject(atts, supType, pd);
		} else if (  PD_NUMBERED_DEP_TAG.equals(loName) ) {
			pd = new NumberedDependencyPropertyDescriptor();
			createObject(atts, supType, pd);
		} else if (  PD_NUMBERED_PTYPES_TAG.equals(loName) ) {
			pd = new NumberedPTypesPropertyDescriptor();
			createObject(atts, supType, pd);
		} else {
			// The base handler accepts "object" and "property" and throws a RuntimeException for
			// any other tag; this method returns null on every path.
			super.startElement(loName, atts, supType);
		}
		return res;
	}

	/**
	 * Checks that the descriptor has an editor and, unless it is a separator, a type.
	 */
	void postProcessPD() throws Exception {
		// The editor is queried with a null argument, and a descriptor without an editor is
		// rejected.
		PropertyDescriptor.PropertyEditor editor = pd.getEditorType(null);
		if ( editor == null ) throw new MetaDataFactoryException("Missing editor for property: " + id );
		// Separators are the one editor kind allowed without a data type; every other editor needs
		// getType to be non-null.
		if ( editor != PropertyDescriptor.PropertyEditor.SEPARATOR ) {
			PropertyDescriptor.DataType type = pd.getType();
			if ( type == null ) throw new MetaDataFactoryException("Missing type for property: " + id);
		}
	}
}
