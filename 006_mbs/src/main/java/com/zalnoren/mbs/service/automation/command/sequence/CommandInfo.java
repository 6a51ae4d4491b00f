/*
 * One sequence step: a typed command id with an adjustable delay.
 */
package com.zalnoren.mbs.service.automation.command.sequence;

public interface CommandInfo {
	String getType();
	String getId();
	long getStartTime();
	/** In milliseconds. */
	long getDelay();
	void setDelay(long delay);
}
