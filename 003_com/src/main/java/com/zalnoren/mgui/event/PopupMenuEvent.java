package com.zalnoren.mgui.event;

/**
 * The <code>PopupMenuEvent</code> extends the <code>Event</code> class
 * by adding information about the popup action.
 *
 */
public class PopupMenuEvent extends Event {
	
	/**
	 * Indicates that menu is being popped up.
	 */
	public static final int POPUP_WILL_SHOW = 0;

	/**
	 * Indicates that menu is being popped down.
	 */
	public static final int POPUP_WILL_HIDE = 1;

	/**
	 * Constructs a <code>PopupMenuEvent</code> object with
	 * the supplied target and identifier.
	 *
	 * @param source the target object.
	 * @param id Specifies the event type
	 */
	 public PopupMenuEvent(Object source, int id) {
		// Ids 0 and 1 overlap EventQueueEvent STARTED and STOPPED. The listener has a single
		// method, so it must branch on the id to tell showing from hiding.
		super(source, id);
	 }
}
