/*
 * Print action that passes the focused control to the IPrintAction that ActionRegistry currently
 * returns, and takes its enabled state from that handler.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;

public class PrintAction extends SAction {

	@Override
	public boolean isEnabled() {
		// Needs a registered IPrintAction; if that handler is a JFace Action, its own enabled flag
		// decides.
		return ActionRegistry.getCurrentAction( IPrintAction.class ) != null &&
			ActionRegistry.getCurrentAction(IPrintAction.class) instanceof IPrintAction &&
			(!(ActionRegistry.getCurrentAction(IPrintAction.class) instanceof Action) || 
					((Action)ActionRegistry.getCurrentAction( IPrintAction.class )).isEnabled());
	}

	public PrintAction(IWorkbenchWindow w) {
		// Hands SAction the print image, the workbench window and the CTRL+M key string; the
		// tooltip reuses the menu label.
		super(Messages.getString("menu.print"), ResourceManager.IMAGE_DESCRIPTOR_PRINT, "<print>", w, "CTRL+M"); //$NON-NLS-1$ //$NON-NLS-2$
		setToolTipText(Messages.getString("menu.print")); //$NON-NLS-1$
	}

	@Override
	public void run() {
		((IPrintAction)ActionRegistry.getCurrentAction(IPrintAction.class)).print(ActionRegistry.getFocusedControl());
	}

}
