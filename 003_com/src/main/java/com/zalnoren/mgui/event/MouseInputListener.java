package com.zalnoren.mgui.event;

/**
 * This interface is for mouse listeners  that need to respond
 * to both MouseListener  events
 * and MouseMotionListener events. The methods in this interface are
 * identical to those in the MouseListener and MouseMotionListener
 * interfaces.
 *
 */
public interface MouseInputListener extends MouseListener, MouseMotionListener {
	
}
