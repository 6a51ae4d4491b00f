/*
 * Lists the runtime's time zone IDs sorted by name, so an index picks the same zone on each call;
 * the array is built once, on first use.
 */
package com.zennotec.cp.sys.utils;

import java.util.Arrays;
import java.util.TimeZone;

/**
 * The time zones the panel offers, by index.
 */
public class TimeZones {

	private static String[] ids;

	private static synchronized String[] getIds() {
		if (ids == null) {
			String[] all = TimeZone.getAvailableIDs();
			Arrays.sort(all);
			ids = all;
		}
		return ids;
	}

	public static int getCount() {
		return getIds().length;
	}

	public static String getTimeZoneId(int index) {
		// An index outside 0 to getCount() - 1 throws ArrayIndexOutOfBoundsException.
		return getIds()[index];
	}
}
