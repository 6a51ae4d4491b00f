package com.zalnoren.mgui.event;

import java.util.EventObject;

/**
 * The base class of the events that travel through the mGUI event queue. Besides
 * the source it was created with, an event has a target: the object it is delivered
 * to. The target starts as the source and may be moved to another component while
 * the event is dispatched; {@link #getSource()} reports the current target.
 */
public class Event extends EventObject {

	/**
	 * The type of the event.
	 */
	protected int id;

	/**
	 * The object the event is delivered to.
	 */
	protected Object target;

	/**
	 * Set once a listener has used up the event.
	 */
	protected boolean consumed;

	/**
	 * Constructs an event of the given type.
	 *
	 * @param source	the object on which the event occurred
	 * @param id		type of the event
	 */
	public Event(Object source, int id) {
		super(source);
		this.id = id;
		target = source;
	}

	/**
	 * Returns the object the event is currently delivered to.
	 */
	public Object getSource() {
		return target;
	}

	/**
	 * Returns the object the event is currently delivered to.
	 */
	public Object getTarget() {
		return target;
	}

	/**
	 * Returns the type of the event.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Changes the type of the event.
	 */
	public void setID(int id) {
		this.id = id;
	}

	/**
	 * Marks the event as used up, so that it is not processed further.
	 */
	public void consume() {
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public String toString() {
		return getClass().getName() + "[id=" + id + ",target=" + target + "]";
	}
}
