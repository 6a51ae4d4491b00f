package com.zennotec.ipp.core;

import com.zennotec.ipp.core.objects.IObject;

/**
 * We need to save statuses for Overview, Elements, and Actions views respective to each objectFile + template + IObject combination.
 * Here is where we store it.  This is a wrapper class for an IObject, which tracks which of Overview, Elements, or Actions files
 * are open/closing.
 */
public class ObjectLibraryDependence
{
	/**
	 * All three flags default to false, so the one-argument constructor starts with every file
	 * closed. The fields are package-private and can be changed from within the package without
	 * the setters.
	 */
	IObject object;
	boolean overview = false;
	boolean elements = false;
	boolean actions = false;
	
	/**
	 * Constructor.
	 * @param obj the IObject that is being tracked.
	 */
	public ObjectLibraryDependence(IObject obj)
	{
		object = obj;
	}
	
	/**
	 * Constructor.
	 * @param obj the IObject that is being tracked.
	 * @param overview indicates whether the overview file is open.
	 * @param elements indicates whether the elements file is open.
	 * @param actions indicates whether the actions file is open.
	 */
	public ObjectLibraryDependence(IObject obj, boolean overview, boolean elements, boolean actions)
	{
		// Stores the given states unchanged; no consistency between the three flags is enforced.
		object = obj;
		this.overview = overview;
		this.elements = elements;
		this.actions = actions;
	}
	
	/**
	 * Gets the object that is being tracked.
	 * @return the tracked object.
	 */
	public IObject getObject()
	{
		return object;
	}
	
	/**
	 * Gets the open/close status for the overview file.
	 * @return gets whether the overview file is open.
	 */
	public boolean isOverviewOpen()
	{
		return overview;
	}
	
	/**
	 * Sets the open/close status for the overview file.
	 * @param isOverview indicates whether the overview file is open.
	 */
	public void setOverviewOpen(boolean isOverview)
	{
		this.overview = isOverview;
	}

	/**
	 * Gets the open/close status for the elements file.
	 * @return gets whether the elements file is open.
	 */
	public boolean isElementsOpen()
	{
		return elements;
	}

	/**
	 * Sets the open/close status for the elements file.
	 * @param isElements indicates whether the elements file is open.
	 */
	public void setElementsOpen(boolean isElements)
	{
		this.elements = isElements;
	}

	/**
	 * Gets the open/close status for the actions file.
	 * @return gets whether the actions file is open.
	 */
	public boolean isActionsOpen()
	{
		return actions;
	}

	/**
	 * Sets the open/close status for the actions file.
	 * @param isActions indicates whether the actions file is open.
	 */
	public void setActionsOpen(boolean isActions)
	{
		this.actions = isActions;
	}
}
