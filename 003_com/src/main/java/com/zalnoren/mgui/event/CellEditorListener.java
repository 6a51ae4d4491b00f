package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * Defines the interface for an object that listens to changes in a TableCell
 * editor.
 *
 */
public interface CellEditorListener extends EventListener
{
	/**
	 * Notifies listeners that the cell editor is finished editing.
	 *
	 * @param e the ChangeEvent describing the editing process
	 */
	public void editingStopped( ChangeEvent e );
	
	/**
	 * Notifies listeners that the cell editor is is cancelled.
	 *
	 * @param e the ChangeEvent describing the editing process
	 */
	public void editingCanceled( ChangeEvent e );
}
