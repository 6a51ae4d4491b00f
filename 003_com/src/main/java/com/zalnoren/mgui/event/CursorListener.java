package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * This interface must be implemented by the classes which want to be
 * notified about the cursor changes .
 * The listener is registered via 'addCursorListener' method.
 * 
 */
public interface CursorListener extends EventListener {
	
	/**
	 * This method is invoked when the cursor changes.
	 * 
	 * @param ce a <code>CursorEvent</code> object.
	 */
	void cursorMoved(CursorEvent ce);
}
