/*
 * Wraps one model object as a row of the search result tree, with a display name and an optional
 * search parent that groups the row.
 */
package com.zennotec.ipp.impl.library.dialogs;

public abstract class SearchElement {
	protected Object element;
	protected ParentSearchElement parent;
	
	public SearchElement(ParentSearchElement parent, Object element) {
		this.element = element;
		this.parent = parent;
	}

	public abstract String getName();
	
	public Object getElement() {
		return element;
	}	
	
	public ParentSearchElement getParent() {
		return parent;
	}
	
	public void setParent(ParentSearchElement parent) {
		this.parent = parent;
	}
	
	public abstract boolean isParent();
}
