/*
 * Holds the runtime state of one command sequence: its commands, the index of the current one, a
 * state code and timing. The index starts at -1 and moves forward through nextCommand. The start
 * time is -1 before a run, positive while a command's delay is counting, and 0 once paused or
 * interrupted, with the remaining delay stored in place of the command's own.
 */
package com.zalnoren.mbs.impl.automation.command.sequence;

import com.zalnoren.mbs.service.automation.command.sequence.CommandInfo;

public class Sequence {
	private String id;
	private long startTime = -1;
	protected long executionTime = -1;

	private int state;
	private int curCmdIdx = -1;
	private CommandInfo[] arrCommandInfo = null;
	private boolean quickRun = false;
	/** Set when a paused sequence is resumed. */
	boolean isResumed = false;
	private long sleepDelay = -1;

	public Sequence(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	protected void nextCommand() {
		curCmdIdx ++;
	}

	protected int getCurCommnadIdx() {
		return curCmdIdx;
	}

	protected void reset() {
		curCmdIdx = -1;
		quickRun = false;
		isResumed = false;
		startTime = -1;
		sleepDelay = -1;
	}
	
	protected void setSleepDelay(long l) {
		sleepDelay = l;
	}
	
	public long getDelay() {
		// Example: a command delay of 5000, paused 2000 ms after its start, stores 3000, which
		// this then returns instead of 5000 until reset sets it back to -1.
		return sleepDelay == -1 && getCommandInfo() != null ? getCommandInfo().getDelay() : sleepDelay;
	}

	public String toString() {
		return new StringBuffer().append("[").append(id)
								.append(", st=").append(startTime)
								.append(", et=").append(executionTime)
								.append(", state=").append(state)
								.append(", idx=").append(curCmdIdx)
								.append(", delay=").append(getDelay())
								.append(", cmd=").append(getCommandInfo())
								.append("]").toString();
	}

	protected boolean isQuickRun() {
		return quickRun;
	}

	protected void setQuickRun(boolean quickRun) {
		this.quickRun = quickRun;
	}

	protected CommandInfo getCommandInfo() {
		// There is no current command before the first nextCommand call.
		if(curCmdIdx < 0) {
			return null;
		}
		// No bounds check here, so callers must set commands and keep the index below the array
		// length.
		return arrCommandInfo[curCmdIdx];
	}

	protected CommandInfo[] getCommands() {
		return arrCommandInfo;
	}

	protected void setCommands(CommandInfo[] commandInfos) {
		arrCommandInfo = commandInfos;
	}

	protected void pause() {
		if(startTime > 0) {
			long cmdDelay = getDelay();
			long curTime = System.currentTimeMillis();
			long delay = cmdDelay - (curTime - startTime);
			if(delay < 0) {
				delay = 0;
			}
			// a start time of 0 marks the sequence as paused; the remaining delay is kept
			startTime = 0;
			setSleepDelay(delay);
		}
	}

	protected void resume() {
		if(startTime == 0) {
			isResumed = true;
			// With no remaining delay the start time stays 0.
			if(getDelay() > 0) {
				startTime = System.currentTimeMillis();
			} 
		}
	}
	
	protected void interrupt() {
		if(startTime > 0) {
			// Like pause, this reads the stored sleep delay when there is one.
			long delay = getDelay() - (System.currentTimeMillis() - startTime);
			if(delay < 0)  {
				delay = 0;
			}

			startTime = 0;
			setSleepDelay(delay);
		}
	}

	public int getState() {
		return state;
	}

	protected void setState(int state) {
		this.state = state;
	}

	public long getStartTime() {
		return startTime;
	}

	public long setStartTime(long startTime) {
		// Returns the value just stored.
		return this.startTime = startTime;
	}
}
