package com.zalnoren.mbs.service.automation.command;

/**
 * A command provider whose running commands can be interrupted, paused and resumed. States: 0
 * NOT_STARTED, 1 RUNNING, 2 INTERUPTED, 3 PAUSED, -1 unknown command.
 */
public interface InterruptableCommandProvider extends CommandProvider {

	void interrupt(String commandId) throws Exception;

	void pause(String commandId) throws Exception;

	void resume(String commandId) throws Exception;

	int getState(String commandId);
}
