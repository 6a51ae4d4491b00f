/*
 * Delete command for the templates tree. The templates action factory sets its enabled flag and
 * turns it off when a folder-like element is selected.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.core.actions.IDeleteAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplatesTreeView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

/**
 * Implementation of IDeleteAction for Templates tree.
 * 
 */
public class DeleteTemplateAction extends Action implements IDeleteAction {

	TemplatesTreeView templatesView;
	
	public DeleteTemplateAction(TemplatesTreeView view) {
		super(Messages.getString("Action.Delete")); //$NON-NLS-1$
		templatesView = view;
	}
	
	/**
	 * Because of this check, a disabled delete stays a no-op even when the registry calls delete
	 * directly.
	 */
	public void run() {
		if(isEnabled())
			templatesView.deleteAction();
	}

	public void delete(Control control) {
		run();
	}
}
