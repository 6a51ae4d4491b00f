package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * The listener interface for receiving PopupMenuEvent.
 *
 */
public interface PopupMenuListener extends EventListener {
	/**
	 * Invoked to handle the event with supplied <code>PopupMenuEvent</code>.
	 *
	 * @param event the fired <code>PopupMenuEvent</code>.
	 */
	public void popupMenuEvent(PopupMenuEvent event);
}
