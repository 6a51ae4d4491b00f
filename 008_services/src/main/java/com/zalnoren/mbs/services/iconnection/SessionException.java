package com.zalnoren.mbs.services.iconnection;

/**
 * Thrown when a session cannot be created, opened or closed.
 */
public class SessionException extends Exception {

	public SessionException() {
		super();
	}

	public SessionException(String message) {
		super(message);
	}
}
