package com.zalnoren.mgui.event;

import com.zalnoren.mgui.LookAndFeel;

/**
 * Stores the current LookAndfeel object. Used for notification when current
 * LookAndFeel object changes.
 *
 */
public class LookAndFeelEvent {
	
	/**
	 * The current look and feel. 
	 */
	protected LookAndFeel lookAndFeel;
	
	/**
	 * Creates a new LookAndFeelEvent object with the specified LookAndFeel's
	 * instance.
	 *
	 * @param instance the LookAndFeel's instance
	 */
	public LookAndFeelEvent( LookAndFeel instance ) {
		// Not derived from Event or EventObject, so there is no source or id. The look and feel
		// instance is the whole payload.
		lookAndFeel = instance;
	}
	
	/**
	 * Returns the LookAndFeel instance carried by this event.
	 */
	public LookAndFeel getLookAndFeel() {
		return lookAndFeel;
	}
	
	public String toString() {
		StringBuffer buff = new StringBuffer( getClass().getName() );
		buff.append( "[LF: " ).append( lookAndFeel ).append( ']' );
		return buff.toString();
	}
	
}
