package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * The listener interface for receiving container events.
 *
 */
public interface ContainerListener extends EventListener {
	
	/**
	 * Invoked when a component has been added to the container.
	 * 
	 * @param e a <code>ContainerEvent</code> object
	 */
	public void componentAdded(ContainerEvent e);
	
	/**
	 * Invoked when a component has been removed from the container.
	 * 
	 * @param e a <code>ContainerEvent</code> object
	 */
	public void componentRemoved(ContainerEvent e);
	
}
