/*
 * Handler contract that InsertLayerAction fetches from ActionRegistry and calls with the focused
 * control.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IInsertLayerAction extends IAction {
	public void insertLayer(Control currentlyFocussed);
}
