package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * The listener interface for receiving component events.
 * 
 */
public interface ComponentListener extends EventListener {
	
	/**
	 * Invoked when the component's size changes.
	 * 
	 * @param e a ComponentEvent object
	 */
	public void componentResized(ComponentEvent e);
	
	/**
	 * Invoked when the component's position changes.
	 * 
	 * @param e a ComponentEvent object
	 */
	public void componentMoved(ComponentEvent e);
	
	/**
	 * Invoked when the component has been made visible.
	 * 
	 * @param e a ComponentEvent object
	 */
	public void componentShown(ComponentEvent e);
	
	/**
	 * Invoked when the component has been made invisible.
	 * 
	 * @param e a ComponentEvent object
	 */
	public void componentHidden(ComponentEvent e);
}
