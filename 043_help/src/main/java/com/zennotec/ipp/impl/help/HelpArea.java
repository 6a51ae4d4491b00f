/*
 * Builds the help side panel as an expand bar with three sections. Context help is shown first, my
 * notes is hidden with its header disabled, and consistency check is hidden. A
 * HelpSelectionListener attached to the editors composite drives the context help, and init opens
 * help for the active editor object at once. As the bar's listener, the class keeps only one
 * section open: when a section is shown, every other one is hidden.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.GeneralView;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.help.Messages;
import com.zennotec.ipp.library.util.IPExpandBar;
import com.zennotec.ipp.library.util.IPExpandBarEvent;
import com.zennotec.ipp.library.util.IPExpandBarListener;

import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The composite for help information.
 */
public class HelpArea  implements IPExpandBarListener {
	
	private IPExpandBar bar;
	private Composite parent;
	private HelpComposite helpComposite;
	private MyNotesComposite myNotesComposite;
	private ConsistencyCheckComposite consistencyCheckComposite;
	
	
	private boolean flag = false;
	
	/**
	 *	Construct the help area for the library with the given <code>Composite</code>
	 * as the parent for all component controls. 
	 * 
	 * @param parent the <code>Composite</code> to be used as the parent for all component controls.
	 */
	public HelpArea(Composite parent) {
		
		this.parent = parent;
				
	}	
	
	/**
	 *	Initialize and layout the component controls contained in the panel.
	 */
	public void init() {
		
		HelpSelectionListener selListener = new HelpSelectionListener(this);
		Control editorRoot = GeneralView.getEditorsComposite();
		
		// If there is no editors composite, no listener is attached and later selections will not
		// change the help page.
		if(editorRoot != null) {
			ActionRegistry.addSelectionListener(editorRoot, selListener);
		}
		
		parent.setLayout(new FillLayout());
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		parent.setBackground(ColorHolder.libraryBackgroundColor);

		//The context help expand bar		
		bar = new IPExpandBar(parent, SWT.V_SCROLL);

		bar.createHeaderComposite(Messages.getString("help.header"), true);
		helpComposite = new HelpComposite(bar.getControlComposite());
		// The header text given here names the section in later bar calls, such as
		// setHeaderEnabled below.
		bar.addTitleControl(Messages.getString("help.header"), helpComposite.getControl());
		
		bar.createHeaderComposite(Messages.getString("my.notes.header"), false);
		myNotesComposite = new MyNotesComposite(bar.getControlComposite());
		bar.addTitleControl(Messages.getString("my.notes.header"), myNotesComposite.getControl());
		bar.setControlVisible(myNotesComposite.getControl(), false);
		bar.setHeaderEnabled(Messages.getString("my.notes.header"), false);
		
		bar.createHeaderComposite(Messages.getString("consistency.check.header"), false);
		consistencyCheckComposite = new ConsistencyCheckComposite(bar.getControlComposite());
		bar.addTitleControl(Messages.getString("consistency.check.header"), consistencyCheckComposite.getControl());
		bar.setControlVisible(consistencyCheckComposite.getControl(), false);
		// Stored on the bar so that ConsistencyCheckProjectAction can reach this composite and run
		// a project check.
		bar.consistencyCheckComposite = consistencyCheckComposite;
	    
				
		bar.getControlComposite().setBackground(ColorHolder.libraryBackgroundColor);
		bar.addIPExpandBarListener(this);
		
		// Shows help for whichever editor object is active when the panel is built, before any
		// selection event arrives.
		selListener.openContextHelp(EditorChanger.getActiveEditorObject());
		
	}
	
	/**
	 * Method to open the help for the corresponding panel, container, screen, entry, or project info.
	 * @param id
	 */
	public void openHelp(String id) {
		
		helpComposite.openContextHelp(id);
		
	}
	
	/**
	 * Collapsing a section leaves the others alone. Only a section that becomes visible hides the
	 * rest and refreshes their header icons.
	 */
	public void expandBarStateChanged(IPExpandBarEvent evt) {
		
		Composite source = (Composite) evt.getSource();
		boolean visible = source.isVisible();
		
		if(visible) {
			
			Hashtable hash = bar.getExpandControls();
			Enumeration keys = hash.keys();
			String h;
	
			while(keys.hasMoreElements()){
				h = (String) keys.nextElement();
				Composite comp = (Composite)hash.get(h);
				if(comp != source){
					bar.setControlVisible(comp, false);
					bar.changeHeaderIcons(h);
				}
			}
		
		}
		
	}
			
}
