/*
 * Menu action that sends move-to-pasteboard requests, with the focused control, to whatever
 * IMoveToPasteboardAction ActionRegistry currently returns, and mirrors that handler's enabled
 * state.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

public class MoveToPasteboardAction extends SAction {

	@Override
	public boolean isEnabled() {
		// Needs a registered IMoveToPasteboardAction; a handler that is also a JFace Action must
		// itself report enabled.
		return ActionRegistry.getCurrentAction( IMoveToPasteboardAction.class ) != null &&
						ActionRegistry.getCurrentAction(IMoveToPasteboardAction.class) instanceof IMoveToPasteboardAction &&
						(!(ActionRegistry.getCurrentAction(IMoveToPasteboardAction.class) instanceof Action) || 
								((Action)ActionRegistry.getCurrentAction( IMoveToPasteboardAction.class )).isEnabled());
	}

	public MoveToPasteboardAction() {
		// Id and action definition id both equal the command string given to SAction.
		super(Messages.getString("menu.edit.topasteboard"), null, "com.zennotec.ipp.edit.topasteboard", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		setId("com.zennotec.ipp.edit.topasteboard"); //$NON-NLS-1$
		setActionDefinitionId("com.zennotec.ipp.edit.topasteboard");
	}

	@Override
	public void run() {
		((IMoveToPasteboardAction)ActionRegistry.getCurrentAction(IMoveToPasteboardAction.class)).moveToPasteboard(ActionRegistry.getFocusedControl());
	}

}
