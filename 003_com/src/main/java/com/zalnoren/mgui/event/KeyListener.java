package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * The listener interface for receiving keyboard events.
 *
 */
public interface KeyListener extends EventListener {
	
	/**
	 * Invoked when a key has been typed.
	 * 
	 * @param e a KeyEvent object
	 */
	public void keyTyped(KeyEvent e);
	
	/**
	 * Invoked when a key has been pressed.
	 * 
	 * @param e a KeyEvent object
	 */
	public void keyPressed(KeyEvent e);
	
	/**
	 * Invoked when a key has been released.
	 * 
	 * @param e a KeyEvent object
	 */
	public void keyReleased(KeyEvent e);
	
}
