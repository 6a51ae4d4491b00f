/*
 * A library form page that creates a MyTemplatesComposite in createMainFields and rebuilds it
 * whenever setElementsForView receives a new selection. A selection passed to setElementsForView
 * before createMainFields is only stored, and createMainFields then replays it. setEditable and
 * setEnabled do nothing.
 */
package com.zennotec.ipp.impl.library.objects.base;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.common.LibraryTabComposite;
import com.zennotec.ipp.impl.library.common.forms.LibraryFormPage;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MyTemplatesFormPage extends LibraryFormPage {

	Composite parent;
	String title;
	
	private IObject selObject = null;
	
	/**
	 * Passed to the composite as its type; stays 0 unless the five-argument constructor sets it.
	 */
	int type = 0;
	
	private LibraryArea library;
	
	MyTemplatesComposite templatesComposite = null;
	
	public MyTemplatesFormPage(LibraryTabComposite tabComposite, Composite parent, String title, LibraryArea library) {
		this(tabComposite, parent, title, 0, library);
	}
	
	public MyTemplatesFormPage(LibraryTabComposite tabComposite, Composite parent, String title, int type, LibraryArea library) {
		super(tabComposite, parent, title);
		
		this.parent = parent;
		this.title = title;	
		this.type = type;
		this.library = library;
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
		
		container.setBackground(ColorHolder.libraryBackgroundColor);
		templatesComposite = new MyTemplatesComposite(container, type, library);
		
		setElementsForView(selObject);
		
		return container;
	}

	/**
	 * Maps the selection to the composite's selection type: an IPanel gives 0, a welcome screen 3,
	 * any other IScreen 4, and everything else, including null, gives 2, which builds no entries.
	 */
	public void setElementsForView(IObject elObject) {
		selObject = elObject;
		
		int tmpType = 2;
		
		if (selObject instanceof IPanel)
			tmpType = 0;
		else if (selObject instanceof IScreen) {
			tmpType = 4;
			IScreen screen = (IScreen)selObject;
			if (screen.getScreenType() == com.zennotec.ipp.core.objects.IScreen.Types.WELCOME_SCREEN)
				tmpType = 3;
		}
		if (templatesComposite != null)
			templatesComposite.createElementsForType(selObject, tmpType);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		
		selObject = null;
	}
}
