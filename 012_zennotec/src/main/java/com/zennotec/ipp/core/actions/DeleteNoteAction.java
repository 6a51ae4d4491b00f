/*
 * Menu action for deleting a note; it adds no fields and runs the deleteNote method of the
 * IDeleteNoteAction handler the ActionRegistry currently reports.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

/**
 * This action will be used by user to delete a note.
 *
 */
public class DeleteNoteAction extends SAction {

	/**
	 * Uses one id for the command, the action and its definition.
	 */
	public DeleteNoteAction() {
		super(Messages.getString("menu.edit.deletenote"), null, "com.zennotec.ipp.edit.deletenote", null, null);
		setId("com.zennotec.ipp.edit.deletenote");
		setActionDefinitionId("com.zennotec.ipp.edit.deletenote");
	}
	
	@Override
	public boolean isEnabled() {
		// True only while such a handler is registered and, if that handler is a JFace Action, it
		// is enabled too.
		return ActionRegistry.getCurrentAction(IDeleteNoteAction.class) !=null 
				&& ActionRegistry.getCurrentAction(IDeleteNoteAction.class) instanceof IDeleteNoteAction 
				&& (!(ActionRegistry.getCurrentAction(IDeleteNoteAction.class) instanceof Action ) || ((Action)ActionRegistry.getCurrentAction(IDeleteNoteAction.class)).isEnabled());
	}
	
	@Override
	public void run() {
		((IDeleteNoteAction) ActionRegistry.getCurrentAction(IDeleteNoteAction.class)).deleteNote(ActionRegistry.getFocusedControl());
	}
}
