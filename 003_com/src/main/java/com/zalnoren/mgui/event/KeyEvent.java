package com.zalnoren.mgui.event;

/**
 * The event that notifies about a key being pressed, released or typed. Key codes
 * are the virtual key codes of the platform's AWT; a typed key carries its character.
 */
public class KeyEvent extends InputEvent {

	/**
	 * A character was typed.
	 */
	public static final int KEY_TYPED = 400;

	/**
	 * A key was pressed.
	 */
	public static final int KEY_PRESSED = 401;

	/**
	 * A key was released.
	 */
	public static final int KEY_RELEASED = 402;

	public static final int M_VK_UNDEFINED = 0;
	public static final int M_VK_ENTER = 10;
	public static final int M_VK_ESCAPE = 27;
	public static final int M_VK_SPACE = 32;
	public static final int M_VK_LEFT = 37;
	public static final int M_VK_UP = 38;
	public static final int M_VK_RIGHT = 39;
	public static final int M_VK_DOWN = 40;

	protected int keyCode;

	protected char keyChar;

	/**
	 * Constructs a key event.
	 *
	 * @param source	the source of the event
	 * @param id		type of the event
	 * @param when		when the event occurred
	 * @param modifiers	the modifier keys held
	 * @param keyCode	the virtual key code, 0 for a typed character
	 * @param keyChar	the character of the key
	 */
	public KeyEvent(Object source, int id, long when, int modifiers, int keyCode, char keyChar) {
		super(source, id, when, modifiers);
		this.keyCode = keyCode;
		this.keyChar = keyChar;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public char getKeyChar() {
		return keyChar;
	}

	/**
	 * Delivers the event to another object, e.g. the focused component.
	 */
	public void setSource(Object newTarget) {
		target = newTarget;
	}

	/**
	 * Returns the name of a key code, such as "Enter", "F5" or "A".
	 */
	public static String getKeyText(int keyCode) {
		if ((keyCode >= '0' && keyCode <= '9') || (keyCode >= 'A' && keyCode <= 'Z')) {
			return String.valueOf((char)keyCode);
		}
		if (keyCode >= 112 && keyCode <= 123) {
			return "F" + (keyCode - 111);
		}
		if (keyCode >= 96 && keyCode <= 105) {
			return "NumPad-" + (keyCode - 96);
		}
		switch (keyCode) {
		case 8: return "Backspace";
		case 9: return "Tab";
		case M_VK_ENTER: return "Enter";
		case 12: return "Clear";
		case 16: return "Shift";
		case 17: return "Ctrl";
		case 18: return "Alt";
		case 19: return "Pause";
		case 20: return "Caps Lock";
		case M_VK_ESCAPE: return "Escape";
		case M_VK_SPACE: return "Space";
		case 33: return "Page Up";
		case 34: return "Page Down";
		case 35: return "End";
		case 36: return "Home";
		case M_VK_LEFT: return "Left";
		case M_VK_UP: return "Up";
		case M_VK_RIGHT: return "Right";
		case M_VK_DOWN: return "Down";
		case 44: return "Comma";
		case 45: return "Minus";
		case 46: return "Period";
		case 47: return "Slash";
		case 59: return "Semicolon";
		case 61: return "Equals";
		case 91: return "Open Bracket";
		case 92: return "Back Slash";
		case 93: return "Close Bracket";
		case 127: return "Delete";
		case 155: return "Insert";
		case 156: return "Help";
		case 157: return "Meta";
		}
		return "Unknown keyCode: 0x" + Integer.toHexString(keyCode);
	}

	/**
	 * Returns the names of the modifier keys in a mask, joined by '+', such as "Ctrl+Shift".
	 */
	public static String getKeyModifiersText(int modifiers) {
		StringBuffer buf = new StringBuffer();
		if ((modifiers & META_MASK) != 0) {
			buf.append("Meta+");
		}
		if ((modifiers & CTRL_MASK) != 0) {
			buf.append("Ctrl+");
		}
		if ((modifiers & ALT_MASK) != 0) {
			buf.append("Alt+");
		}
		if ((modifiers & SHIFT_MASK) != 0) {
			buf.append("Shift+");
		}
		if (buf.length() > 0) {
			buf.setLength(buf.length() - 1);
		}
		return buf.toString();
	}

	public String toString() {
		String type = "unknown type";
		switch (id) {
		case KEY_TYPED:
			type = "KEY_TYPED";
			break;
		case KEY_PRESSED:
			type = "KEY_PRESSED";
			break;
		case KEY_RELEASED:
			type = "KEY_RELEASED";
			break;
		}
		return type + ", source=" + getSource() + ", keyCode=" + keyCode + ", keyChar="
			+ keyChar + ", mods=" + modifiers;
	}
}
