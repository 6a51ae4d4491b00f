/*
 * Menu action that calls saveAsTemplate on the current ISaveAsTemplateAction handler from
 * ActionRegistry, passing the focused control.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

public class SaveAsTemplateAction extends SAction
{
	public SaveAsTemplateAction()
	{
		super(Messages.getString("menu.edit.saveastemplate"), null, "com.zennotec.ipp.edit.savetemplate", null, null);
		setId("com.zennotec.ipp.edit.savetemplate");
		setActionDefinitionId("com.zennotec.ipp.edit.savetemplate");

	}

	/**
	 * A handler must exist, and if it is a JFace Action its own enablement decides; run casts the
	 * handler directly, so it expects this check to have passed.
	 */
	public boolean isEnabled()
	{
		return ActionRegistry.getCurrentAction(ISaveAsTemplateAction.class) != null
				&& ActionRegistry.getCurrentAction(ISaveAsTemplateAction.class) instanceof ISaveAsTemplateAction
				&& (!(ActionRegistry.getCurrentAction(ISaveAsTemplateAction.class) instanceof Action)
						|| ((Action) ActionRegistry.getCurrentAction(ISaveAsTemplateAction.class)).isEnabled());
	}

	public void run()
	{
		((ISaveAsTemplateAction) ActionRegistry.getCurrentAction(ISaveAsTemplateAction.class))
				.saveAsTemplate(ActionRegistry.getFocusedControl());
	}
}
