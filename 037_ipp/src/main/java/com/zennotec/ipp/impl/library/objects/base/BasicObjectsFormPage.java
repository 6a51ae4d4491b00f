/*
 * Shows a LibraryElementsComposite for the selected object and installs one context menu on both
 * the parent and the elements composite. setElementsForView turns the object's kind into a numeric
 * type code and asks the elements composite to rebuild while DoManager history recording is
 * paused. The ActionsFactory is made in createMainFields and gets the selected object whenever the
 * selection is set or the menu opens. dispose releases the elements composite, takes the menu off
 * the parent if it is still installed there, and clears references.
 */
package com.zennotec.ipp.impl.library.objects.base;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.common.LibraryTabComposite;
import com.zennotec.ipp.impl.library.common.forms.LibraryFormPage;
import com.zennotec.ipp.impl.library.objects.base.actions.ActionsFactory;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * BasicObjectsFormPage  
 * 
 *
 */
public class BasicObjectsFormPage extends LibraryFormPage implements ISelectionChangedListener, IMenuListener {

	
	Composite parent;
	String title;
	
	private Menu fContextMenu;
	private MenuManager menuMgr;
	
	protected ActionsFactory actionsFactory;
	LibraryElementsComposite elementsComposite;
	private LibraryArea library;
	IObject selObject=null;
	
	/**
	 * Passed unchanged to LibraryElementsComposite; the four-argument constructor uses 0.
	 */
	int type=0;
	
	/**
	 * BasicObjectsFormPage Constructor
	 * 
	 * @param tabComposite
	 * @param parent
	 * @param title
	 * @param library
	 */
	public BasicObjectsFormPage(LibraryTabComposite tabComposite, Composite parent, String title, LibraryArea library) {
		this(tabComposite,parent,title,0,library);
	}
	
	/**
	 * BasicObjectsFormPage Constructor
	 * 
	 * @param tabComposite
	 * @param parent
	 * @param title
	 * @param type
	 * @param library
	 */
	public BasicObjectsFormPage(LibraryTabComposite tabComposite, Composite parent, String title,int type, LibraryArea library) {
		super(tabComposite,parent, title);
		this.parent=parent;
		this.title = title;
		this.type=type;
		this.library = library;
		
		// The menu is emptied before each show and refilled by menuAboutToShow; it is installed on
		// the parent here and on the elements composite in createMainFields.
		menuMgr = new MenuManager("ElementsPopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this);
		fContextMenu = menuMgr.createContextMenu(parent);
		parent.setMenu(fContextMenu);
	}

	public void setEditable(boolean state) {
	}

	public void setEnabled(boolean enabled) {
	}	
	

	public String getTitle() {
		return title;
	}

	@Override
	public Control createMainFields(Composite container) {
		// The factory is created here, so setElementsForView and the menu listener need
		// createMainFields to have run.
		this.actionsFactory = new ActionsFactory(getControl());
		container.setBackground(ColorHolder.libraryBackgroundColor);
		
		elementsComposite = new LibraryElementsComposite(container,this.type, this.library);
		elementsComposite.setMenu(fContextMenu);
		
		// Replays the object stored earlier, which may be null, to fill the new composite.
		this.setElementsForView(selObject);
		
		return container;
	}

	/**
	 * setElementsForView(IObject elObject)
	 * 
	 * @param elObject
	 */
	public void setElementsForView(IObject elObject)
	{
		this.selObject=elObject;
		this.actionsFactory.setIObject(this.selObject);
		// Type codes: 2 for null or any other object, 5 for a P9 panel, 6 for other panels, 4 for
		// screens and 3 for the welcome screen. For example, a welcome IScreen first gets 4, which
		// is then replaced by 3.
		int tmpType=2;
		if(this.selObject instanceof IPanel)
		{
			IPanel.Types pType = ((IPanel)selObject).getPanelType();
			if(pType == IPanel.Types.P9)
			{
				tmpType=5;
			}
			else
			{
				tmpType=6;
			}
		}
		else if(this.selObject instanceof IScreen)
		{
			tmpType=4;
			IScreen screen = (IScreen)this.selObject;
			if(screen.getScreenType() ==  IScreen.Types.WELCOME_SCREEN){
				tmpType = 3;
			}
		}
		
		// Before createMainFields the object is only stored. Recording is paused so that building
		// the elements adds nothing to the undo history, then resumed for later edits.
		if(this.elementsComposite!=null)
		{
			DoManager.getInstance().stopAddToHistoryState();
			this.elementsComposite.createElementsForType(this.selObject,tmpType);	
			DoManager.getInstance().startAddToHistoryState();
		}
		
	}
	
	public void selectionChanged(SelectionChangedEvent event) 
	{
		// Selection changes only refresh the global action handlers; selObject stays as it is.
		this.actionsFactory.updateGlobalActionHandlers();
	}

	public void menuAboutToShow(IMenuManager manager) {
		this.actionsFactory.setIObject(selObject);
		this.actionsFactory.prepareMenu(manager);
	}
	
	/**
	 * setUsedApplicationContainer(IObject,boolean)
	 * 
	 * @param object
	 * @param isUsed
	 */
	public void setUsedApplicationContainer(IObject object, boolean isUsed)
	{
		// Needs the elements composite built in createMainFields.
		this.elementsComposite.setUsedApplicationContainer(object, isUsed);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		if(this.elementsComposite != null) {
			this.elementsComposite.dispose();
			this.elementsComposite = null;
		}
		if(this.menuMgr != null) {
			this.menuMgr.removeMenuListener(this);
			// The parent's menu is cleared only while it is still this page's menu, so a menu
			// installed there by another owner stays in place.
			if(this.parent != null && !this.parent.isDisposed() && this.parent.getMenu() == this.fContextMenu) {
				this.parent.setMenu(null);
			}
			this.menuMgr.dispose();
		}
		this.library = null;
		this.parent = null;
		this.selObject = null;
		
		this.menuMgr = null;
		this.fContextMenu = null;
	}
	
}
