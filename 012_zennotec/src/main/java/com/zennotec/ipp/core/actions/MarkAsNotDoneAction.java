/*
 * Menu action that sends mark-as-not-done requests, with the focused control, to whatever
 * IMarkAsNotDoneAction ActionRegistry currently returns, and mirrors that handler's enabled state.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

/**
 * @see IMarkAsNotDoneAction
 */
public class MarkAsNotDoneAction extends SAction {

	@Override
	public boolean isEnabled() {
		// Needs a registered IMarkAsNotDoneAction; if the handler is also a JFace Action, its own
		// isEnabled result decides.
		return ActionRegistry.getCurrentAction( IMarkAsNotDoneAction.class ) != null &&
						ActionRegistry.getCurrentAction(IMarkAsNotDoneAction.class) instanceof IMarkAsNotDoneAction &&
						(!(ActionRegistry.getCurrentAction(IMarkAsNotDoneAction.class) instanceof Action) || 
								((Action)ActionRegistry.getCurrentAction( IMarkAsNotDoneAction.class )).isEnabled());
	}

	public MarkAsNotDoneAction() {
		// Id and action definition id both equal the command string given to SAction.
		super(Messages.getString("menu.edit.notmark"), null, "com.zennotec.ipp.edit.notmark", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		setId("com.zennotec.ipp.edit.notmark"); //$NON-NLS-1$
		setActionDefinitionId("com.zennotec.ipp.edit.notmark"); //$NON-NLS-1$
	}

	@Override
	public void run() {
		((IMarkAsNotDoneAction)ActionRegistry.getCurrentAction(IMarkAsNotDoneAction.class)).markAsNotDone(ActionRegistry.getFocusedControl());
	}

}
