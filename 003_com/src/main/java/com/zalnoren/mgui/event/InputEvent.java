package com.zalnoren.mgui.event;

/**
 * The base class of the key and mouse events. The modifiers are a bit mask of
 * the keys and mouse buttons held when the event occurred: the masks below, and
 * 0x40 left, 0x100 middle and 0x80 right mouse button.
 */
public class InputEvent extends Event {

	public static final int SHIFT_MASK = 1;

	public static final int CTRL_MASK = 2;

	public static final int META_MASK = 4;

	public static final int ALT_MASK = 8;

	/**
	 * When the event occurred, in milliseconds.
	 */
	protected long when;

	/**
	 * The modifier keys and buttons held.
	 */
	protected int modifiers;

	/**
	 * Constructs an input event.
	 *
	 * @param source	the source of the event
	 * @param id		type of the event
	 * @param when		when the event occurred
	 * @param modifiers	the modifier keys and buttons held
	 */
	public InputEvent(Object source, int id, long when, int modifiers) {
		super(source, id);
		this.when = when;
		this.modifiers = modifiers;
	}

	public long getWhen() {
		return when;
	}

	public int getModifiers() {
		return modifiers;
	}

	public boolean isShiftDown() {
		return (modifiers & SHIFT_MASK) != 0;
	}

	public boolean isControlDown() {
		return (modifiers & CTRL_MASK) != 0;
	}
}
