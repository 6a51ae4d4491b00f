package com.zalnoren.mbs.service.automation.command;

import org.osgi.service.event.EventHandler;

/**
 * Runs the commands of one command type. Providers are registered with the property
 * command_type=&lt;type&gt;; commands also reach them as events on their topics.
 */
public interface CommandProvider extends EventHandler {

	String[] listCommandIDs();

	/**
	 * @param params provider specific; a sequence passes Object[] {monitor} to the providers of
	 *               its steps, where monitor is the lock its state changes are made under.
	 */
	void runCommand(String commandId, Object params) throws Exception;

	/** The time the command takes, in milliseconds. */
	long getExecutionTime(String commandId);
}
