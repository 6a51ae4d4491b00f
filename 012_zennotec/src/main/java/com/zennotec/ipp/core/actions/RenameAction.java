/*
 * Rename action that passes the focused control to the IRenameAction that ActionRegistry currently
 * returns, and takes its enabled state from that handler.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

/**
 * @see IRenameAction
 */
public class RenameAction extends SAction {

	@Override
	public boolean isEnabled() {
		// Needs a registered IRenameAction; a handler that is also a JFace Action must itself
		// report enabled.
		return ActionRegistry.getCurrentAction( IRenameAction.class ) != null &&
						ActionRegistry.getCurrentAction(IRenameAction.class) instanceof IRenameAction &&
						(!(ActionRegistry.getCurrentAction(IRenameAction.class) instanceof Action) || 
								((Action)ActionRegistry.getCurrentAction( IRenameAction.class )).isEnabled());
	}

	public RenameAction() {
		// Also hands the F2 key string to SAction; id and action definition id share one command
		// string.
		super(Messages.getString("menu.edit.rename"), null, "com.zennotec.ipp.edit.rename", null, "F2"); //$NON-NLS-1$ //$NON-NLS-2$
		setId("com.zennotec.ipp.edit.rename"); //$NON-NLS-1$
		setActionDefinitionId("com.zennotec.ipp.edit.rename"); //$NON-NLS-1$
	}

	@Override
	public void run() {
		((IRenameAction)ActionRegistry.getCurrentAction(IRenameAction.class)).rename(ActionRegistry.getFocusedControl());
	}

}
