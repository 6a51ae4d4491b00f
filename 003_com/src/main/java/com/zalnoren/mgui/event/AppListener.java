package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * The listener interface for receiving <code>AppEvent</code> messages.
 * When an <code>AppEvent</code> occurs, the <code>appEvent</code>
 * method is called.
 *
 */
public interface AppListener extends EventListener {
	
	/**
	 * Sent after the new state of an application has been committed
	 * or by other problems during this operation.
	 *
	 * @param appEvent the event describing the change
	 */
	public void appEvent(AppEvent appEvent);
	
}
