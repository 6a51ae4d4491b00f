package com.zennotec.cp.sys.rm.client;

/**
 * A failure of the remote management of a panel. The error code tells the tool what to do:
 * {@link #INCOMPATIBLE_VERSION}, {@link #LOGIN_FAILED} (try other credentials) or
 * {@link #NO_CONNECTION}.
 */
public class CPException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The panel runs a version the tool cannot talk to. */
	public static final int INCOMPATIBLE_VERSION = 0;
	/** The user name or password was refused. */
	public static final int LOGIN_FAILED = 1;
	/** The panel cannot be reached. */
	public static final int NO_CONNECTION = 2;

	private final int errorCode;

	public CPException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public CPException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
