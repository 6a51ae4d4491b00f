/*
 * Menu action that hands insert-note requests, with the focused control, to whatever
 * IInsertNoteAction ActionRegistry currently returns, and mirrors that handler's enabled state.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

public class InsertNoteAction extends SAction {

	@Override
	public boolean isEnabled() {
		// Needs a registered IInsertNoteAction; if that handler is a JFace Action, its own
		// isEnabled result decides.
		return ActionRegistry.getCurrentAction( IInsertNoteAction.class ) != null &&
						ActionRegistry.getCurrentAction(IInsertNoteAction.class) instanceof IInsertNoteAction &&
						(!(ActionRegistry.getCurrentAction(IInsertNoteAction.class) instanceof Action) || 
								((Action)ActionRegistry.getCurrentAction( IInsertNoteAction.class )).isEnabled());
	}

	public InsertNoteAction() {
		// Id and action definition id both equal the command string given to SAction.
		super(Messages.getString("menu.edit.insertnote"), null, "com.zennotec.ipp.edit.insertnote", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		setId("com.zennotec.ipp.edit.insertnote"); //$NON-NLS-1$
		setActionDefinitionId("com.zennotec.ipp.edit.insertnote"); //$NON-NLS-1$
	}

	@Override
	public void run() {
		((IInsertNoteAction)ActionRegistry.getCurrentAction(IInsertNoteAction.class)).insertNote(ActionRegistry.getFocusedControl());
	}

}
