package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * The listener interface for motion event of user's mouse.
 * 
 */
public interface MouseMotionListener extends EventListener {
	
	/**
	 * Invoked when a mouse button is pressed on a component and then
	 * moved. Mouse drag events are continually delivered to the component
	 * where the drag originated until the mouse button is released
	 * (regardless of whether the mouse position is within the bounds of
	 * the component). 
	 * 
	 * Due to platform-dependent Drag&Drop implementations,
	 * <code>MOUSE_DRAGGED</code> events are not guaranteed to be delivered
	 * during a native Drag&Drop operation. 
	 * 
	 * @param event a <code>MouseEvent</code> object
	 */
	public void mouseDragged(MouseEvent event);
	
	/**
	 * Invoked when the mouse cursor has been moved onto a component
	 * but no buttons have been pushed.
	 * 
	 * @param event a MouseEvent object
	 */
	public void mouseMoved(MouseEvent event);
	
}
