/*
 * Reports a window state change as the AbstractWindow involved plus one of eight type codes, 0 to
 * 7, which match the eight WindowListener methods.
 */
package com.zalnoren.mgui.event;

import com.zalnoren.mgui.AbstractWindow;

public class WindowEvent extends Event {
	public static final int WINDOW_OPENED = 0;
	public static final int WINDOW_CLOSING = 1;
	public static final int WINDOW_CLOSED = 2;
	public static final int WINDOW_MAXIMIZED = 3;
	public static final int WINDOW_MINIMIZED = 4;
	public static final int WINDOW_RESTORED = 5;
	public static final int WINDOW_SELECTED = 6;
	public static final int WINDOW_DESELECTED = 7;
	
	protected AbstractWindow window;
	protected int eventType;
	
	/**
	 * Both values go to the Event superclass and are also kept in this class's own fields, which
	 * getWindow and getEventType read.
	 */
	public WindowEvent(AbstractWindow window, int eventType) {
		super(window, eventType);
		this.window = window;
		this.eventType = eventType;
	}
	
	public AbstractWindow getWindow() {
		return window;
	}
	
	public int getEventType() {
		return eventType;
	}
	
	/** Returns a String representation of this object.
	 * @return a String representation of this object
	 */
	public String toString() {
		// Maps the code to its constant's name; any other value, such as 8 or -1, prints as
		// "WindowEvent: source=..., eventType=Unknown".
		String eventTypeStr;
		switch (eventType) {
		case WINDOW_OPENED:
			eventTypeStr = "WINDOW_OPENED";
			break;
		case WINDOW_CLOSING:
			eventTypeStr = "WINDOW_CLOSING";
			break;
		case WINDOW_CLOSED:
			eventTypeStr = "WINDOW_CLOSED";
			break;
		case WINDOW_MAXIMIZED:
			eventTypeStr = "WINDOW_MAXIMIZED";
			break;
		case WINDOW_MINIMIZED:
			eventTypeStr = "WINDOW_MINIMIZED";
			break;
		case WINDOW_RESTORED:
			eventTypeStr = "WINDOW_RESTORED";
			break;
		case WINDOW_SELECTED:
			eventTypeStr = "WINDOW_SELECTED";
			break;
		case WINDOW_DESELECTED:
			eventTypeStr = "WINDOW_DESELECTED";
			break;
		default:
			eventTypeStr = "Unknown";
		}

		return "WindowEvent: source=" + getSource() + ", eventType=" + eventTypeStr;
	}
}
