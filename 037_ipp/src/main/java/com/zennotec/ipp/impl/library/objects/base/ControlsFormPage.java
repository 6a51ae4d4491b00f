/*
 * Hosts three sub-pages (basic objects, my templates and cross references) in a tab composite with
 * its tabs at the bottom, and forwards enable state and selection changes to them.
 * createMainFields is the only place that assigns the three sub-page fields, so setEnabled and the
 * setElements methods must not run before it. The same LibraryArea is handed to every sub-page.
 * dispose releases each sub-page once and nulls its reference, so a repeated call skips work
 * already done.
 */
package com.zennotec.ipp.impl.library.objects.base;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.common.LibraryTabComposite;
import com.zennotec.ipp.impl.library.common.forms.LibraryFormPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ControlsFormPage extends LibraryFormPage {

	Composite parent;
	String title;
	
	BasicObjectsFormPage basicObjsFormPage;
	MyTemplatesFormPage myTemplatesFormPage;
	CrossReferencesFormPage crossRefsFormPage;
	private LibraryArea library;
	
	
	/** Creates a new instance of ControlsFormPage */
    public ControlsFormPage(LibraryTabComposite tabComposite, Composite parent, String title, LibraryArea library) {
    	super(tabComposite, parent, title);

    	this.parent = parent;
    	this.title = title;
    	this.library = library;
	}

	/**
	 * Editability is not forwarded here; only setEnabled reaches the sub-pages.
	 */
	public void setEditable(boolean state) {
	}

	public void setEnabled(boolean enabled) {
		
		// The sub-page fields are null until createMainFields has run, so calling this earlier
		// throws a NullPointerException.
		basicObjsFormPage.setEnabled(enabled);
		myTemplatesFormPage.setEnabled(enabled);
		crossRefsFormPage.setEnabled(enabled);
	}

	public String getTitle() {
		return this.title;
	}
	
	
	@Override
	public Control createMainFields(Composite container) {

		container.setBackground(ColorHolder.libraryBackgroundColor);
		
		// All spacing and margins are zero, so the tab composite fills the container edge to edge.
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginBottom = 0;
		layout.marginTop = 0;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

        //------------- tab for switching objects composite -------------        
        LibraryTabComposite switchObjsComposite = new LibraryTabComposite(container, SWT.BOTTOM);

		
		switchObjsComposite.setFirstPageId(LibraryTabComposite.BASIC_OBJECTS_PAGE);

        // Each sub-page gets the inner tab composite as its tab owner but the outer container as
        // its parent. It is registered under the same id it was created with.
        basicObjsFormPage = new BasicObjectsFormPage(switchObjsComposite, container, LibraryTabComposite.BASIC_OBJECTS_PAGE, library);
        switchObjsComposite.addPage(LibraryTabComposite.BASIC_OBJECTS_PAGE, basicObjsFormPage);

		myTemplatesFormPage = new MyTemplatesFormPage(switchObjsComposite, container, LibraryTabComposite.MY_TEMPLATES_PAGE, library);
        switchObjsComposite.addPage(LibraryTabComposite.MY_TEMPLATES_PAGE, myTemplatesFormPage);

		crossRefsFormPage = new CrossReferencesFormPage(switchObjsComposite, container, LibraryTabComposite.CROSS_REFS_PAGE, library);
		switchObjsComposite.addPage(LibraryTabComposite.CROSS_REFS_PAGE, crossRefsFormPage);

        
		// show 1st tab (basic objects composite)
		switchObjsComposite.createPartControl(container);
        // Returns the container it was given, not the tab composite.
        return container;
	}

	public void setElementsForView(IObject elObject) {

		basicObjsFormPage.setElementsForView(elObject);
		myTemplatesFormPage.setElementsForView(elObject);
		crossRefsFormPage.setElementsForView(elObject);
	}
	
	/** Refreshes only the basic objects page for the given {@link IObject}. */
    public void setElementsBasicChanges(IObject elObject) {

		basicObjsFormPage.setElementsForView(elObject);
	}
    
    /**
     * true refreshes only the templates page and false only the cross-references page; the basic
     * objects page is left as it is.
     */
    public void setElementCRefsTemplates(IObject elObject, boolean template) {
		if(template)
			myTemplatesFormPage.setElementsForView(elObject);
		else
			crossRefsFormPage.setElementsForView(elObject);
    		
    }

    @Override
    public void dispose()
    {
    	// The null checks let dispose run before createMainFields, or a second time, without
    	// failing.
    	if(basicObjsFormPage != null)
    	{
    		basicObjsFormPage.dispose();
    		basicObjsFormPage = null;
    	}
    	
    	if(myTemplatesFormPage != null)
    	{
    		myTemplatesFormPage.dispose();
    		myTemplatesFormPage = null;
    	}
    	
    	if(crossRefsFormPage != null)
    	{
    		crossRefsFormPage.dispose();
    		crossRefsFormPage = null;
    	}
    	library = null;
    	
        // The parent is disposed only after the sub-pages have been released.
        super.dispose();
    }
}
