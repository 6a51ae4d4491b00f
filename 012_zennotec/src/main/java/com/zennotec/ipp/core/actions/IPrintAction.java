/*
 * Handler contract that PrintAction fetches from ActionRegistry and calls with the focused
 * control.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IPrintAction extends IAction {
	public void print(Control currentlyFocussed);
}
