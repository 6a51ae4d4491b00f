/*
 * Handler contract that InsertLevelAction fetches from ActionRegistry and calls with the focused
 * control.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IInsertLevelAction extends IAction {
	public void insertLevel(Control currentlyFocussed);
}
