package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

public class SelectAllAction extends SAction
{
	public SelectAllAction()
	{
		super(Messages.getString("menu.edit.selectall"), null, "com.zennotec.ipp.edit.selectall", null, "CTRL+A");
		setId("com.zennotec.ipp.edit.selectall");
		setActionDefinitionId("com.zennotec.ipp.edit.selectall");
	}

	/**
	 * Same rule as the other edit commands: a handler must be present, and if it is an Action it
	 * must be enabled.
	 */
	public boolean isEnabled()
	{
		boolean enabled = ActionRegistry.getCurrentAction(ISelectAllAction.class) != null
				&& ActionRegistry.getCurrentAction(ISelectAllAction.class) instanceof ISelectAllAction
				&& (!(ActionRegistry.getCurrentAction(ISelectAllAction.class) instanceof Action)

				|| ((Action) ActionRegistry.getCurrentAction(ISelectAllAction.class)).isEnabled());
		return enabled;
	}

	/**
	 * The cast result is used directly, so a handler must be registered when this runs.
	 */
	public void run()
	{
		((ISelectAllAction) ActionRegistry.getCurrentAction(ISelectAllAction.class))
				.selectAll(ActionRegistry.getFocusedControl());
	}
}
