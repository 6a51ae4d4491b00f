/*
 * Delete command for the project tree. Unlike copy and cut, run checks the action's own enabled
 * flag first, so a disabled action does nothing.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.core.actions.IDeleteAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectTreeView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

/**
 * Implementation of IDeleteAction for ProjectTree.
 * 
 */
public class DeleteAction extends Action implements IDeleteAction {

	ProjectTreeView prjView;
	
	public DeleteAction(ProjectTreeView view) {
		super(Messages.getString("Action.Delete")); //$NON-NLS-1$
		prjView = view;
	}
	
	public void run() {
		if(isEnabled())
			prjView.deleteAction();
	}

	/**
	 * Goes through run, so the same enabled check also covers calls made through the delete
	 * interface.
	 */
	public void delete(Control control) {
		run();
	}
}
