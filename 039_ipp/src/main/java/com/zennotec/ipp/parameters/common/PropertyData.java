/*
 * Pairs a property descriptor with the SWT control that edits it and a byte type tag. The
 * two-argument constructor uses DEFAULT_TYPE, and all three fields stay mutable through setters.
 * PropertiesEditorDialog reads only the descriptor, from which it gets the numbered helper.
 */
package com.zennotec.ipp.parameters.common;

import com.zennotec.ipp.core.properties.PropertyDescriptor;

import org.eclipse.swt.widgets.Control;

public class PropertyData {

	/**
	 * Values for the type field; neither the constructor nor setType checks that a value falls
	 * within 0 to 6.
	 */
	public static final byte DEFAULT_TYPE		    = 0;
	public static final byte ICON_TYPE 		    	= 1;
	public static final byte COLOR_TYPE				= 2;
	public static final byte RESOURCE_TYPE  		= 3;
	public static final byte APPLICATION_TYPE       = 4;
	public static final byte SCREEN_TYPE            = 5;
	public static final byte DIALOG_TYPE            = 6;

	/** Property*/
	private PropertyDescriptor prop;

	/** SWT Control*/
	private Control swtControl;

	/** property type*/
	private byte type;

	public PropertyData(PropertyDescriptor prop,Control control) {
		this(prop, control, DEFAULT_TYPE);
	}

	public PropertyData(PropertyDescriptor prop,Control control, byte type) {
		this.prop = prop;
		this.swtControl = control;
		this.type = type;
	}

	public PropertyDescriptor getProp() {
		return prop;
	}

	public void setProp(PropertyDescriptor prop) {
		this.prop = prop;
	}

	public Control getSwtControl() {
		return swtControl;
	}

	public void setSwtControl(Control swtControl) {
		this.swtControl = swtControl;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}
}
