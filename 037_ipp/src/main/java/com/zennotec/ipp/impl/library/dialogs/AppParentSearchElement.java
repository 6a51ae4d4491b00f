/*
 * Parent node of the search tree for one application, exposing that application and its name.
 */
package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.core.objects.IApplication;

/**
 * the tree application parent nodes
 */
public class AppParentSearchElement extends ParentSearchElement
{
	/**
	 * constructor
	 * 
	 * constructs the parent.
	 */
	public AppParentSearchElement( ParentSearchElement parent, IApplication thisApp)
	{
		// The superclass constructor used here takes only the element, so the parent link is set
		// on the inherited field afterwards.
		super(  thisApp);
		super.parent = parent;
	}	
	
	@Override
	public String getName()
	{
		return ((IApplication) element).getName();
	}

	@Override
	public IApplication getElement()
	{
		return (IApplication) element;
	}
}
