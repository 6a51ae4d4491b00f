package com.zennotec.ipp.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Doubly linked history with a cursor: top is the newest entry, bottom the oldest, and current
 * moves between them.
 */
public class HistoryData {

	private HistoryEntry bottom = null;
	private HistoryEntry top = null;
	private HistoryEntry current = null;
	
	private boolean showHistoryDialog = true;

	private static String DATE_FORMAT_NOW = "yy-MM-dd";
	/**
	 * A single shared SimpleDateFormat, which is not thread-safe, so the static helpers must not
	 * run concurrently. It formats in the JVM default time zone.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);

	/**
	 * Create a new HistoryEntry and add it to the history list. If you call this while not
	 * at the top of the list then the data after the current position is lost and the
	 * new data becomes current as well as the top of the list.
	 * 
	 * @param date the date of this history entry
	 * @param note the note for this history entry
	 */
	public void addEntry(long date, String note) {
		// current is also null after getNext or getPrevEntry has walked off either end. Adding
		// then appends after top, and the earlier entries are kept.
		if (current == null && top != null) {
			current = top;
		}
		if (current == null) {
			current = new HistoryEntry(date, note);
			current.setPrev(null);
			current.setNext(null);
			top = current;
			bottom = current;
		} else {
			HistoryEntry temp = current;
			current = new HistoryEntry(date, note);
			temp.setNext(current);
			current.setPrev(temp);
			current.setNext(null);
			top = current;
		}
	}

	/**
	 * Get the current history entry and go to the next(newer) one.
	 * 
	 * @return the current history entry or null if the top of the list has been passed
	 */
	public HistoryEntry getNext() {
		if (current == null) {
			return null;
		}
		HistoryEntry he = current;
		// Returning top leaves current null; call reset() before walking again.
		current = current.getNext();
		return he;
	}
	
	/**
	 * Get the current history entry and go to the previous(older) one.
	 * 
	 * @return the current history entry or null if the bottom of the list has been passed
	 */
	public HistoryEntry getPrevEntry() {
		if (current == null) {
			return null;
		}
		HistoryEntry he = current;
		current = current.getPrev();
		return he;
	}

	/**
	 * Go back to the top(newest) of the history entries.
	 */
	public void reset() {
		current = top;
	}
	
	/**
	 * Go the the bottom(oldest) of the history entries.
	 */
	public void goToBottom() {
		current = bottom;
	}
	

	public boolean getShowHistoryDialog() {
		return showHistoryDialog;
	}

	public void setShowHistoryDialog(boolean showHistoryDialog) {
		this.showHistoryDialog = showHistoryDialog;
	}

	public static String getDateFromLong(long date) {
		return sdf.format(new Date(date));
	}

	public static String getCurrentDateAsString() {
		 Date date = Calendar.getInstance().getTime();
		 return sdf.format(date);
	}
}
