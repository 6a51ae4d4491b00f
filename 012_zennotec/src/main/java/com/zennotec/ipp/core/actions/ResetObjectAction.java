/*
 * Menu action that resets an object by passing the focused control to the current
 * IResetObjectAction handler from ActionRegistry; isEnabled decides whether that handler may run.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

public class ResetObjectAction extends SAction
{
	public ResetObjectAction()
	{
		super(Messages.getString("menu.edit.reset"), null, "com.zennotec.ipp.edit.reset", null, null);
		setId("com.zennotec.ipp.edit.reset");
		setActionDefinitionId("com.zennotec.ipp.edit.reset");

	}

	/**
	 * Needs a current handler; a handler that is also a JFace Action must itself be enabled, and
	 * any other handler counts as enabled.
	 */
	public boolean isEnabled()
	{
		return ActionRegistry.getCurrentAction(IResetObjectAction.class) != null
				&& ActionRegistry.getCurrentAction(IResetObjectAction.class) instanceof IResetObjectAction
				&& (!(ActionRegistry.getCurrentAction(IResetObjectAction.class) instanceof Action)
						|| ((Action) ActionRegistry.getCurrentAction(IResetObjectAction.class)).isEnabled());
	}

	public void run()
	{
		((IResetObjectAction) ActionRegistry.getCurrentAction(IResetObjectAction.class)).resetObject(ActionRegistry
				.getFocusedControl());
	}
}
