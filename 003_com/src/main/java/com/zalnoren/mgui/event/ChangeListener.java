package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * Defines an object which listens for ChangeEvents.
 * 
 */
public interface ChangeListener extends EventListener
{
	/**
	 * Invoked when the target of the listener has changed its state.
	 * 
	 * @param e a changeEvent object
	 */
	public void stateChanged( ChangeEvent e );
}
