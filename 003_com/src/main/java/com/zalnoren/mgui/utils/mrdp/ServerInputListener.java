package com.zalnoren.mgui.utils.mrdp;

/**
 * Defines methods for notifying that the server input
 * has been changed.
 * 
 */
public interface ServerInputListener {

	/**
	 * Notifies for server input changed event.
	 * @param flush
	 *          flag to block protocol stream after commands execution.
	 * @param type
	 *          the input type	
	 */
	void inputDeviceChanged(boolean flush, int type);
}
