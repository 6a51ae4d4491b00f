package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

/**
 * This action will be used by user to disconnect group address from some 
 * device that it was connected to.
 *
 */
public class DisconnectGroupAddressAction extends SAction {

	public DisconnectGroupAddressAction() {
		// The id "com.zennotec.ipp.edit.dissconnect" is used for both id and definition id, and
		// bindings must match it exactly.
		super(Messages.getString("menu.edit.disconnect"), null, "com.zennotec.ipp.edit.dissconnect", null, null);
		setId("com.zennotec.ipp.edit.dissconnect");
		setActionDefinitionId("com.zennotec.ipp.edit.dissconnect");
	}
	
	@Override
	public boolean isEnabled() {
		// Enabled only with a current handler. If the handler is also an Action, its own enabled
		// state decides.
		return ActionRegistry.getCurrentAction(IDisconnectGroupAddressAction.class) !=null 
				&& ActionRegistry.getCurrentAction(IDisconnectGroupAddressAction.class) instanceof IDisconnectGroupAddressAction 
				&& (!(ActionRegistry.getCurrentAction(IDisconnectGroupAddressAction.class) instanceof Action ) 
						|| ((Action)ActionRegistry.getCurrentAction(IDisconnectGroupAddressAction.class)).isEnabled());
	}
	
	/**
	 * Passes the focused control to the current handler.
	 */
	@Override
	public void run() {
		((IDisconnectGroupAddressAction) ActionRegistry.getCurrentAction(IDisconnectGroupAddressAction.class)).disconnectGroupAddress(ActionRegistry.getFocusedControl());
	}
}
