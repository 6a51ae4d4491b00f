/*
 * Inserts a level through the project view's overview object. No label is passed to super, so the
 * action is created without text.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.core.actions.IInsertLevelAction;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectTreeView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

/**
 * Implementation of IInsertLevelAction for ProjectTree.
 * 
 */
public class InsertLevelAction extends Action implements IInsertLevelAction {

	private ProjectTreeView prjView;
	
	public InsertLevelAction(ProjectTreeView view) {
		prjView = view;
	}
	
	public void insertLevel(Control control) {
		prjView.overview.addLevel();
	}

	/**
	 * Passes null because insertLevel never reads its control argument.
	 */
	public void run() {
		insertLevel(null);
	}
}
