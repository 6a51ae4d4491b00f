/*
 * Paste command for the project tree. Both run and the registry's paste callback pass the request
 * to the project view's pasteAction.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.core.actions.IPasteAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectTreeView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

/**
 * Implementation of IPasteAction for ProjectTree.
 * 
 */
public class PasteAction extends Action implements IPasteAction {

	ProjectTreeView prjView;
	
	public PasteAction(ProjectTreeView view) {
		super(Messages.getString("Action.Paste")); //$NON-NLS-1$
		prjView = view;
	}
	
	public void run() {
		prjView.pasteAction();
	}

	/**
	 * The control argument is not used; the paste always goes to this action's own view.
	 */
	public void paste(Control control) {
		run();
	}
}
