/*
 * Read view of a stored sequence: its commands and its creation params.
 */
package com.zalnoren.mbs.service.automation.command.sequence;

public interface SequenceInfo {
	CommandInfo[] getCommands();
	int getParams();
}
