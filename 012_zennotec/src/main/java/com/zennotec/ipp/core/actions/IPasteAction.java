/*
 * Handler contract that PasteAction fetches from ActionRegistry and calls with the focused
 * control.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IPasteAction extends IAction {
	public void paste(Control currentlyFocussed);
}
