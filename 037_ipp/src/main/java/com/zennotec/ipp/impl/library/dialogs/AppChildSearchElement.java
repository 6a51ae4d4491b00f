/*
 * Leaf node of the application search tree that wraps one application, takes its name from that
 * application and reports itself as a non-parent.
 */
package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.core.objects.IApplication;

/**
 * Manages the application children tree entities.
 */
public class AppChildSearchElement extends SearchElement
{
	/**
	 * constructor
	 * 
	 * constructs the child.
	 */
	public AppChildSearchElement( ParentSearchElement parent, IApplication element)
	{
		super( parent, element);
	}

	@Override
	public String getName()
	{
		// The cast holds because the only constructor accepts an IApplication as the element.
		return ((IApplication) element).getName();
	}
	
	@Override
	public IApplication getElement()
	{
		return (IApplication) element;
	}

	@Override
	public boolean isParent()
	{
		return false;
	}
}
