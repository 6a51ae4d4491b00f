package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * Defines an object which listens for ListSelectionEvents.
 * 
 */
public interface ListSelectionListener extends EventListener {
	
	/**
	 * Called whenever the value of the selection changes.
	 *
	 * @param e the ListSelectionEvent
	 */
	public void valueChanged(ListSelectionEvent e);
}
