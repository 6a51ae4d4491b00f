/*
 * Menu action that uploads the project. run asks the project view to do the upload, and its label
 * is looked up under the Action.UploadProject message key.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectTreeView;

import org.eclipse.jface.action.Action;

/**
 * Action to upload the project.
 * 
 */
public class UploadProjectAction extends Action {

	ProjectTreeView prjView;
	
	public UploadProjectAction(ProjectTreeView view) {
		super(Messages.getString("Action.UploadProject")); //$NON-NLS-1$
		prjView = view;
	}
	
	public void run() {
		prjView.uploadProject();
	}
}
