package com.zalnoren.mgui.event;

/**
 * The <code>AutoEvent</code> class is used for delayed dispatching of events.
 */
public class AutoEvent extends Event implements Runnable {
	
	/**
	 * Constructs the <code>AutoEvent</code>. A <code>null</code> source is
	 * replaced by a new placeholder object.
	 *
	 * @param source	source <code>Object</code> of this event
	 * @param id		id of this event
	 */
	public AutoEvent(Object source, int id) {
		// A null source is swapped for a fresh Object so that super always gets a non-null source.
		// Each such event gets its own distinct placeholder.
		super(source == null ? new Object() : source, id);
	}
	
	/**
	 * Dispatches the event.
	 */
	public void dispatchEvent() {}
	
	// For Runnable
	
	/**
	 * Calls the dispatchEvent() method. 
	 */
	public void run() {
		// The base dispatchEvent does nothing, so running a plain AutoEvent has no effect.
		// Subclasses supply the work.
		dispatchEvent();
	}
}
