package com.zennotec.cp.sys.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time texts as the panel shows them.
 */
public class DateUtils {

	/** The date orders, by format index: day.month.year, month/day/year, year-month-day. */
	private static final String[] DATE_FORMATS = { "dd.MM.", "MM/dd/", "-MM-dd" };

	/**
	 * @return the time as "hh:mm:ss"
	 */
	public static String getTimeValue(int hour, int minute, int second) {
		return twoDigits(hour) + ":" + twoDigits(minute) + ":" + twoDigits(second);
	}

	/**
	 * @param date the date
	 * @param withWeekday whether the short name of the weekday comes first
	 * @param format the date order, an index into the orders above
	 * @param yearDigits 2 or 4
	 * @return the date text
	 */
	public static String localizeDate(Date date, boolean withWeekday, int format, int yearDigits) {
		String year = yearDigits == 2 ? "yy" : "yyyy";
		String pattern = DATE_FORMATS[format];
		pattern = pattern.startsWith("-") ? year + pattern : pattern + year;
		if (withWeekday) {
			pattern = "EEE " + pattern;
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}
