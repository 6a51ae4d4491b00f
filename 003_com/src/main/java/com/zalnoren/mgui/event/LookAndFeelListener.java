package com.zalnoren.mgui.event;

import java.util.EventListener;

/**
 * Listener for changes in LookAndFeel.
 *
 */
public interface LookAndFeelListener extends EventListener {
	
	/**
	 * Invoked when LookAndFeel is changed.
	 *
	 * @param evt the LookAndFeel event
	 */
	public void lookAndFeelChanged( LookAndFeelEvent evt );
	
}
