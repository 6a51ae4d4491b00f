package org.welnetra.services.webfw.channel;

/** 
 * Signals an error while working with a channel.
 */
public class ChannelException extends Exception {

    /**
     * Holds the cause given to the two-argument constructor. It stays null when the exception was
     * built from a message only.
     */
    private Throwable throwable = null;

	/**
	 * Constructs ChannelException object.
	 * 
	 * @param msg an informational message
	 */
	public ChannelException(String msg) {
		super(msg);
	}
	
	/**
     * Constructs ChannelException object.
     * 
	 * @param msg an informational message
     * @param nested the underlined exception causing this exception
     */
    public ChannelException(String msg, Throwable nested) {
		super(msg);
		throwable = nested;	
    }

    /**
     * Returns a root cause of the exception.
     */
    public Throwable getRootCause() {
        return throwable;
    }

}
