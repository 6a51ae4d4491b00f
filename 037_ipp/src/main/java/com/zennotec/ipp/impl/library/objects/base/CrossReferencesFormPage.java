/*
 * Form page holding one CrossReferencesComposite, which is built with the page's type (0 unless
 * one is given). setElementsForView maps the selected object to a selection type and has the
 * composite rebuild its list. A selection made before createMainFields is stored and replayed when
 * the composite is created.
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
import org.eclipse.swt.widgets.Label;

public class CrossReferencesFormPage extends LibraryFormPage {

	Composite parent;
	String title;
	private Label			textLabel;

	private IObject selObject = null;
	/**
	 * Passed unchanged to the composite, where it picks between the functional-screen and
	 * application-screen views for panels.
	 */
	int type = 0;
	private LibraryArea library;
	CrossReferencesComposite crossRefsComposite;
	
	/** Creates a new instance of CrossReferencesFormPage */
    public CrossReferencesFormPage(LibraryTabComposite tabComposite, Composite parent, String title, LibraryArea library) {
		this(tabComposite, parent, title, 0, library);
	}

	/** create a form with the specific type */
    public CrossReferencesFormPage(LibraryTabComposite tabComposite, Composite parent, String title,  int type, LibraryArea library) {
    	super(tabComposite, parent, title);

    	this.parent = parent;
    	
    	this.title = title;
    	this.type = type;
    	this.library = library;
	}

	public void setEditable(boolean state) {
		
		if(textLabel != null)
			textLabel.setEnabled(state); 
	}
	
	public void setEnabled(boolean enabled) {
		if(textLabel != null)
			textLabel.setEnabled(enabled);
	}
	
	public String getTitle() {
		return this.title;
	}
	
	@Override
	public Control createMainFields(Composite container) {

		container.setBackground(ColorHolder.libraryBackgroundColor);
		
		container.setBackground(ColorHolder.libraryBackgroundColor);
		
		
		//	create the body and the controls' table
		crossRefsComposite = new CrossReferencesComposite(container, type, library);
		// Replays the last selection; if none was set yet, null is passed, which maps to selection
		// type 2.
		setElementsForView(selObject);
		
        return container;
	}

	public void setElementsForView(IObject elObject) {

		// Stored even when the composite does not exist yet, so that createMainFields can replay
		// it.
		selObject = elObject;
		
		// selection type: 0 panel, 3 welcome screen, 4 other screen, 2 anything else
		int tmpType = 2;
		// The panel test comes first, so an object that is both IPanel and IScreen counts as a
		// panel. Null matches neither test and stays 2.
		if(selObject instanceof IPanel)
			tmpType = 0;
		else
		if(selObject instanceof IScreen)
		{
			tmpType = 4;
			IScreen screen = (IScreen)selObject;
			if(screen.getScreenType() == IScreen.Types.WELCOME_SCREEN)
				tmpType = 3;
		}
		if(crossRefsComposite != null)
			crossRefsComposite.createElementsForType(selObject, tmpType);
	}
	
}
