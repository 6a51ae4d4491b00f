package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

/**
 * This action is activated and made visible when cross reference group address is being edited and it is converted 
 * to copy group address. This action must be enabled when cross reference editbox is activated and
 * disabled when it is deactivated along with run method logic of conversion the data in editbox.
 */
public class ConvertToCopyAction extends SAction {
	
	public ConvertToCopyAction() {
		// The id and the definition id are the same string, so key bindings for that command reach
		// this action.
		super(Messages.getString("menu.edit.tocopy"), null, "com.zennotec.ipp.edit.tocopy", null, null);
		setId("com.zennotec.ipp.edit.tocopy");
		setActionDefinitionId("com.zennotec.ipp.edit.tocopy");
	}

	@Override
	public boolean isEnabled() {
		// Enabled only while ActionRegistry has a current IConvertToCopyAction handler. A handler
		// that is also a JFace Action contributes its own enabled state; any other handler counts
		// as enabled.
		return ActionRegistry.getCurrentAction(IConvertToCopyAction.class) !=null 
				&& ActionRegistry.getCurrentAction(IConvertToCopyAction.class) instanceof IConvertToCopyAction 
				&& (!(ActionRegistry.getCurrentAction(IConvertToCopyAction.class) instanceof Action ) || ((Action)ActionRegistry.getCurrentAction(IConvertToCopyAction.class)).isEnabled());
	}
	
	/**
	 * Relies on the current handler that isEnabled checks for, and passes it the focused control.
	 */
	@Override
	public void run() {
		((IConvertToCopyAction) ActionRegistry.getCurrentAction(IConvertToCopyAction.class)).convertToCopy(ActionRegistry.getFocusedControl());
	}

}
