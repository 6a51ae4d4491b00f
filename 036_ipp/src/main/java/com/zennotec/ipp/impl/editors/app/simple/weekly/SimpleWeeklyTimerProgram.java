/*
 * Holds one switching program of a weekly timer: which of seven days it runs on, its start time
 * and date, the astro and limited time window settings, up to ten values, a vacation index and a
 * value for the target data point. The no-argument constructor fills in defaults, and the numbered
 * one also names the program after its number. clone copies the fields into a new object, and
 * equal compares two programs field by field.
 */
package com.zennotec.ipp.impl.editors.app.simple.weekly;

import com.zennotec.ipp.editors.core.Messages;

public class SimpleWeeklyTimerProgram 
{
	/**
	 * One flag per day at indices 0 to 6; the accessors ignore any other index.
	 */
	private boolean[]			selectedDays = new boolean[7];
	private String						startTime;
	private String						name;
	private boolean						active;
	private boolean						astro;
	
	private boolean						limited;	
	private String						earlyTime;	
	private String						lateTime;
	
	private String						startDate;
	private boolean						ruleEnabled;
	
	private Object[]         value; //max. 10 values
	
	private int vacationIndex; //index of the default vacation mode for this program, 0 for no default state
	private Object dpValue; //value, how this timer affects the destination DP of the application
	
	public SimpleWeeklyTimerProgram(){	
		for (int i = 0; i < 7; i++){
			selectedDays[i] = false;
		}
		this.startTime = "00:00";
		this.name = "";
		this.active = false;
		this.astro = false;
		
		/*
		 * view-specific: the initial values of the time cannot be empty
		 */
		this.limited = false;
		this.earlyTime = "00:00";
		this.lateTime = "00:00";
		
		// The default start date is "*"; clone and equal also handle a null start date.
		this.startDate = "*";
		this.ruleEnabled = true;
		// clone and equal both read ten slots, so a value array set later must hold at least ten
		// entries for equal.
		this.value = new Object[10];
    this.vacationIndex = 0;
    this.dpValue = null;
	}
	
	/**
	 * The name is the localized program label followed by the number, so number 3 gives that label
	 * plus " 3".
	 */
	public SimpleWeeklyTimerProgram(int number) {
		this();
		name = Messages.getString("editors.simple.weekly.timer.name") + " " + number;
	}
	
	public boolean getSelectedDay(int i)
	{
		// A day outside the range reads as not selected.
		if ((i < 0) || (i >= 7)){
			return false; 
		}
		return selectedDays[i];
	}
	
	public void setSelectedDay(int i, boolean selected)
	{
		if ((i < 0) || (i >= 7)){
			return; 
		}
		selectedDays[i] = selected;	
	}

	public String getStartTime() 
	{
		return startTime;
	}
	public void setStartTime(String startTime) 
	{
		this.startTime = startTime;
	}
	public String getTimerName() 
	{
		return name;
	}
	public void setTimerName(String timerName) 
	{
		this.name = timerName;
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
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public boolean isRuleEnabled() {
		return ruleEnabled;
	}
	public void setRuleEnabled(boolean ruleEnabled) {
		this.ruleEnabled = ruleEnabled;
	}
	public Object[] getValue() {
		return value;
	}
	public void setValue(Object[] value) {
		this.value = value;
	}
	
	public int getVacation() {
		return vacationIndex;
	}
	public void setVacation(int vacationIndex) {
		this.vacationIndex = vacationIndex;
	}
	public Object getDPValue() {
		return dpValue;
	}
	public void setDPValue(Object dpValue) {
		this.dpValue = dpValue;
	}
	
	/**
	 * The strings and the day array are copied, while the value objects and dpValue are shared
	 * with the source; a null value array becomes ten empty slots.
	 */
	public SimpleWeeklyTimerProgram clone() {
		SimpleWeeklyTimerProgram clone = new SimpleWeeklyTimerProgram();
		clone.active = active;
		clone.astro = astro;
		clone.earlyTime = new String(earlyTime);
		clone.lateTime = new String(lateTime);
		clone.limited = limited;
		clone.ruleEnabled = ruleEnabled;
		clone.name = new String(name); 
		clone.selectedDays = new boolean[selectedDays.length];
		for (int i = 0; i < selectedDays.length; i++){
			clone.selectedDays[i] = selectedDays[i]; 
		}
		clone.startDate = (startDate == null) ? null : new String(startDate);
		clone.startTime = new String(startTime);
		Object[] values = new Object[10];
		if (value != null) {
    		for (int i = 0; i < 10; i++) {
    			values[i] = value[i];
    		}
		}
		clone.value = values;
        clone.vacationIndex = vacationIndex;
        clone.dpValue = dpValue;
        
		return clone;
	}
	
	/**
	 * Needs a non-null program with non-null times and name, and value arrays of at least ten
	 * entries on both sides.
	 */
	public boolean equal(SimpleWeeklyTimerProgram program) {
	    if (active != program.active) {
	        return false;
	    }
	    if (astro != program.astro) {
	        return false;
	    }
	    if (!earlyTime.equals(program.earlyTime)) {
	        return false;
	    }
	    if (!lateTime.equals(program.lateTime)) {
	        return false;
	    }
	    if (limited != program.limited) {
	        return false;
	    }
	    if (ruleEnabled != program.ruleEnabled) {
	        return false;
	    }
	    if (!name.equals(program.name)) {
	        return false;
	    }
	    for (int i = 0; i < selectedDays.length; i++){
	        if (selectedDays[i] != program.selectedDays[i]) {
	            return false;
	        }
	    }
	    // Two null start dates match; a null on only one side does not.
	    if (startDate != null || program.startDate != null) {
	        if (startDate == null || program.startDate == null) {
	            return false;
	        }
	        if (!startDate.equals(program.startDate)) {
	            return false;
	        }
	    }
	    if (!startTime.equals(program.startTime)) {
	        return false;
	    }
        // Compares value slots in order and stops at the first slot that is null in both, so later
        // slots are not compared; a slot that is null on only one side returns false.
        for (int i = 0; i < 10; i++) {
            if (value[i] != null || program.value[i] != null) {
                if (value[i] == null || program.value[i] == null) {
                    return false;
                }
                if (!value[i].equals(program.value[i])) {
                    return false;
                }
            }
            else {
                break;
            }
        }
        if (vacationIndex != program.vacationIndex){
            return false;
        }
        // dpValue must be the same object, not just an equal one.
        if (dpValue != program.dpValue){
            return false;
        }
        
	    return true;
	}
}
