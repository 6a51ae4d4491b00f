/*
 * Edit command for the project tree. Both run and the registry's editSelected callback pass the
 * request to the project view's editAction.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.core.actions.IEditSelectedAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectTreeView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

/**
 * Implementation of IEditSelectedAction for ProjectTree.
 * 
 */
public class EditAction extends Action implements IEditSelectedAction {

	ProjectTreeView prjView;
	
	public EditAction(ProjectTreeView view) {
		super(Messages.getString("Action.Edit")); //$NON-NLS-1$
		prjView = view;
	}
	
	public void run() {
		prjView.editAction();
	}

	/**
	 * The control argument is ignored; editing always applies to this action's project view.
	 */
	public void editSelected(Control control) {
		run();
	}

	/**
	 * This progress-monitor variant has an empty body, so editing happens only through run.
	 */
	public void run(IProgressMonitor monitorPart)
			throws InvocationTargetException {
		
	}

}
