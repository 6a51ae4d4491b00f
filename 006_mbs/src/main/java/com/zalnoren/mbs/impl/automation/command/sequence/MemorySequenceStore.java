/*
 * Keeps sequences in a Hashtable keyed by id; each is an Info with a parameter count and a Vector
 * of Command steps in run order. Store methods synchronize on the store, and Info.getCommands also
 * locks its Vector, so callers get a copy of the steps. Methods that change steps look the
 * sequence up through get, which throws IllegalArgumentException for an unknown id.
 */
package com.zalnoren.mbs.impl.automation.command.sequence;

import com.zalnoren.mbs.service.automation.command.sequence.CommandInfo;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceInfo;
import com.zalnoren.mbs.service.automation.command.sequence.spi.SequenceStore;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The sequence store the automation bundle registers when no other bundle provides one: the
 * sequences live in memory only, for the life of the bundle.
 */
public class MemorySequenceStore implements SequenceStore {

	private final Hashtable sequences = new Hashtable();

	public synchronized void addSequence(String id, int params) throws IllegalArgumentException {
		if (id == null || id.length() == 0)
			throw new IllegalArgumentException("A sequence needs an id");
		// Adding an id that already exists is ignored; its params and steps stay as they were.
		if (sequences.get(id) == null)
			sequences.put(id, new Info(params));
	}

	public synchronized void addCommand(String sequenceId, String type, String id, long delay) {
		get(sequenceId).commands.addElement(new Command(type, id, delay));
	}

	/**
	 * index goes to Vector.insertElementAt, so a value below 0 or above the step count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public synchronized void insertCommand(String sequenceId, int index, String type, String id,
			long delay) {
		get(sequenceId).commands.insertElementAt(new Command(type, id, delay), index);
	}

	public synchronized void removeCommand(String sequenceId, String type, String id) {
		Vector commands = get(sequenceId).commands;
		// Only the first step matching both type and id is removed; without a match nothing
		// changes.
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.type.equals(type) && c.id.equals(id)) {
				commands.removeElementAt(i);
				return;
			}
		}
	}

	public synchronized SequenceInfo getSequenceInfo(String sequenceId) {
		// Returns null for an unknown id, unlike the step methods, which throw.
		return (SequenceInfo) sequences.get(sequenceId);
	}

	public synchronized String[] list() {
		// The ids come in Hashtable order, not in the order they were added.
		String[] ids = new String[sequences.size()];
		sequences.keySet().toArray(ids);
		return ids;
	}

	public synchronized void remove(String sequenceId) {
		sequences.remove(sequenceId);
	}

	private Info get(String sequenceId) {
		Info info = (Info) sequences.get(sequenceId);
		if (info == null)
			throw new IllegalArgumentException("The sequence '" + sequenceId + "' does not exist!");
		return info;
	}

	private static class Info implements SequenceInfo {
		final int params;
		final Vector commands = new Vector();

		Info(int params) {
			this.params = params;
		}

		public CommandInfo[] getCommands() {
			// Copying under the Vector's lock gives callers an array they can walk while steps are
			// added.
			synchronized (commands) {
				CommandInfo[] a = new CommandInfo[commands.size()];
				commands.copyInto(a);
				return a;
			}
		}

		public int getParams() {
			return params;
		}
	}

	private static class Command implements CommandInfo {
		final String type;
		final String id;
		long delay;

		Command(String type, String id, long delay) {
			this.type = type;
			this.id = id;
			this.delay = delay;
		}

		public String getType() {
			return type;
		}

		public String getId() {
			return id;
		}

		public long getStartTime() {
			// -1 for every step; no start time is recorded in this store.
			return -1;
		}

		public long getDelay() {
			return delay;
		}

		public void setDelay(long delay) {
			this.delay = delay;
		}

		public String toString() {
			// For example, a step of type "step", id "b" and delay 400 prints "step:b+400".
			return type + ":" + id + "+" + delay;
		}
	}
}
