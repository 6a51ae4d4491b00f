/*
 * Storage for sequence definitions; the activator registers an in-memory one when none exists. It
 * adds, edits, lists and removes sequences by id.
 */
package com.zalnoren.mbs.service.automation.command.sequence.spi;

import com.zalnoren.mbs.service.automation.command.sequence.SequenceInfo;

public interface SequenceStore {
	/**
	 * Topic name and property keys for add and remove notices.
	 */
	String SEQUENCE_STORE_TOPIC = "com/zalnoren/mbs/automation/sequence/store";
	String PROP_ADD_SEQUQNCE = "add";
	String PROP_REMOVE_SEQUQNCE = "remove";

	void addSequence(String id, int params) throws IllegalArgumentException;
	void addCommand(String sequenceId, String type, String id, long delay);
	void insertCommand(String sequenceId, int index, String type, String id, long delay);
	void removeCommand(String sequenceId, String type, String id);

	SequenceInfo getSequenceInfo(String sequenceId);
	String[] list();
	void remove(String sequenceId);
}
