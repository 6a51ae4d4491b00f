/*
 * Holds one weekly timer's name, group address and program array, and makes the copies that
 * duplicate and paste add.
 */
package com.zennotec.ipp.impl.editors.app.weekly;

import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.editors.core.Messages;

public class WeeklyTimer
{
	private String name = ""; //$NON-NLS-1$

	private GroupAddress GA = null;

	private WeeklyTimerProgram [] programs;
	
	public static final String WEEKLY_TIMER_NAME_PREFIX = Messages.getString("editors.weekly.WeeklyTimer"); //$NON-NLS-1$

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public GroupAddress getGA()
	{
		return GA;
	}

	public void setGA(GroupAddress ga)
	{
		GA = ga;
	}

	public WeeklyTimerProgram [] getPrograms()
	{
		return programs;
	}
	
	public void setPrograms(WeeklyTimerProgram[] programs)
	{
		this.programs = programs;
	}
	
	/**
	 * Indexes outside 0 to 9 are ignored rather than thrown on; the program array must already be
	 * set.
	 */
	public void editProgram(int index, WeeklyTimerProgram program)
	{
		if((index < 0) || (index >= 10))
		{
			return;
		}
		
		programs[index] = program;
	}
	
	/**
	 * The group address object is shared with the source, while each program is copied through its
	 * own clone; programs must not be null.
	 */
	@Override
	public WeeklyTimer clone()
	{
		WeeklyTimer clone = new WeeklyTimer();
		clone.GA = GA;
		clone.name = new String(name);
		clone.programs = new WeeklyTimerProgram[programs.length];
		for(int i = 0; i < programs.length; i++)
		{
			clone.programs[i] = programs[i].clone();
		}
		return clone;
	}
}
