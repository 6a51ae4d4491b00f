/*
 * Holds one weekly timer: a display name, a release and an action group address, and its array of
 * programs. clone returns a copy with its own name string and cloned programs, while both group
 * address objects are shared with the source.
 */
package com.zennotec.ipp.impl.editors.app.simple.weekly;

import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.editors.core.Messages;

public class SimpleWeeklyTimer 
{
	private String								name = "";
	private GroupAddress					releaseGA = null;
	private GroupAddress					actionGA = null;
	private SimpleWeeklyTimerProgram[]	programs;
	/**
	 * Label prefix for overview entries, loaded once from the message bundle when the class
	 * initializes.
	 */
	public static final String	  WEEKLY_TIMER_NAME_PREFIX = Messages.getString("editors.simple.weekly.WeeklyTimer");

	
	public String getName() 
	{
		return name;
	}
	public void setName(String name) 
	{
		this.name = name;
	}
	public GroupAddress getReleaseGA() 
	{
		return releaseGA;
	}
	public void setReleaseGA(GroupAddress ga) 
	{
		this.releaseGA = ga;
	}
	public GroupAddress getActionGA() {
		return actionGA;
	}
	public void setActionGA(GroupAddress ga) {
		this.actionGA = ga;
	}
	public SimpleWeeklyTimerProgram[] getPrograms() {
		return programs;
	}
	public void setPrograms(SimpleWeeklyTimerProgram[] programs) {
		this.programs = programs;
	}
	/**
	 * Indices outside 0 to 9 are ignored whatever the array length, and programs must already be
	 * set.
	 */
	public void editProgram(int index, SimpleWeeklyTimerProgram program){
		if ((index < 0) || (index >= 10)){
			return;
		}
		programs[index] = program;

	}

	/**
	 * programs must be non-null, since its length is read to size the copy.
	 */
	public SimpleWeeklyTimer clone() {
		SimpleWeeklyTimer clone = new SimpleWeeklyTimer();
		clone.releaseGA = releaseGA;
		clone.actionGA = actionGA;
		clone.name = new String(name);
		clone.programs = new SimpleWeeklyTimerProgram[programs.length];
		for (int i = 0; i < programs.length; i++) {
			clone.programs[i] = programs[i].clone();
		}
	    
		return clone;
	}
}
