/*
 * Redo action driven by the DoManager singleton alone: enabled whenever it can redo, and running
 * redo on it, with no focused-control handler involved.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.undo.DoManager;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class RedoAction extends Action {

	@Override
	public boolean isEnabled() {
		return DoManager.getInstance().canRedo();
	}

	public RedoAction() {
		setActionDefinitionId("org.eclipse.ui.edit.redo");
    	setId(ActionFactory.REDO.getId());
    	setText(Messages.getString("menu.edit.redo"));
    	setToolTipText(Messages.getString("menu.edit.redo"));
		// Icons come from the workbench's shared images, so the workbench must exist when this is
		// constructed.
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
        setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_REDO));
        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_REDO_DISABLED));
	}

	@Override
	public String getId() {
		return "com.zennotec.ipp.edit.redo"; //$NON-NLS-1$
	}

	@Override
	public void run() {
		DoManager.getInstance().redo();
	}

}
