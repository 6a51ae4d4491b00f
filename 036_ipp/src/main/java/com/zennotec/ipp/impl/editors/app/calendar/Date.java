package com.zennotec.ipp.impl.editors.app.calendar;

/**
 * One day of the calendar grid: its day (0-30) and month (0-11), its index in the year, the time
 * its scenes start ("hh:mm"), and whether it is created (marked), active and repeated every year.
 */
public class Date implements Cloneable {

	private int day;
	private int month;
	private int totalDayIndex;
	private String time;
	private boolean active;
	private boolean repeat;
	private boolean created;

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getTotalDayIndex() {
		return totalDayIndex;
	}

	public void setTotalDayIndex(int totalDayIndex) {
		this.totalDayIndex = totalDayIndex;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public boolean isCreated() {
		return created;
	}

	public void setCreated(boolean created) {
		this.created = created;
	}

	@Override
	public Date clone() {
		try {
			return (Date) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
