/*
 * Menu action that hands insert-layer requests, with the focused control, to whatever
 * IInsertLayerAction ActionRegistry currently returns, and mirrors that handler's enabled state.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

public class InsertLayerAction extends SAction {

	@Override
	public boolean isEnabled() {
		// Needs a registered IInsertLayerAction; a handler that is also a JFace Action must itself
		// report enabled, while a plain handler counts as enabled.
		return ActionRegistry.getCurrentAction( IInsertLayerAction.class ) != null &&
						ActionRegistry.getCurrentAction(IInsertLayerAction.class) instanceof IInsertLayerAction &&
						(!(ActionRegistry.getCurrentAction(IInsertLayerAction.class) instanceof Action) || 
								((Action)ActionRegistry.getCurrentAction( IInsertLayerAction.class )).isEnabled());
	}

	public InsertLayerAction() {
		// Id and action definition id both equal the command string passed to SAction.
		super(Messages.getString("menu.edit.insertlayer"), null, "com.zennotec.ipp.edit.insertlayer", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		setId("com.zennotec.ipp.edit.insertlayer"); //$NON-NLS-1$
		setActionDefinitionId("com.zennotec.ipp.edit.insertlayer"); //$NON-NLS-1$
	}

	@Override
	public void run() {
		((IInsertLayerAction)ActionRegistry.getCurrentAction(IInsertLayerAction.class)).insertLayer(ActionRegistry.getFocusedControl());
	}

}
