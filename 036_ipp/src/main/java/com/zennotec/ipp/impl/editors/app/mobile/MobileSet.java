/*
 * Holds a set's display name, id and selected-all flag. clone copies all three values into a new
 * set.
 */
package com.zennotec.ipp.impl.editors.app.mobile;

import com.zennotec.ipp.editors.core.Messages;

/**
 * @description Sets of active elements.
 */
public class MobileSet {

	/**
	 * Prefix text taken from the message bundle when the class loads.
	 */
	public static final String MOBILE_SET_NAME_PREFIX = Messages.getString("editors.mobile.set.name");

	private String name;
	private Integer id;
	private Boolean isSelectedAll;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Boolean isSelectedAll() {
		return isSelectedAll;
	}

	public void setSelectedAll(boolean isSelectedAll) {
		this.isSelectedAll = isSelectedAll;
	}

	/**
	 * Unboxes id and isSelectedAll and copies name, so it throws NullPointerException if any of
	 * them is still unset.
	 */
	public MobileSet clone() {
		MobileSet clone = new MobileSet();
		clone.setId(new Integer(this.id.intValue()));
		clone.setName(new String(this.name));
		clone.setSelectedAll(new Boolean(this.isSelectedAll.booleanValue()));
		return clone;
	}
}
