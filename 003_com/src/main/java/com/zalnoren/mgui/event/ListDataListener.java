package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * The listener interface for receiving ListDataEvents.
 *
 */
public interface ListDataListener extends EventListener {
	
	/**
	 * Called when the model has been changed in some way.
	 *
	 * @param e the ListDataEvent
	 */
	public void intervalAdded(ListDataEvent e);
	
	/**
	 * Called when the model has been changed in some way.
	 *
	 * @param e the ListDataEvent
	 */
	public void intervalRemoved(ListDataEvent e);
	
	/**
	 * Called when the model has been changed in some way.
	 *
	 * @param e the ListDataEvent
	 */
	public void contentsChanged(ListDataEvent e);
	
	/**
	 * Called when the model has been completely changed.
	 *
	 * @param e the ListDataEvent
	 */
	public void resetContents(ListDataEvent e);
}
