package com.zalnoren.mgui.event;

import java.util.EventObject;

/**
 * The <code>CursorEvent</code> class encapsulates information
 * about the cursor changes .
 * 
 */
public class CursorEvent extends EventObject {
	
	private int oldLine;
	private int oldOffset;
	private int newLine;
	private int newOffset;
	/**
	 * Holds the constructor's gap argument as passed. It is never computed from the line and
	 * offset fields.
	 */
	private int charDifference;
	
	/**
	 * Constructs a <code>CursorEvent</code> with the specified source
	 * Object and indexes of cursor change.
	 * 
	 * @param source the object on which the Event initially occurred.
	 * @param oldLine the line index before cursor moves
	 * @param oldOffset the character offset before cursor moves
	 * @param newLine the line index after cursor moves
	 * @param newOffset the character offset after cursor moves
	 * @param gap the number of characters between old and new cursor position
	 */
	public CursorEvent(Object source, int oldLine, int oldOffset,
			int newLine, int newOffset, int gap) {
		// Extends EventObject directly rather than Event, so this event carries no id, and
		// listeners tell it apart by type alone.
		super(source);
		this.oldLine = oldLine;
		this.oldOffset = oldOffset;
		this.newLine = newLine;
		this.newOffset = newOffset;
		// Nothing ties gap to the positions. A caller moving from offset 3 to offset 7 on one line
		// would pass 4, but any value is accepted.
		this.charDifference = gap;
	}

	/**
	 * Gets the old line.
	 * This is the line the cursor has moved from.
	 * @return the old line.
	 */
	public int getOldLine() {
		return oldLine;
	}
	
	/**
	 * Gets the old offset.
	 * This is the offset the cursor has moved from.
	 * @return the old offset.
	 */
	public int getOldOffset() {
		return oldOffset;
	}
	/**
	 * Gets the new line.
	 * This is the new line which the cursor has moved.
	 * @return the new line.
	 */
	public int getNewLine() {
		return newLine;
	}
	
	/**
	 * Gets the new offset.
	 * This is the new offset which the cursor has moved.
	 * @return the new offset.
	 */
	public int getNewOffset() {
		return newOffset;
	}
	
	/**
	 * Gets the number of characters between cursor's positions.
	 * @return the number of characters between cursor's positions.
	 */
	public int getCharDifference() {
		return charDifference;
	}
	
	/**
	 * Returns a string representation of this.
	 * 
	 * @return a string representation of this 
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(getClass().getName());

		buffer.append("[ source :" + getSource());
		buffer.append("; old cursor line : " + oldLine);
		buffer.append("; old cursor offset : " + oldOffset);
		buffer.append("; new cursor line : " + newLine);
		buffer.append("; new cursor offset : " + newOffset);
		buffer.append("; char difference : " + charDifference + " ]");
		
		return buffer.toString();
	}
}
