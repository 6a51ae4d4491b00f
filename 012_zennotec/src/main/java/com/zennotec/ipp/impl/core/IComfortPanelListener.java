package com.zennotec.ipp.impl.core;

/**
 * Event values are the ComfortPanelTracker constants for board or LAN changes.
 */
public interface IComfortPanelListener {

	/**
	 * 
	 * called when a comfort panel is registered, modified or unregistered, or when the LAN
	 * connection state changes (the board is null then).
	 * 
	 * @param board
	 */
	public void comfortPanelChanged(BJEBoard board, int event);

}
