package com.zalnoren.mgui.utils.mrdp;

/**
 * Defines methods for notifying that a mRD key event has occurred.
 * 
 */
public interface ServerKeyListener {

	/**
	 * Notifies for key pressed event.
	 * @param flush
	 *          flag to block protocol stream after commands execution.
	 * @param ts
	 *          event timestamp
	 * @param key
	 *          pressed key
	 * @param modifiers
	 *          the key modifiers
	 * @param location
	 *          the key location
	 */
	public void keyPressed(boolean flush, long ts, int key, int modifiers, int location);

	/**
	 * Notifies for key released event.
	 * @param flush
	 *          flag to block protocol stream after commands execution.
	 * @param ts
	 *          event timestamp
	 * @param key
	 *          released key
	 * @param modifiers
	 *          the key modifiers
	 * @param location
	 *          the key location
	 */
	public void keyReleased(boolean flush, long ts, int key, int modifiers, int location);

	/**
	 * Notifies for key typed event.
	 * @param flush
	 *          flag to block protocol stream after commands execution.
	 * @param ts
	 *          event timestamp
	 * @param character
	 *          the character typed
	 * @param modifiers
	 *          the key modifiers
	 * @param location
	 *          the key location        
	 */
	public void keyTyped(boolean flush, long ts, int character, int modifiers, int location);
}
