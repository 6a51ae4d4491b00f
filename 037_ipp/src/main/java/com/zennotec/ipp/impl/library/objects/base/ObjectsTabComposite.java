/*
 * Holds a two-tab library view: a controls page, set as the first page, and an applications page,
 * both added before createPartControl builds the tab widgets. Selection updates go to both pages,
 * controls first. The enabled state and the used-container flag go only to the applications page.
 */
package com.zennotec.ipp.impl.library.objects.base;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.common.LibraryTabComposite;

import org.eclipse.swt.widgets.Composite;

public class ObjectsTabComposite {

	ControlsFormPage controlsFormPage;
	ApplicationsFormPage applicationsFormPage;
	
	LibraryTabComposite tabComposite;
	
	public ObjectsTabComposite(Composite parent, LibraryArea library) {
		tabComposite = new LibraryTabComposite(parent);
		tabComposite.setFirstPageId(LibraryTabComposite.CONTROLS_PAGE);
		
		// Both pages are created with a null parent and receive parent only through the tab
		// composite.
		controlsFormPage = new ControlsFormPage(tabComposite, null, LibraryTabComposite.CONTROLS_PAGE, library);
		tabComposite.addPage(LibraryTabComposite.CONTROLS_PAGE, controlsFormPage);
		
		applicationsFormPage = new ApplicationsFormPage(tabComposite, null, LibraryTabComposite.APPLICATIONS_PAGE, library);
		tabComposite.addPage(LibraryTabComposite.APPLICATIONS_PAGE, applicationsFormPage);

		tabComposite.createPartControl(parent);
		
	}

	public void setElementsForView(IObject elObject) {
		controlsFormPage.setElementsForView(elObject);
		applicationsFormPage.setElementsForView(elObject);
	}

	public void setElementsBasicChanges(IObject elObject) {
		
		controlsFormPage.setElementsBasicChanges(elObject);
		applicationsFormPage.setElementsBasicChanges(elObject);
		
	}
	
	public void setElementCRefsTemplates(IObject elObject, boolean template) {
		controlsFormPage.setElementCRefsTemplates(elObject, template);
		applicationsFormPage.setElementCRefsTemplates(elObject, template);
	}

	public void setApplicationsEnabled(boolean enabled) {
		applicationsFormPage.setEnabled(enabled);
	}

	/**
	 * Return true if the second tab panel is visible 
	 * and selected
	 * @return true if the applications page is the current page
	 */
	public boolean isSecondVisible() {
		// Compares by identity with the page object registered as the applications tab.
		if (tabComposite.getCurrentPage() == applicationsFormPage)
			return true;
		
		return false;
	}

	/**
	 * Method sets the flag which indicates if the 
	 * application container is already used
	 * @param object
	 * @param isUsed
	 */
	public void setUsedApplicationContainer(IObject object, boolean isUsed) {
		applicationsFormPage.setUsedApplicationContainer(object, isUsed);
	}

	/**
	 * Disposes the applications page before the controls page; the tab composite is only
	 * dereferenced here, not disposed.
	 */
	public void dispose() {
		if (applicationsFormPage != null)
			applicationsFormPage.dispose();
		
		if (controlsFormPage != null)
			controlsFormPage.dispose();
		if (tabComposite != null)
			tabComposite = null;
		
	}

}
