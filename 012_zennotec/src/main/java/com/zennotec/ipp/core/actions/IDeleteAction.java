/*
 * Contract for deleting, given the SWT control that currently has focus.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IDeleteAction extends IAction {
	public void delete(Control currentlyFocussed);
}
