/*
 * Standard workbench Paste action, built on JFace Action directly, whose work and enablement both
 * come from the IPasteAction that ActionRegistry currently returns, called with the focused
 * control.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * @see IPasteAction
 */
public class PasteAction extends Action {

	@Override
	public boolean isEnabled() {
		// Needs a registered IPasteAction; a handler that is also a JFace Action must itself
		// report enabled, a plain handler counts as enabled.
		return ActionRegistry.getCurrentAction( IPasteAction.class ) != null &&
						ActionRegistry.getCurrentAction(IPasteAction.class) instanceof IPasteAction &&
						(!(ActionRegistry.getCurrentAction(IPasteAction.class) instanceof Action) || 
								((Action)ActionRegistry.getCurrentAction( IPasteAction.class )).isEnabled());
	}

	/**
	 * Uses the platform paste command id and the workbench's shared paste icons, so PlatformUI's
	 * workbench must already exist when this is constructed.
	 */
	public PasteAction() {
		setActionDefinitionId("org.eclipse.ui.edit.paste");
    	setId(ActionFactory.PASTE.getId());
    	setText(Messages.getString("action.paste"));
    	setToolTipText(Messages.getString("action.paste"));
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
        setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
	}

	@Override
	public void run() {
		((IPasteAction)ActionRegistry.getCurrentAction(IPasteAction.class)).paste(ActionRegistry.getFocusedControl());
	}

}
