/*
 * Cut command for the project tree. Menu clicks and the registry's cut callback both go through
 * run, which hands the work to the project view's cutAction.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.core.actions.ICutAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectTreeView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

/**
 * Implementation of ICutAction for ProjectTree.
 * 
 */
public class CutAction extends Action implements ICutAction {

	ProjectTreeView prjView;
	
	public CutAction(ProjectTreeView view) {
		super(Messages.getString("Action.Cut")); //$NON-NLS-1$
		prjView = view;
	}
	
	public void run() {
		prjView.cutAction();
	}

	/**
	 * The control argument is never read; the cut always targets the view given at construction.
	 */
	public void cut(Control control) {
		run();
	}

}
