package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;

/**
 * 
 *
 * Children of ParentSearchElement
 */
public class OperationSearchElement extends SearchElement {
	
	/**
	 * Construct a new OperationSearchElement
	 * 
	 * @param parent the parent of the element
	 * @param element the encapsulated element e.g. an operation
	 */
	public OperationSearchElement (ParentSearchElement parent, IObject element) {
		super (parent, element);
	}
	
	/**
	 * @return the name of the element
	 */
	public String getName () {
		// The constructor accepts any IObject, so this cast always holds.
		return ((IObject) element).getName ();
	}

	/**
	 * @return false, as this element has no children.
	 */
	public boolean isParent () {
		return false;
	}
	 
	/**
	 * Returns the encapsulated element.
	 * 
	 * @return the object from IPP
	 */
	public IOperation getElement () {
		// Throws ClassCastException if the element passed in is not an IOperation.
		return (IOperation) element;
	}
}
