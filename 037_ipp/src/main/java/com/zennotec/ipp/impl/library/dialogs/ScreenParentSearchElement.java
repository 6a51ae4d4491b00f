package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.core.objects.IObject;

/**
 * Parent search element for a screen.
 * 
 *
 */	
public class ScreenParentSearchElement extends ParentSearchElement {

	/**
	 * Construct a new ScreenParentSearchElement.
	 * 
	 * @param parent the panel that contains this element
	 * @param element the encapsulated element e.g. a screen
	 */
	public ScreenParentSearchElement (ParentSearchElement parent, IObject element) {
		super (element);
		// The super constructor passes a null parent, so the parent field is set here after that
		// call.
		this.parent = parent;
	}

	/**
	 * @return the name of the element
	 */
	public String getName () {
		return ((IObject) element).getName ();
	}

	/**
	 * Returns the encapsulated element.
	 * 
	 * @return the element from IPP
	 */
	public IObject getElement () {
		return (IObject) element;
	}
}
