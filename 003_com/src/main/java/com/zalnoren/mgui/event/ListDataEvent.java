package com.zalnoren.mgui.event;

/**
 * Tells listeners that the contents of a list model changed between two indices.
 * The id says how: 0 contents changed, 1 added, 2 removed, 3 reset.
 */
public class ListDataEvent extends Event {

	protected int index0;

	protected int index1;

	/**
	 * Constructs the event.
	 *
	 * @param source	the list model
	 * @param type		the kind of change
	 * @param index0	one end of the changed range
	 * @param index1	the other end of the changed range
	 */
	public ListDataEvent(Object source, int type, int index0, int index1) {
		super(source, type);
		this.index0 = index0;
		this.index1 = index1;
	}

	public int getIndex0() {
		return index0;
	}

	public int getIndex1() {
		return index1;
	}

	public String toString() {
		return getClass().getName() + "[id=" + id + ",index0=" + index0 + ",index1=" + index1 + "]";
	}
}
