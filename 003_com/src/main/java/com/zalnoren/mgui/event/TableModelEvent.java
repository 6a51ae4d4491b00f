/*
 * Describes a change to a TableModel as a type code plus a first and a last index.
 */
package com.zalnoren.mgui.event;

import com.zalnoren.mgui.table.TableModel;

import java.util.EventObject;

public class TableModelEvent extends EventObject {
	public final static int INSERT_ROW = 1;
	public final static int INSERT_COLUMN = 2;
	public final static int DELETE_ROW = 3;
	public final static int DELETE_COLUMN = 4;
	public final static int UPDATE_CELL = 5;
	public final static int COLUMN_NAME_CHANGED = 6;
	
	/**
	 * Bounds of the affected range; the constructor stores them unchecked, so nothing enforces
	 * firstIndex <= lastIndex.
	 */
	protected int firstIndex;
	protected int lastIndex;
	/**
	 * One of the six constants above, 1 to 6, also stored unchecked.
	 */
	protected int type;
	
	public TableModelEvent(TableModel source, int firstIndex, int lastIndex, int eventType) {
		super(source);
		this.type = eventType;
		
		this.firstIndex = firstIndex;
		this.lastIndex = lastIndex;
	}
	
	public int getFirstIndex() {
		return firstIndex;
	}
	
	public int getLastIndex() {
		return lastIndex;
	}
	
	public int getType() {
		return type;
	}
}
