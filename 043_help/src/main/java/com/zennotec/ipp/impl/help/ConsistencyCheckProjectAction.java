package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.library.util.IPExpandBar;

import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.swt.widgets.Composite;

/**
 * Action that is fired when the consistency check entire project button is pressed.
 */
public class ConsistencyCheckProjectAction implements Runnable {

	/**
	 * The expand bar that contains the consistency check composite.
	 */
	public IPExpandBar bar;
	
	/**
	 * Does nothing without an active project. Otherwise it shows only the consistency check
	 * section, collapses the others and runs the project check. bar must be set first.
	 */
	public void run() {
		
		if(Project.getActiveProject() == null) {
			return;
		}				

		ConsistencyCheckComposite composite = (ConsistencyCheckComposite) bar.consistencyCheckComposite;
	
		Hashtable hash = bar.getExpandControls();
		Enumeration keys = hash.keys();
		String h = null;
		while(keys.hasMoreElements()){
			h = (String) keys.nextElement();
			Composite comp = (Composite)hash.get(h);
			if(comp != composite.getControl()){
				bar.setControlVisible(comp, false);
				bar.changeHeaderIcons(h);
			} else {
				bar.setControlVisible(comp, true);
				bar.changeHeaderIcons(h);
			}
		}
		
		composite.checkProject();

		
	}
	
}
