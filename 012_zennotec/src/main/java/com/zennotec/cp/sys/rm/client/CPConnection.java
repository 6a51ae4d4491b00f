package com.zennotec.cp.sys.rm.client;

/**
 * An open remote-management connection to a panel.
 */
public interface CPConnection {

	/** (sic) the configuration manager of the panel */
	ConfigurationManager getConifgurationManager();

	ShellManager getShellManager();

	/** Registers the handler of the requests the panel sends. */
	void addIPPHandler(IPPHandler handler);

	/** @return false once the connection is closed or lost */
	boolean isActive();

	void close();

	/** Saves the panel's error logs as a zip file at the given path. */
	void retrieveErrorLogs(String path) throws CPException;

	/** Saves the panel's debug logs into the given directory. */
	void retrieveDebugLogs(String dir) throws CPException;
}
