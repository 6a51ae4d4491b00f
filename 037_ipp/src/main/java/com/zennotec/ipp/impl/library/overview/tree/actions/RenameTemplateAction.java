/*
 * Rename command for the templates tree. run passes the request to the templates view's
 * renameAction, and the templates factory enables it only for a single element that is not
 * folder-like.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.core.actions.IRenameAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplatesTreeView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

/**
 * Implementation of IRenameAction for Templates tree.
 * 
 */
public class RenameTemplateAction extends Action implements IRenameAction {

	TemplatesTreeView templateView;

	public RenameTemplateAction(TemplatesTreeView view){
		super(Messages.getString("Action.Rename")); //$NON-NLS-1$
		templateView = view;
	}

	public void run(){
		templateView.renameAction();
	}

	/**
	 * The body is empty, so renaming happens only through run and rename.
	 */
	public void run(IProgressMonitor monitorPart) throws InvocationTargetException {
		
	}

	/**
	 * Reaches the view without testing isEnabled.
	 */
	public void rename(Control control) {
		run();
	}
}
