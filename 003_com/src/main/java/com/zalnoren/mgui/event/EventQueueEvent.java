package com.zalnoren.mgui.event;

import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.EventQueue;

/**
 * The event that is sent when EventQueue's state is changed. The possible
 * states are:
 * STARTED, STOPPED, NOT_RESPONDING, PAUSED.
 *
 */
public class EventQueueEvent extends Event {
	
	/**
	 * Used when the EventQueue is started.
	 */
	public static final int STARTED = 0;
	
	/**
	 * Used when the EventQueue is stopped.
	 */
	public static final int STOPPED = 1;
	
	/**
	 * Used when the EventQueue is not responding. There can be two reasons
	 * for this action:
	 * 1) the EventQueue is paused
	 * 2) an event is still executing and hasn't finished its execution for
	 * a long time.
	 */
	public static final int NOT_RESPONDING = 2;
	
	/**
	 * Used when EventQueue or the Desktop's event dispatch is paused. 
	 */
	public static final int PAUSED = 3;
	
	/**
	 * The EventQueue from which the event was fired.
	 */
	protected EventQueue eventQueue;
	
	/**
	 * Creates a new EventQueueEvent object with the specified source Desktop,
	 * source's EventQueue and type.
	 * @param desktop the source Desktop
	 * @param eventQueue the EventQueue of the source Desktop
	 * @param id the type of the event
	 */
	public EventQueueEvent( Desktop desktop, EventQueue eventQueue, int id ) {
		// The desktop becomes the event source, and the queue is kept beside it with no check that
		// the two belong together. Ids 0-3 overlap PopupMenuEvent's 0 and 1, so the class must be
		// checked as well as the id.
		super( desktop, id );
		this.eventQueue = eventQueue;
	}
	
	/**
	 * Gets the source EventQueue of this event.
	 * @return the source EventQueue of this event.
	 */
	public EventQueue getEventQueue() {
		return eventQueue;
	}
	
}
