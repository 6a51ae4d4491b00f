/*
 * Builds a bottom-tab switcher with three library pages (basic objects, my templates and
 * cross-references) and routes element updates to them. Until createMainFields creates the pages,
 * setElementsForView only remembers the object; createMainFields passes it on once the pages
 * exist. setElementsBasicChanges reaches only the basic page, and setElementCRefsTemplates reaches
 * one of the other two, chosen by its flag.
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

/**
 * ApplicationsFormPage 
 * 
 *
 */
public class ApplicationsFormPage extends LibraryFormPage {

	
	Composite parent;
	String title;
	BasicObjectsFormPage basicObjsFormPage;
	MyTemplatesFormPage myTemplatesFormPage;
	CrossReferencesFormPage crossRefsFormPage;
	String elements= "";
	/**
	 * This is the last object given to setElementsForView; it is replayed after the pages are
	 * built and cleared on dispose.
	 */
	IObject elObject=null;
	private LibraryArea library;
	
	/**
	 * Constructor
	 * 
	 * @param tabComposite 
	 * @param parent 
	 * @param title 
	 * @param library
	 */
	public ApplicationsFormPage(LibraryTabComposite tabComposite, Composite parent, String title, LibraryArea library) {
		super(tabComposite,parent, title);
		this.parent=parent;
		this.title = title;
		this.library = library;
	}

	public void setEditable(boolean state) {
	}

	/**
	 * Forwards to all three pages, so createMainFields must have created them first.
	 */
	public void setEnabled(boolean enabled) {
		this.basicObjsFormPage.setEnabled(enabled);
		this.myTemplatesFormPage.setEnabled(enabled);
		this.crossRefsFormPage.setEnabled(enabled);
	}	

	public String getTitle() {
		return title;
	}

	@Override
	public Control createMainFields(Composite container) {
		// All margins and spacing are zero so the switcher fills the container edge to edge.
		container.setBackground(ColorHolder.libraryBackgroundColor);
	    GridLayout layout = new GridLayout();
	    layout.horizontalSpacing=0;
	    layout.verticalSpacing=0;
	    layout.marginLeft=0;
	    layout.marginRight=0;
	    layout.marginWidth=0;
	    layout.marginHeight=0;
	    layout.marginBottom=0;
	    layout.marginTop=0;
	    container.setLayout(layout);
	    
	    GridData data = new GridData(GridData.FILL_BOTH);
	    container.setLayoutData(data);
	    
	    // SWT.BOTTOM puts the tabs below the content, and the basic objects page is shown first.
	    LibraryTabComposite switchObjsComposite =new LibraryTabComposite(container,SWT.BOTTOM);
	    switchObjsComposite.setFirstPageId(LibraryTabComposite.BASIC_OBJECTS_PAGE);
	    
	    // Each page gets type 1 and this page's library, and is registered under the same id it
	    // was given as its title.
	    basicObjsFormPage = new BasicObjectsFormPage(switchObjsComposite,container,LibraryTabComposite.BASIC_OBJECTS_PAGE,1,this.library);
	    switchObjsComposite.addPage(LibraryTabComposite.BASIC_OBJECTS_PAGE,basicObjsFormPage);    
	    
	    myTemplatesFormPage = new MyTemplatesFormPage(switchObjsComposite,container, LibraryTabComposite.MY_TEMPLATES_PAGE,1,this.library);
	    switchObjsComposite.addPage(LibraryTabComposite.MY_TEMPLATES_PAGE, myTemplatesFormPage);	   
	    
	    crossRefsFormPage = new CrossReferencesFormPage(switchObjsComposite,container, LibraryTabComposite.CROSS_REFS_PAGE,1,this.library);
	    switchObjsComposite.addPage(LibraryTabComposite.CROSS_REFS_PAGE, crossRefsFormPage);
	    
	    // Builds the switcher's controls once all three pages are registered.
	    switchObjsComposite.createPartControl(container);	   
	   
	    // Replays an object that was set before the pages existed.
	    if(this.elObject!=null) this.setElementsForView(this.elObject);
	    
		return container;
	}

	/**
	 * setElementsForView(IObject elObject)
	 * 
	 * @param elObject
	 */
	public void setElementsForView(IObject elObject)
	{
		this.elObject=elObject;
		if(this.basicObjsFormPage!=null) this.basicObjsFormPage.setElementsForView(elObject);
		if(this.myTemplatesFormPage!=null) this.myTemplatesFormPage.setElementsForView(elObject);
		if(this.crossRefsFormPage!=null) this.crossRefsFormPage.setElementsForView(elObject);
	}
	
	/**
	 * SetElements and BasicChanges
	 * 
	 * @param elObject
	 */
	public void setElementsBasicChanges(IObject elObject)
	{
		 
		if(this.basicObjsFormPage!=null) this.basicObjsFormPage.setElementsForView(elObject);	
	}	
	
	/**
	 * SetElements and CRefs/Templates
	 * 
	 * @param elObject
	 * @param template
	 */
	public void setElementCRefsTemplates(IObject elObject,boolean template)
	{
		// true updates only My Templates and false only Cross References; for example, (obj, true)
		// leaves the cross-reference page unchanged.
		if(this.myTemplatesFormPage!=null&& template) this.myTemplatesFormPage.setElementsForView(elObject);
		if(this.crossRefsFormPage!=null&& !template) this.crossRefsFormPage.setElementsForView(elObject);	
	}	
	
	/**
	 * 	 
	 * @param object
	 * @param isUsed
	 */
	public void setUsedApplicationContainer(IObject object, boolean isUsed)
	{
		// Only the basic objects page shows used state, and it must exist, so this needs
		// createMainFields to have run.
		this.basicObjsFormPage.setUsedApplicationContainer(object, isUsed);
	}
	
	@Override
	public void dispose() {
		// Each child page is disposed only if it was created.
		super.dispose();
		if(this.basicObjsFormPage!= null) {
			this.basicObjsFormPage.dispose();
		}
		if(this.crossRefsFormPage!=null){
			this.crossRefsFormPage.dispose();
		}
		this.elObject = null;
		if(myTemplatesFormPage!= null) {
			this.myTemplatesFormPage.dispose();
		}
		
	}
	
}
