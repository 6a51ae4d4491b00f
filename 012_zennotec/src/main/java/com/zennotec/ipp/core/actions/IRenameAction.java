/*
 * Handler contract that RenameAction fetches from ActionRegistry and calls with the focused
 * control.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IRenameAction extends IAction {
	public void rename(Control currentlyFocussed);
}
