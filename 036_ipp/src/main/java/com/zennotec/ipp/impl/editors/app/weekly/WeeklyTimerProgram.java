/*
 * Holds one timer program: seven day flags, start time and date, a scene name, several flags,
 * early and late times and eight special-day values. Indexed accessors check their bounds, clone
 * builds an independent copy and equal compares every field.
 */
package com.zennotec.ipp.impl.editors.app.weekly;

import com.zennotec.ipp.editors.core.Messages;

public class WeeklyTimerProgram
{
	private boolean[] selectedDays;
	
	private String startTime;

	private String sceneName;
	
	private boolean active;
	
	private boolean astro;
	
	private boolean limited;
	
	private String earlyTime;
	
	private String lateTime;
	
	private int [] specialDays;

	private String startDate;

	private boolean ruleEnabled;
	
	/**
	 * Defaults: every day off, all times "00:00", empty scene name, flags off except ruleEnabled,
	 * special days zero and start date "*".
	 */
	public WeeklyTimerProgram(){
		selectedDays = new boolean[7];
		
		startTime = "00:00"; //$NON-NLS-1$
		sceneName = ""; //$NON-NLS-1$
		
		active = false;
		astro = false;
		limited = false;
		
		earlyTime ="00:00"; //$NON-NLS-1$
		lateTime = "00:00"; //$NON-NLS-1$
		
		specialDays = new int[8];
		
		for(int i = 0; i < 7; i++)
		{
			selectedDays[i] = false;
		}
		
		ruleEnabled = true;
		startDate = "*"; //$NON-NLS-1$
	}
	
	/**
	 * The scene name is the localized prefix, a space and the number; newAction passes 1 to 10, so
	 * program 3 gets prefix + " 3".
	 */
	public WeeklyTimerProgram(int number){
		this();
		this.sceneName = Messages.getString("editors.weekly.scene.name")+" " + number; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Valid indexes are 0 to 6; any other index reads false, and setSelectedDay ignores it.
	 */
	public boolean getSelectedDay(int index)
	{
		if ((index >= 0) && (index < 7))
		{
			return selectedDays[index];
		}
		return false;
	}
	
	public void setSelectedDay(int index, boolean selected)
	{
		if ((index >= 0) && (index < 7))
		{
			selectedDays[index] = selected;
		}
	}
	
	/**
	 * @return the startTime
	 */
	public String getStartTime()
	{
		return startTime;
	}
	
	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	/**
	 * @return the sceneName
	 */
	public String getSceneName()
	{
		return sceneName;
	}

	/**
	 * @param sceneName the sceneName to set
	 */
	public void setSceneName(String sceneName)
	{
		this.sceneName = sceneName;
	}
	
	public boolean isActive()
	{
	    return active;
	}
	
	public void setActive(boolean active)
	{
	    this.active = active;
	}
	
    public boolean isAstro()
    {
        return astro;
    }
    
    public void setAstro(boolean astro)
    {
        this.astro = astro;
    }
    
    public boolean isLimited()
    {
        return limited;
    }
    
    public void setLimited(boolean limited)
    {
        this.limited = limited;
    }

    public String getEarlyTime()
    {
        return earlyTime;
    }
    
    public void setEarlyTime(String earlyTime)
    {
        this.earlyTime = earlyTime;
    }
    
    public String getLateTime()
    {
        return lateTime;
    }
    
    public void setLateTime(String lateTime)
    {
        this.lateTime = lateTime;
    }
    
	/**
	 * Eight slots, 0 to 7; an index out of range reads 0, and writes to it are dropped.
	 */
	public int getSpecailDay(int index)
	{
		if ((index >= 0) && (index < 8))
		{
			return specialDays[index];
		}
		return 0;
	}
	
	public void setSpecailDays(int index, int specialDay)
	{
		if ((index >= 0) && (index < 8))
		{
			specialDays[index] = specialDay;
		}
	}

	public String getStartDate()
	{
		return startDate;
	}

	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}

	public boolean isRuleEnabled()
	{
		return ruleEnabled;
	}

	public void setRuleEnabled(boolean ruleEnabled)
	{
		this.ruleEnabled = ruleEnabled;
	}
	
	/**
	 * Starting from a default-built program gives fresh arrays, whose sizes are then taken from
	 * this program's arrays. Every string field, startDate included, must be non-null here, since
	 * new String throws on null.
	 */
	@Override
	public WeeklyTimerProgram clone()
	{
		WeeklyTimerProgram clone = new WeeklyTimerProgram();
		
		clone.active = active;
		clone.astro = astro;
		clone.earlyTime = new String(earlyTime);
		clone.lateTime = new String(lateTime);
		clone.limited = limited;
		clone.ruleEnabled = ruleEnabled;
		clone.sceneName = new String(sceneName);
		
		clone.selectedDays = new boolean[selectedDays.length];
		for(int i = 0; i < selectedDays.length; i++)
		{
			clone.selectedDays[i] = selectedDays[i];
		}
		
		clone.specialDays = new int[specialDays.length];
		for(int i = 0; i < specialDays.length; i++)
		{
			clone.specialDays[i] = specialDays[i];
		}
		
		clone.startDate = new String(startDate);
		clone.startTime = new String(startTime);
		
		return clone;
	}
	
	/**
	 * Compares two weekly timer programs and returns true if equal.
	 * @param program
	 * @return boolean
	 */
	public boolean equal(WeeklyTimerProgram program)
	{
		if (active != program.active)
		{
			return false;
		}
		if (astro != program.astro)
		{
			return false;
		}
		if (!earlyTime.equals(program.earlyTime))
		{
			return false;
		}
		if (!lateTime.equals(program.lateTime))
		{
			return false;
		}
		if (limited != program.limited)
		{
			return false;
		}
		if (ruleEnabled != program.ruleEnabled)
		{
			return false;
		}
		if (!sceneName.equals(program.sceneName))
		{
			return false;
		}
		// Arrays are walked with this program's lengths; programs built by these constructors and
		// clone have 7 and 8 slots.
		for(int i = 0; i < selectedDays.length; i++)
		{
			if (selectedDays[i] != program.selectedDays[i])
			{
				return false;
			}
		}
		for(int i = 0; i < specialDays.length; i++)
		{
			if (specialDays[i] != program.specialDays[i])
			{
				return false;
			}
		}
		// Only startDate tolerates null on either side: two nulls match and a single null doesn't;
		// the other strings must be non-null on this program.
		if ((startDate != null) || (program.startDate != null))
		{
			if ((startDate == null) || (program.startDate == null))
			{
				return false;
			}
			if (!startDate.equals(program.startDate))
			{
				return false;
			}
		}
		if (!startTime.equals(program.startTime))
		{
			return false;
		}
		
		return true;
	}
}
