/*
 * Handler contract that InsertPanelAction fetches from ActionRegistry and calls with the focused
 * control.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IInsertPanelAction extends IAction {
	public void insertPanel(Control currentlyFocussed);
}
