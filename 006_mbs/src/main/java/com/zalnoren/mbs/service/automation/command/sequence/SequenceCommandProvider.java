/*
 * Contract for sequence commands: editing a sequence's steps, plus running, quick-running,
 * pausing, resuming and interrupting it by id, with state and remaining-time queries.
 */
package com.zalnoren.mbs.service.automation.command.sequence;

import com.zalnoren.mbs.service.automation.command.InterruptableCommandProvider;

public interface SequenceCommandProvider extends InterruptableCommandProvider {
	String TYPE = "sequence";
	/**
	 * Value that can be passed as params to addSequence.
	 */
	int CONTINUE_ON_FAIL = 1;
	//commands
	String RUN = "run";
	String QUICKRUN = "quickrun";
	String INTERRUPT = "interrupt";
	String PAUSE = "pause";
	String RESUME = "resume";
	
	void addSequence(String id, int params) throws IllegalArgumentException;
	void addCommand(String sequenceId, String type, String id, long delay);
	void insertCommand(String sequenceId, int index, String type, String id, long delay);
	void removeCommand(String sequenceId, String type, String id);
	void quickRun(String sequenceId) throws Exception;
	long getRemainingTime(String sequenceId);
	
	SequenceInfo getSequenceInfo(String sequenceId);
	int getState(String sequenceId);
	void remove(String sequenceId);
}
