package com.zalnoren.mgui.event;

/**
 * Tells listeners that the state of its source changed. Sources that report
 * several kinds of change give the kind as the id, and may add a type (or old
 * value) and a new value.
 */
public class ChangeEvent extends Event {

	/**
	 * The type of the change, or the old value.
	 */
	protected int type;

	/**
	 * The new value.
	 */
	protected int value;

	/**
	 * Constructs a plain change event.
	 *
	 * @param source	the object whose state changed
	 */
	public ChangeEvent(Object source) {
		this(source, 0, 0, 0);
	}

	/**
	 * Constructs a change event carrying details of the change.
	 *
	 * @param source	the object whose state changed
	 * @param id		the kind of change
	 * @param type		the type of the change, or the old value
	 * @param value		the new value
	 */
	public ChangeEvent(Object source, int id, int type, int value) {
		super(source, id);
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public int getValue() {
		return value;
	}
}
