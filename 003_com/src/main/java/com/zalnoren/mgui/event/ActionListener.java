package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * The listener interface for receiving action events.  When an action event
 * occurs,  that event is passed to the listener via its
 * <code>actionPerformed</code> method.
 *
 */
public interface ActionListener extends EventListener {
	
	/**
	 * Invoked when an action occurs.
	 *
	 * @param e	an <code>ActionEvent</code> which contains information about
	 		the action
	 */
	public void actionPerformed(ActionEvent e);
	
}
