/*
 * Cut command that adds no fields; enablement and execution both go through the ICutAction handler
 * that the ActionRegistry currently reports.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Cut action used in iPP.
 */
public class CutAction extends Action {

	
	public CutAction() {
		setActionDefinitionId("org.eclipse.ui.edit.cut");
		setId(ActionFactory.CUT.getId());
		setText(Messages.getString("action.cut"));
		setToolTipText(Messages.getString("action.cut"));
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT_DISABLED));
	}
	
	@Override
	public boolean isEnabled() {
		// For example, a handler that is a disabled JFace Action disables this command, while a
		// handler that is not an Action leaves it enabled.
		return ActionRegistry.getCurrentAction(ICutAction.class) !=null 
				&& ActionRegistry.getCurrentAction(ICutAction.class) instanceof ICutAction 
				&& (!(ActionRegistry.getCurrentAction(ICutAction.class) instanceof Action ) || ((Action)ActionRegistry.getCurrentAction(ICutAction.class)).isEnabled());
	}
	
	/**
	 * Needs a registered handler, as checked in isEnabled.
	 */
	@Override
	public void run() {
		((ICutAction) ActionRegistry.getCurrentAction(ICutAction.class)).cut(ActionRegistry.getFocusedControl());
	}
}
