package com.zennotec.cp.app.shell;

/**
 * A user message of the status bar: its kind (e.g. 6 unread image memos) and its counter.
 */
public class MessageType {

	private final int type;
	private int counter;

	public MessageType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public int getCounter() {
		return counter;
	}
}
