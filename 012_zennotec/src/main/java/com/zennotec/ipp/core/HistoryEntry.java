/*
 * A node of the doubly linked history list: a date held as a long and a note, both fixed when
 * built, plus prev and next links that HistoryData sets.
 */
package com.zennotec.ipp.core;

public class HistoryEntry {
	
	private long date;
	private String note;
	private HistoryEntry prev;
	private HistoryEntry next;
	
	public HistoryEntry(long date, String note) {
		this.date = date;
		this.note = note;
	}

	public long getDate() {
		return date;
	}

	public String getNote() {
		return note;
	}

	public void setPrev(HistoryEntry historyEntry) {
		prev = historyEntry;
	}

	public HistoryEntry getPrev() {
		return prev;
	}

	public void setNext(HistoryEntry historyEntry) {
		next = historyEntry;
	}

	public HistoryEntry getNext() {
		return next;
	}
}
