/*
 * A folder node whose imported state comes from its children. It allows a new level only when it
 * is a plain or internal main-level folder.
 */
package com.zennotec.ipp.library.actions.base;

public class AddressesElementFolder extends AddressesElementImpl {

	public AddressesElementFolder(AddressesElement parent, String name) {
		super(parent, name);
	}
	
	public AddressesElementFolder(AddressesElement parent, String name, int kind) {
		super(parent, name, kind);
	}
	
	public boolean canAddLevel(){
		return ((kind == AddressesElement.GROUP_MAIN_LEVEL) ||
				(kind == AddressesElement.INTERNAL_GROUP_MAIN_LEVEL));
	}
	
	@Override
	public boolean isImported() {
		// Returns true as soon as one child reports imported; a null or empty child list gives
		// false. The check recurses through sub-folders.
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				AddressesElement adrEl = children.elementAt(i);
				if (adrEl.isImported()) return adrEl.isImported(); 
			}
		}
		return false;
	}
}
