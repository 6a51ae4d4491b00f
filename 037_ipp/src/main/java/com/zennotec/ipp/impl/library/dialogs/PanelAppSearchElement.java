package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IPanel;

import java.util.Iterator;

/**
 * Combines some panels and some application elements.
 *  
 */
public class PanelAppSearchElement extends ParentSearchElement {

	/**
	 * Construct a new PanelAppSearchElement.
	 * 
	 * @param element the encapsulated element e.g. a Panel
	 */
	public PanelAppSearchElement ( IPanel element ) {
		// The parent is null, as for every ParentSearchElement; this element is a top-level entry.
		super ( element );
	}

	/**
	 * Returns the encapsulated element.
	 * 
	 * @return the panel from IPP
	 */
	public IPanel getPanel () {
		return getElement ();
	}
	
	/**
	 * Returns a child of this element that encapsulates the given application. 
	 * 
	 * @param app the searched application
	 * @return the child, or null if not found
	 */
	public AppParentSearchElement getParentScreen (IApplication app) {
		// Linear scan in insertion order. The first child whose element equals app is returned,
		// and null if none matches.
		for (Iterator iterator = children.iterator(); iterator.hasNext() ;) {
			SearchElement element = (SearchElement) iterator.next ();
			if ( (element instanceof AppParentSearchElement)
					&& (((AppParentSearchElement) element).getElement ().equals (app))) {
				return (AppParentSearchElement) element;
			}
		}
		return null;
	}
	
	/**
	 * Returns the name of the element.
	 * 
	 * @return the name of the panel
	 */
	public String getName () {
		return ((IPanel) element).getName ();
	}

	/**
	 * Returns the encapsulated element.
	 * 
	 * @return the panel from IPP
	 */
	public IPanel getElement () {
		return (IPanel) element;
	}
}
