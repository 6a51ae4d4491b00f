/*
 * Pairs a combo box position with its displayed text and the value behind it, so a selection index
 * can be mapped to a value and a value back to an index.
 */
package com.zennotec.ipp.impl.editors.app.irremote;

public class ComboElement {
	
	/**
	 * Must equal the item's position in the combo, because the dialog passes it straight to
	 * select.
	 */
	private int index;
	private String visualisation;
	private Object value;
	
	public ComboElement(int index, String visualisation, Object value) {
		super();
		this.index = index;
		this.visualisation = visualisation;
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getVisualisation() {
		return visualisation;
	}

	public void setVisualisation(String visualisation) {
		this.visualisation = visualisation;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	
}
