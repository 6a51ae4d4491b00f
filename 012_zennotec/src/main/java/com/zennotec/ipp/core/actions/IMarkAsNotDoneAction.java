/*
 * Handler contract that MarkAsNotDoneAction fetches from ActionRegistry and calls with the focused
 * control.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IMarkAsNotDoneAction extends IAction {
	public void markAsNotDone(Control currentlyFocussed);
}
