/*
 * Edit command for the templates tree. Both entry points lead to the templates view's editAction.
 */
package com.zennotec.ipp.impl.library.overview.tree.actions;

import com.zennotec.ipp.core.actions.IEditSelectedAction;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.template.TemplatesTreeView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Control;

/**
 * Implementation of IEditSelectedAction for Templates tree.
 * 
 */
public class EditTemplateAction extends Action implements IEditSelectedAction {

	TemplatesTreeView templatesView;
	
	public EditTemplateAction(TemplatesTreeView view) {
		super(Messages.getString("Action.Edit")); //$NON-NLS-1$
		templatesView = view;
	}
	
	/**
	 * Unlike the template delete, run does not test isEnabled, so the factory's disabled state
	 * does not stop a direct call to editSelected.
	 */
	public void run() {
		templatesView.editAction();
	}

	public void editSelected(Control control) {
		run();
	}
}
