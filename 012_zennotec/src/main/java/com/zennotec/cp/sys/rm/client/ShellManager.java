package com.zennotec.cp.sys.rm.client;

/**
 * The shell (screen) of a connected panel.
 */
public interface ShellManager {

	/** @param size the display size of the panel type, e.g. 9 or 12 */
	void setDisplaySize(int size) throws CPException;

	/** Brings the panel window to the front (preview). */
	void showCPFrame() throws CPException;

	void goToWelcomeScreen() throws CPException;

	/** @return the free storage of the panel in bytes */
	long getFreeSpace() throws CPException;

	void shutdown() throws CPException;

	/** Makes the panel signal itself until told otherwise. */
	void identifyPanel() throws CPException;

	/** Makes the panel signal itself for the given number of seconds. */
	void identifyPanel(int seconds) throws CPException;
}
