package com.zennotec.ipp.library.actions.base;

import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.impl.library.common.LibraryTabComposite;
import com.zennotec.ipp.impl.library.common.forms.IFormPage;
import com.zennotec.ipp.impl.library.common.forms.LibraryFormPage;
import com.zennotec.ipp.library.actions.ActionsViewComposite;

import java.util.Hashtable;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Library form page holding the content group for the scene interface
 */
public class SceneFormPage extends LibraryFormPage {

	LibraryTabComposite tabComposite;
	AddressesTabComposite addressTab;
	String title;
	ActionsViewComposite actionsView;
	Composite container=null;
	Composite mainComposite=null;

	/**
	 * Maps a page title to its page. This page registers itself in createMainFields.
	 */
	private Hashtable<String, SceneFormPage> table = new Hashtable<String, SceneFormPage>();

	/**
	 * Scene form page constructor.
	 * @param parent The parent editor object.
	 * @param addressTab The addresses tab page.
	 * @param name The page title.
	 * @param actionsView The actions view.
	 */
	public SceneFormPage(LibraryTabComposite parent,
			AddressesTabComposite addressTab, String name,
			ActionsViewComposite actionsView) {
		super(parent, null, name);
		this.tabComposite = parent;
		this.addressTab = addressTab;
		this.title = name;
		this.actionsView = actionsView;
	}

	/**
	 * Enables the form for editing
	 * @param state True or false.
	 */
	public void setEditable(boolean state) {
	}

	/**
	 * Enables the editor page.
	 * @param en True to enable, false to disable.
	 */
	public void setEnabled(boolean en) {
	}

	/**
	 * Triggered when the page becomes invisable
	 * @param page The new page object.
	 * @return True if the page becomes invisable, false if not.
	 * @see IFormPage#becomesInvisible(IFormPage)
	 */
	@Override
	public boolean becomesInvisible(IFormPage page) {
		boolean invisable = super.becomesInvisible(page);
		if (this.actionsView != null) {
			this.actionsView.setEnabled(false);
		}
		
		return invisable;
	}
	
	/**
	 * Tiggered when the page becomes visable
	 * @param page
	 * @see IFormPage#becomesVisible(IFormPage)
	 */
	@Override
	public void becomesVisible(IFormPage page) {
		super.becomesVisible(page);
		if (page != null) {
			// The lookup finds only a page whose createMainFields has already run under this
			// title, otherwise sp is null.
			SceneFormPage sp = this.table.get(this.getTitle());

			if (sp != null && sp.actionsView != null) {
				this.actionsView = sp.actionsView;
				this.actionsView.setEnabled(false);
			}
		}
	}

	/**
	 * Returns the page title
	 * @return The title.
	 */
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * Creates all the controls in the form.
	 * Places the previously set main fields into the given container.
	 * 
	 * @see LibraryFormPage#createMainFields(Composite)
	 */
	@Override
	public Control createMainFields(Composite container) {
		// the current background for the node view.
		Color color = ColorHolder.libraryBackgroundColor;
		
		container.setBackground(color);
				

		// move the main fields into the container
 		if(this.mainComposite!=null)
 			this.mainComposite.setParent(container);
		
		// mainComposite is moved here only if setMainFields was called before this method. Setting
		// it later does not reparent it.
		container.setFocus();
		// becomesVisible relies on this entry to find the page by its title.
		table.put(this.getTitle(), this);
		this.container=container;
		return container;
	}

	/**
	 * If the container does not exist yet, the scene page is shown so that its fields get created.
	 * The group addresses page is always shown afterwards. The result is null if showing the page
	 * did not create the container.
	 */
	public Composite getSceneControl(){
		if(this.container==null)
			this.tabComposite.showPage(LibraryTabComposite.SCENE_PAGE);
		this.tabComposite.showPage(LibraryTabComposite.GROUP_ADRS_PAGE);
		
		return this.container;
	}
	
	public void setMainFields(Composite mainComposite) {
		this.mainComposite=mainComposite;
	}

}
