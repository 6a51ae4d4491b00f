package com.zennotec.ipp.impl.editors.app.irremote;

import com.zennotec.ipp.core.objects.GroupAddress;

/**
 * This package-private class associates a Group Address Object to a value. 
 */
class GroupAddressStructure {

	/**
	 * Set only in the constructor; with no setters the pair cannot change after creation.
	 */
	private GroupAddress ga;
	
	private Object value;
	
	GroupAddressStructure(GroupAddress ga, Object value) {
		super();
		this.ga = ga;
		this.value = value;
	}
	
	public GroupAddress getGa() {
		return ga;
	}
	
	public Object getValue() {
		return value;
	}
	

}
