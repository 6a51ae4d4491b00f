/*
 * Rename command for the project tree. The menu entry point and the registry's rename callback
 * both pass the request to the project view's renameAction.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.core.actions.IRenameAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectTreeView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

/**
 * Implementation of IRenameAction for ProjectTree.
 * 
 */
public class RenameAction extends Action implements IRenameAction {

	ProjectTreeView projectView;

	public RenameAction(ProjectTreeView view){
		super(Messages.getString("Action.Rename")); //$NON-NLS-1$
		projectView = view;
	}

	public void run(){
		projectView.renameAction();
	}

	/**
	 * The control argument is ignored; renaming always targets this action's project view.
	 */
	public void rename(Control control) {
		run();
	}
}
