/*
 * Contract for deleting a note, given the control that currently has focus.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IDeleteNoteAction extends IAction {
	public void deleteNote(Control currentlyFocussed);
}
