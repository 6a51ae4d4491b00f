/*
 * Wraps an ObjectsTabComposite inside the expand bar's control composite and passes every element,
 * template, cross-reference and application-container call straight to it. The tab composite is
 * built once in the constructor and released in dispose(), after which the forwarding methods have
 * nothing to call.
 */
package com.zennotec.ipp.impl.library.objects;

import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.objects.base.ObjectsTabComposite;

/**
 * ObjectsViewComposite 
 * 
 *
 */
public class ObjectsViewComposite extends DefaultExpandComposite 
{
	ObjectsTabComposite tabComposite = null;
	String projectName;
	LibraryArea library;
	IPExpandBar bar;
	
	/**
	 * Constructor
	 * 
	 * @param library
	 * @param bar 
	 */
	public ObjectsViewComposite(LibraryArea library,IPExpandBar bar)
	{
		super(bar.getControlComposite());
		this.library = library;
		this.bar = bar;
		// expandComposite is prepared by the superclass constructor from the bar's control
		// composite, so the tab composite is nested inside the bar's area.
		this.tabComposite = new ObjectsTabComposite(expandComposite,library);
	}
	
	/**
	 * 
	 * @param elObject
	 */
	public void setElementsForView(IObject elObject)
	{
		this.tabComposite.setElementsForView(elObject);
	}
	
	/**
	 * Set Elements and BasicObjectsFormPage 
	 * 
	 * @param elObject
	 */
	public void setElementsBasicChanges(IObject elObject)
	{
		this.tabComposite.setElementsBasicChanges(elObject);
	}
	
	/**
	 * Set Elements and CRefs/Templates
	 * 
	 * @param elObject
	 * @param template
	 */
	public void setElementCRefsTemplates(IObject elObject,boolean template)
	{
		this.tabComposite.setElementCRefsTemplates(elObject,template);
	}
		
	/**
	 * Set Enabled Appl. Container 
	 * @param enabled
	 */
	public void setApplicationsEnabled(boolean enabled)
	{
		this.tabComposite.setApplicationsEnabled(enabled);
	}
	
	
	public boolean isApplicationsVisible()
	{
		// Applications visibility is reported as the visibility of the tab composite's second
		// page.
		return this.tabComposite.isSecondVisible();
	}
	
	public void setUsedApplicationContainer(IObject object, boolean isUsed)
	{
		this.tabComposite.setUsedApplicationContainer(object, isUsed);
	}
	
	@Override
	public void dispose() {
		// The null check makes a repeated dispose() do nothing.
		if(this.tabComposite != null) {
			this.tabComposite.dispose();
			this.tabComposite = null;
		}
	}
}
