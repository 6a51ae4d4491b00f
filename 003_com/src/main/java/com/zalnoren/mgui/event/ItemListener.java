package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * The listener interface for receiving item events from ItemSelectable
 * objects. When an object implementing this interface is registered with
 * with ItemSelectable object using a component's addItemListener method
 * the listener object's itemStateChanged method is invoked when the
 * state of an item changes.
 *
 */
public interface ItemListener extends EventListener {
	
	/**
	 * Invoked when an item has been selected or deselected.
	 * The code that the item value has been changed or deselected
	 * can be determined via the <code>getStateChange</code> method.
	 *
	 * @param e an <code>ItemEvent</code> object
	 */
	public void itemStateChanged(ItemEvent e);
	
}
