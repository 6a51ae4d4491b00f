/*
 * Handler contract that InsertNoteAction fetches from ActionRegistry and calls with the focused
 * control.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.widgets.Control;

public interface IInsertNoteAction extends IAction {
	public void insertNote(Control currentlyFocussed);
}
