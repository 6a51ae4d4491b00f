package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ItemListener;

/**
 * An interface for manipulating collection of items (such as {@link PMenu}
 * or {@link PList}).
 */
public interface ItemSelectable {
	
	/**
	 * Returns the array containing the selected objects.
	 * @return The selected objects.
	 */
	public Object[] getSelectedObjects();

	/**
	 * Adds a listener for listening {@link ItemEvent}s
	 * @param l the {@link ItemListener} to add
	 */
	public void addItemListener(ItemListener l);

	/**
	 * Removes a listener from listening {@link ItemEvent}s
	 * @param l the {@link ItemListener} to remove
	 */
	public void removeItemListener(ItemListener l);
}
