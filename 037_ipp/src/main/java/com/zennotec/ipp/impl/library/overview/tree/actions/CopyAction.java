/*
 * Copy command for the project tree. Both the menu entry point run and the registry's copy
 * callback hand the work to the project view that was passed to the constructor.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.core.actions.ICopyAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectTreeView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

/**
 * Implementation of ICopyAction for ProjectTree.
 * 
 */
public class CopyAction extends Action implements ICopyAction {

	ProjectTreeView prjView;
	
	public CopyAction(ProjectTreeView view) {
		super(Messages.getString("Action.Copy")); //$NON-NLS-1$
		prjView = view;
	}
	
	public void run() {
		prjView.copyAction();
	}

	/**
	 * The control argument is ignored, so the copy always acts on this action's own project view.
	 */
	public void copy(Control control) {
		run();
	}
}
