/*
 * Inserts a new panel through the project view's overview object. Its label is looked up under the
 * Action.InsertPanel message key.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.core.actions.IInsertPanelAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectTreeView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

/**
 * Implementation of IInsertPanelAction for ProjectTree.
 * 
 */
public class InsertPanelAction extends Action implements IInsertPanelAction {

	private ProjectTreeView prjView;
	
	public InsertPanelAction(ProjectTreeView view) {
		super(Messages.getString("Action.InsertPanel")); //$NON-NLS-1$
		prjView = view;
	}
	
	public void insertPanel(Control control) {
		prjView.overview.addNewPanel();
	}

	/**
	 * Passing null is enough here, because insertPanel ignores the control and always uses the
	 * view given at construction.
	 */
	public void run() {
		insertPanel(null);
	}
}
