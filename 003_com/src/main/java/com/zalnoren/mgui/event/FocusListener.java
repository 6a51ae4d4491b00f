package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * The listener interface for receiving focus events.
 *
 */
public interface FocusListener extends EventListener {
	
	/**
	 * Invoked when a component gains keyboard focus.
	 * 
	 * @param e a FocusEvent object
	 */
	public void focusGained(FocusEvent e);
	
	/**
	 * Invoked when a component loses keyboard focus.
	 * 
	 * @param e a FocusEvent object
	 */
	public void focusLost(FocusEvent e);
	
}
