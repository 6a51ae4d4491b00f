/*
 * Delete command that forwards to the IDeleteAction handler the ActionRegistry currently reports,
 * passing it the focused control.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Delete action used in iPP.
 */
public class DeleteAction extends SAction {
	public DeleteAction(IWorkbenchWindow window) {
		
		// Takes the workbench window from the caller and passes it to the superclass together with
		// the shared delete image and the workbench delete id.
		super(Messages.getString("action.delete"), ResourceManager.IMAGE_DESCRIPTOR_DELETE, ActionFactory.DELETE.getId(), window, "DELETE");
		// The action id and definition id both come from ActionFactory.DELETE, tying the action to
		// the workbench's delete id.
		setId(ActionFactory.DELETE.getId());
				setActionDefinitionId(ActionFactory.DELETE.getId());
		setToolTipText(Messages.getString("action.delete"));
	}

	@Override
	public boolean isEnabled() {
		return ActionRegistry.getCurrentAction(IDeleteAction.class) !=null 
				&& ActionRegistry.getCurrentAction(IDeleteAction.class) instanceof IDeleteAction 
				&& (!(ActionRegistry.getCurrentAction(IDeleteAction.class) instanceof Action ) || ((Action)ActionRegistry.getCurrentAction(IDeleteAction.class)).isEnabled());
	}
	
	@Override
	public void run() {
		((IDeleteAction) ActionRegistry.getCurrentAction(IDeleteAction.class)).delete(ActionRegistry.getFocusedControl());
	}
}
