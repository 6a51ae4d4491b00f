/*
 * Menu action that turns the group address being edited into a cross reference; it adds no fields
 * and forwards the work to the IConvertToCrossReferenceAction handler the ActionRegistry currently
 * reports.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

/**
 * This action is activated and made visible when group address is being edited and it is converted 
 * to cross reference group address. 
 */
public class ConvertToCrossReferenceAction extends SAction {

	public ConvertToCrossReferenceAction() {
		super(Messages.getString("menu.edit.toreference"), null, "com.zennotec.ipp.edit.toreference", null, null);
		setId("com.zennotec.ipp.edit.toreference");
		setActionDefinitionId("com.zennotec.ipp.edit.toreference");
	}

	/**
	 * Enabled only while such a handler is registered; a handler that is itself a JFace Action
	 * must also be enabled, while any other handler counts as enabled.
	 */
	@Override
	public boolean isEnabled() {
		return ActionRegistry.getCurrentAction(IConvertToCrossReferenceAction.class) !=null 
				&& ActionRegistry.getCurrentAction(IConvertToCrossReferenceAction.class) instanceof IConvertToCrossReferenceAction 
				&& (!(ActionRegistry.getCurrentAction(IConvertToCrossReferenceAction.class) instanceof Action ) || ((Action)ActionRegistry.getCurrentAction(IConvertToCrossReferenceAction.class)).isEnabled());
	}
	
	@Override
	public void run() {
		((IConvertToCrossReferenceAction) ActionRegistry.getCurrentAction(IConvertToCrossReferenceAction.class)).convertToCrossReference(ActionRegistry.getFocusedControl());
	}

}
