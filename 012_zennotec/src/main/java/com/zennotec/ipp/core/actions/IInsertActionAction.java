/*
 * Handler contract that InsertActionAction fetches from ActionRegistry and calls with the focused
 * control.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IInsertActionAction extends IAction {
	public void insertAction(Control currentlyFocussed);
}
