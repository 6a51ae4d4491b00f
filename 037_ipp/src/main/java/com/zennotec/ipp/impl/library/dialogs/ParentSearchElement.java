package com.zennotec.ipp.impl.library.dialogs;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class of all parent search elements.
 * 
 *
 */
public abstract class ParentSearchElement extends SearchElement {
	
	/**Children of a ParentSearchElement*/
	protected List<SearchElement> children = new LinkedList<SearchElement> ();
	
	/**
	 * Construct a new ParentSearchElement.
	 * 
	 * @param element the encapsulated element e.g. a screen
	 */
	public ParentSearchElement ( Object element ) {
		// A parent element starts with no parent; ScreenParentSearchElement sets one afterwards.
		super ( null, element );
	}
	
	/**
	 * Adds the child to this element. It does nothing if
	 * this element is a child itself, therefore it should have no children.
	 * 
	 * @param child the child to be added
	 */
	public void add ( SearchElement child ) {
		// Guards against subclasses that override isParent to return false.
		if ( !isParent () ) 
			return;
		// A child already present (by equals) is ignored, and insertion order is kept.
		if ( !children.contains ( child ) ) {
			children.add ( child );
		}
	}

	/**
	 * Gets all children. If this element is a child itself,
	 * then it has no children and returns null.
	 * 
	 * @return the children of this elements
	 */
	protected List<SearchElement> getChildren () {
		if ( !isParent () ) 
			return null;
		// A read-only view; children are added only through add.
		return Collections.unmodifiableList ( children );
	}

	/**
	 * Gets a child of this element. If this element is a child itself,
	 * then it has no children and returns null.
	 * 
	 * @param index the index of the returned child
	 * @return the children with the index or null if index is too large
	 *  or this element is a child itself
	 */
	protected SearchElement getChild ( int index ) {
		if ( !isParent () ) 
			return null;
		// An index past the end yields null rather than an exception.
		if ( index < children.size () ) {
			return children.get ( index );
		}
		return null;
	}

	/**
	 * @return true, as this element can have children.
	 */
	public boolean isParent () {
		return true;
	}
}
