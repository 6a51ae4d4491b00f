/*
 * Menu action for editing KNX flags that delegates to the IEditKNXFlagsAction handler the
 * ActionRegistry currently reports.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

/**
 * This action will be used by user to edit KNX flags.
 *
 */
public class EditKNXFlagsAction extends SAction {

	/**
	 * Label key and id read settransmitting rather than the class name; menus, bindings and
	 * handlers resolve the action by this id, used here as command, action and definition id.
	 */
	public EditKNXFlagsAction() {
		super(Messages.getString("menu.edit.settransmitting"), null, "com.zennotec.ipp.edit.settransmitting", null, null);
		setId("com.zennotec.ipp.edit.settransmitting");
		setActionDefinitionId("com.zennotec.ipp.edit.settransmitting");
	}
	
	@Override
	public boolean isEnabled() {
		return ActionRegistry.getCurrentAction(IEditKNXFlagsAction.class) !=null 
				&& ActionRegistry.getCurrentAction(IEditKNXFlagsAction.class) instanceof IEditKNXFlagsAction 
				&& (!(ActionRegistry.getCurrentAction(IEditKNXFlagsAction.class) instanceof Action ) || ((Action)ActionRegistry.getCurrentAction(IEditKNXFlagsAction.class)).isEnabled());
	}
	
	/**
	 * Needs a registered handler.
	 */
	@Override
	public void run() {
		((IEditKNXFlagsAction) ActionRegistry.getCurrentAction(IEditKNXFlagsAction.class)).editKNXFlags(ActionRegistry.getFocusedControl());
	}
}
