/*
 * Menu action that hands insert-action requests, with the focused control, to whatever
 * IInsertActionAction ActionRegistry currently returns, and takes its enabled state from that same
 * handler.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

public class InsertActionAction extends SAction {

	@Override
	public boolean isEnabled() {
		// True only if the registry returns an IInsertActionAction; if that handler is itself a
		// JFace Action its own isEnabled decides, any other handler counts as enabled.
		return ActionRegistry.getCurrentAction( IInsertActionAction.class ) != null &&
						ActionRegistry.getCurrentAction(IInsertActionAction.class) instanceof IInsertActionAction &&
						(!(ActionRegistry.getCurrentAction(IInsertActionAction.class) instanceof Action) || 
								((Action)ActionRegistry.getCurrentAction( IInsertActionAction.class )).isEnabled());
	}

	public InsertActionAction() {
		// The id and the action definition id repeat the command string given to SAction.
		super(Messages.getString("menu.edit.insertaction"), null, "com.zennotec.ipp.edit.insertaction", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		setId("com.zennotec.ipp.edit.insertaction"); //$NON-NLS-1$
		setActionDefinitionId("com.zennotec.ipp.edit.insertaction"); //$NON-NLS-1$
	}

	@Override
	public void run() {
		((IInsertActionAction)ActionRegistry.getCurrentAction(IInsertActionAction.class)).insertAction(ActionRegistry.getFocusedControl());
	}

}
