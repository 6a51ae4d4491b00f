package com.zalnoren.mgui;

/**
 * Constants shared by the mGUI classes. The log levels are the ones
 * PGUIUtilities.log takes: 1 error, 2 warning, 3 info, 4 debug.
 */
public interface PGUIConstants {

	public static final int INFO = 3;

	public static final int DEBUG_LOW = 4;

	public static final int DEBUG_MEDIUM = 4;
}
