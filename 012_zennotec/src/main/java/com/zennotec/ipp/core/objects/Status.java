package com.zennotec.ipp.core.objects;

import org.eclipse.core.runtime.IStatus;

/**
 * A basic implementation of {@link IStatus} with some additional possibilities, 
 * e.g., to hold a warning message and an additional information object.
 */
public class Status extends org.eclipse.core.runtime.Status {

	/** predefined IStatus instance for OK - use this instead of creating more */
	public static final Status OK_STATUS = new Status(OK, "dummy", (String)null, null);
	/** predefined IStatus instance for CANCEL - use this instead of creating more */
	public static final Status CANCEL_STATUS = new Status(CANCEL, "dummy", (String)null, null);

	private Object additionalInfo;
	public String warningMessage = null;
	
	/**
	 * @param severity severity for {@link IStatus}
	 * @param pluginId plugin id for {@link IStatus}
	 * @param message message for {@link IStatus}
	 * @param info additional information object
	 */
	public Status(int severity, String pluginId, String message, Object info) {
		super(severity, pluginId, message);
		this.additionalInfo = info;
		// Non-error severities reuse the message as the warning. For ERROR, warningMessage stays
		// null unless the four-argument error constructor sets it.
		if (severity != IStatus.ERROR) {
			warningMessage = message;
		}
	}
	
	/**
	 * A constructor to create an error result and additional information
	 * @param pluginId plugin id for {@link IStatus}
	 * @param errorMessage error message for {@link IStatus}
	 * @param warningMessage warning message for status
	 * @param info additional information object
	 */
	public Status(String pluginId, String errorMessage, String warningMessage, Object info) {
		// Always ERROR; lets one status carry an error message and a separate warning.
		super(IStatus.ERROR, pluginId, errorMessage);
		this.additionalInfo = info;
		this.warningMessage = warningMessage;
	}
	
	/**
	 * This is for compatibility with super class.
	 * @see #Status(int, String, String, Object)
	 */
	public Status(int severity, String pluginId, String message, Object info, Throwable exception) {
		super(severity, pluginId, message, exception);
		this.additionalInfo = info;
		if (severity != IStatus.ERROR) {
			warningMessage = message;
		}
	}

	/**
	 * This is for compatibility with super class.
	 * @see #Status(int, String, String, Object)
	 */
	public Status(int severity, String pluginId, int code, String message, Object info, Throwable exception) {
		super(severity, pluginId, code, message, exception);
		this.additionalInfo = info;
		if (severity != IStatus.ERROR) {
			warningMessage = message;
		}
	}
	
	/**
	 * @return the additional information
	 */
	public Object getInfo() {
		return additionalInfo;
	}
	
	/**
	 * @param add some additional information
	 */
	public void setInfo(Object add) {
		this.additionalInfo = add;
	}

	@Override
	public String toString() {
		// The info text is appended with no separator; nothing is appended when info is null.
		return super.toString() + ((additionalInfo==null)?"":additionalInfo.toString());
	}

}
