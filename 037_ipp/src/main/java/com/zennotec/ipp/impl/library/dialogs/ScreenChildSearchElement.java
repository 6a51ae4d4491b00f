package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.core.objects.IScreen;

/**
 * 
 *
 * Children of ParentSearchElement
 */
public class ScreenChildSearchElement extends SearchElement {
	
	/**
	 * Construct a new ScreenChildSearchElement.
	 * 
	 * @param parent the parent of the element
	 * @param element the encapsulated screen
	 */
	public ScreenChildSearchElement (ParentSearchElement parent, IScreen element) {
		super (parent, element);
	}
	
	/**
	 * @return the name of the element
	 */
	public String getName () {
		// The constructor accepts only an IScreen, so this cast always holds.
		return ((IScreen) element).getName ();
	}

	/**
	 * @return false, as this element has no children.
	 */
	public boolean isParent () {
		// A leaf: screens found by a search are listed under a parent element.
		return false;
	}
	 
	/**
	 * Returns the encapsulated element.
	 * 
	 * @return the object from IPP
	 */
	public IScreen getElement () {
		return (IScreen) element;
	}
}
