/*
 * Menu action that sends mark-as-done requests, with the focused control, to whatever
 * IMarkAsDoneAction ActionRegistry currently returns, and mirrors that handler's enabled state.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

/**
 * @see IMarkAsDoneAction
 */
public class MarkAsDoneAction extends SAction {

	@Override
	public boolean isEnabled() {
		// Needs a registered IMarkAsDoneAction; a handler that is also a JFace Action must itself
		// report enabled.
		return ActionRegistry.getCurrentAction( IMarkAsDoneAction.class ) != null &&
						ActionRegistry.getCurrentAction(IMarkAsDoneAction.class) instanceof IMarkAsDoneAction &&
						(!(ActionRegistry.getCurrentAction(IMarkAsDoneAction.class) instanceof Action) || 
								((Action)ActionRegistry.getCurrentAction( IMarkAsDoneAction.class )).isEnabled());
	}

	public MarkAsDoneAction() {
		// Id and action definition id both equal the command string given to SAction.
		super(Messages.getString("menu.edit.mark"), null, "com.zennotec.ipp.edit.mark", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		setId("com.zennotec.ipp.edit.mark"); //$NON-NLS-1$
		setActionDefinitionId("com.zennotec.ipp.edit.mark"); //$NON-NLS-1$
	}

	@Override
	public void run() {
		((IMarkAsDoneAction)ActionRegistry.getCurrentAction(IMarkAsDoneAction.class)).markAsDone(ActionRegistry.getFocusedControl());
	}

}
