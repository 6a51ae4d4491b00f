package com.zalnoren.mgui.utils.mrdp;

/**
 * Provides a listener for pointer events on the server side.
 * 
 */
public interface ServerPointerListener {

	/**
	 * Notifies for pointer pressed event.
	 * @param flush
	 *          flag to block protocol stream after commands execution.
	 * @param ts
	 *          event timestamp
	 * @param x
	 *          the x coordinate of the press
	 * @param y
	 *          the y coordinate of the press
	 * @param buttonNum
	 *          the button number
	 * @param popupTrigger true if triggers popup
	 * @param modifiers modifiers: ALT, CTRL, SHIFT, etc
	 */
	public void pointerPressed(boolean flush, long ts, int x, int y, int buttonNum,
			boolean popupTrigger, int modifiers);

	/**
	 * Notifies for pointer released event.
	 * @param flush
	 *          flag to block protocol stream after commands execution.
	 * @param ts
	 *          event timestamp
	 * @param x
	 *          the x coordinate of the release
	 * @param y
	 *          the y coordinate of the release
	 * @param buttonNum
	 *          the button number
	 * @param popupTrigger true if triggers popup
	 * @param modifiers modifiers: ALT, CTRL, SHIFT, etc
	 */
	public void pointerReleased(boolean flush, long ts, int x, int y, int buttonNum,
			boolean popupTrigger, int modifiers);

	/**
	 * Notifies for pointer moved event.
	 * @param flush
	 *          flag to block protocol stream after commands execution.
	 * @param ts
	 *          event timestamp
	 * @param x
	 *          the x coordinate of the move
	 * @param y
	 *          the y coordinate of the move
	 * @param buttonNum
	 *          the button number
	 * @param popupTrigger true if triggers popup
	 * @param modifiers modifiers: ALT, CTRL, SHIFT, etc
	 */
	public void pointerMoved(boolean flush, long ts, int x, int y, int buttonNum,
			boolean popupTrigger, int modifiers);

	/**
	 * Notifies for pointer dragged event.
	 * @param flush
	 *          flag to block protocol stream after commands execution.
	 * @param ts
	 *          event timestamp
	 * @param x
	 *          the x coordinate of the drag
	 * @param y
	 *          the y coordinate of the drag
	 * @param buttonNum
	 *          the button number
	 * @param popupTrigger true if triggers popup
	 * @param modifiers modifiers: ALT, CTRL, SHIFT, etc
	 */
	public void pointerDragged(boolean flush, long ts, int x, int y, int buttonNum,
			boolean popupTrigger, int modifiers);

}
