/*
 * Copy command for the workbench that has no copy logic of its own: it asks the ActionRegistry for
 * the current ICopyAction and runs that handler's copy on the focused control.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Copy action used in iPP.
 */
public class CopyAction extends Action {

	public CopyAction() {
		
		// The standard workbench copy command id and action id let the platform's copy key binding
		// and global action handling reach this action.
		setActionDefinitionId("org.eclipse.ui.edit.copy");
		setId(ActionFactory.COPY.getId());
		setText(Messages.getString("action.copy"));
		setToolTipText(Messages.getString("action.copy"));
				
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		// Shared workbench icons give matching enabled and disabled toolbar images.
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
	}
	
	@Override
	public boolean isEnabled() {
		return ActionRegistry.getCurrentAction(ICopyAction.class) !=null 
				&& ActionRegistry.getCurrentAction(ICopyAction.class) instanceof ICopyAction 
				&& (!(ActionRegistry.getCurrentAction(ICopyAction.class) instanceof Action ) || ((Action)ActionRegistry.getCurrentAction(ICopyAction.class)).isEnabled());
	}
	
	@Override
	public void run() {
		((ICopyAction) ActionRegistry.getCurrentAction(ICopyAction.class)).copy(ActionRegistry.getFocusedControl());
	}
}
