/*
 * Handler contract that MoveToPasteboardAction fetches from ActionRegistry and calls with the
 * focused control.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IMoveToPasteboardAction extends IAction {
	public void moveToPasteboard(Control currentlyFocussed);
}
