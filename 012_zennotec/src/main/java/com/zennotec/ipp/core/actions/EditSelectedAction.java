/*
 * Menu action that edits the selected item by calling editSelected on the IEditSelectedAction
 * handler the ActionRegistry currently reports, passing the focused control.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

/**
 * This action will be used by user to edit the selected item.
 *
 */
public class EditSelectedAction extends SAction {

	/**
	 * The id is used as the command id for the superclass, the action id and the definition id, so
	 * bindings and menus find the action under one name.
	 */
	public EditSelectedAction() {
		super(Messages.getString("menu.edit.selected"), null, "com.zennotec.ipp.edit.editselected", null, null);
		setId("com.zennotec.ipp.edit.editselected");
		setActionDefinitionId("com.zennotec.ipp.edit.editselected");
	}
	
	@Override
	public boolean isEnabled() {
		return ActionRegistry.getCurrentAction(IEditSelectedAction.class) !=null 
				&& ActionRegistry.getCurrentAction(IEditSelectedAction.class) instanceof IEditSelectedAction 
				&& (!(ActionRegistry.getCurrentAction(IEditSelectedAction.class) instanceof Action ) || ((Action)ActionRegistry.getCurrentAction(IEditSelectedAction.class)).isEnabled());
	}
	
	@Override
	public void run() {
		((IEditSelectedAction) ActionRegistry.getCurrentAction(IEditSelectedAction.class)).editSelected(ActionRegistry.getFocusedControl());
	}
}
