package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * The listener interface for receiving events of user's mouse events.
 * 
 */
public interface MouseListener extends EventListener {
	
	/**
	 * Invoked when the mouse has been clicked on the component.
	 * 
	 * @param event a MouseEvent object
	 */
	public void mouseClicked(MouseEvent event);
	
	/**
	 * Invoked when a mouse button has been pressed on the component.
	 * 
	 * @param event a MouseEvent object
	 */
	public void mousePressed(MouseEvent event);
	
	/**
	 * Invoked when a mouse button has been released on the 
	 * component. This is highly platform dependent.
	 * 
	 * @param event a MouseEvent object
	 */
	public void mouseReleased(MouseEvent event);
	
	/**
	 * Invoked when the mouse enters the component.
	 * 
	 * @param event a MouseEvent object
	 */
	public void mouseEntered(MouseEvent event);
	
	/**
	 * Invoked when the mouse exits the component.
	 * 
	 * @param event a MouseEvent object
	 */
	public void mouseExited(MouseEvent event);
	
}
