/*
 * Handler contract that MarkAsDoneAction fetches from ActionRegistry and calls with the focused
 * control.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IMarkAsDoneAction extends IAction {
	public void markAsDone(Control currentlyFocussed);
}
