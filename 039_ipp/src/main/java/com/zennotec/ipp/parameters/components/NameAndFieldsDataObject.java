package com.zennotec.ipp.parameters.components;

import com.zennotec.ipp.core.properties.PropertyDescriptor;

/**
 * One row of the sub-page table of a grid/swap screen: the sub-page name, its field count and the
 * index of its state count within the allowed values of its STATES property.
 */
public class NameAndFieldsDataObject {

	private String name;
	private String fields;
	private int stateIndex;
	private PropertyDescriptor pd;

	/**
	 * A row with a name only.
	 * @param name sub-page name
	 */
	public NameAndFieldsDataObject(String name) {
		this(name, null, -1, null);
	}

	/**
	 * @param name sub-page name
	 * @param fields field count shown in the row
	 * @param stateIndex index of the value in the allowed values of pd, -1 for none
	 * @param pd the STATES property of the sub page
	 */
	public NameAndFieldsDataObject(String name, String fields, int stateIndex, PropertyDescriptor pd) {
		this.name = name;
		this.fields = fields;
		this.stateIndex = stateIndex;
		this.pd = pd;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFields() {
		return fields;
	}

	public int getStateIndex() {
		return stateIndex;
	}

	public void setIndex(int stateIndex) {
		this.stateIndex = stateIndex;
	}

	public PropertyDescriptor getPD() {
		return pd;
	}
}
