/*
 * Menu action for editing a note; it adds no fields and calls editNote on the IEditNoteAction
 * handler the ActionRegistry currently reports, with the focused control.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

/**
 * This action will be used by user to edit a note.
 *
 */
public class EditNoteAction extends SAction {

	public EditNoteAction() {
		super(Messages.getString("menu.edit.editnote"), null, "com.zennotec.ipp.edit.editnote", null, null);
		setId("com.zennotec.ipp.edit.editnote");
		setActionDefinitionId("com.zennotec.ipp.edit.editnote");
	}
	
	@Override
	public boolean isEnabled() {
		// A handler that is also a JFace Action lends its own enabled state; any other registered
		// handler makes this action enabled.
		return ActionRegistry.getCurrentAction(IEditNoteAction.class) !=null 
				&& ActionRegistry.getCurrentAction(IEditNoteAction.class) instanceof IEditNoteAction 
				&& (!(ActionRegistry.getCurrentAction(IEditNoteAction.class) instanceof Action ) || ((Action)ActionRegistry.getCurrentAction(IEditNoteAction.class)).isEnabled());
	}
	
	@Override
	public void run() {
		((IEditNoteAction) ActionRegistry.getCurrentAction(IEditNoteAction.class)).editNote(ActionRegistry.getFocusedControl());
	}
}
