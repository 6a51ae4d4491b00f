/*
 * Menu action that hands insert-panel requests, with the focused control, to whatever
 * IInsertPanelAction ActionRegistry currently returns, and mirrors that handler's enabled state on
 * each query.
 */
package com.zennotec.ipp.core.actions;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.impl.core.actions.SAction;

import org.eclipse.jface.action.Action;

public class InsertPanelAction extends SAction {

	@Override
	public boolean isEnabled() {
		// For example, a registered handler that is a JFace Action reporting disabled makes this
		// false, while a handler that is not an Action makes it true.
		return ActionRegistry.getCurrentAction( IInsertPanelAction.class ) != null &&
						ActionRegistry.getCurrentAction(IInsertPanelAction.class) instanceof IInsertPanelAction &&
						(!(ActionRegistry.getCurrentAction(IInsertPanelAction.class) instanceof Action) || 
								((Action)ActionRegistry.getCurrentAction( IInsertPanelAction.class )).isEnabled());
	}

   public InsertPanelAction() {
      // The id uses the com.zennotec.ipp.core prefix, not the edit prefix, so key bindings must name it
      // exactly.
      super(Messages.getString("menu.insertpanel"), null, "com.zennotec.ipp.core.insertpanel", null, null); //$NON-NLS-1$ //$NON-NLS-2$
      setId("com.zennotec.ipp.core.insertpanel"); //$NON-NLS-1$
      setActionDefinitionId("com.zennotec.ipp.core.insertpanel"); //$NON-NLS-1$
   }

   /**
    * Looks up the handler again at run time, so it acts on whichever handler is current now.
    */
   @Override
   public void run() {
      ((IInsertPanelAction)ActionRegistry.getCurrentAction(IInsertPanelAction.class)).insertPanel(ActionRegistry.getFocusedControl());
   }
}
