package com.zalnoren.mgui.event;

/**
 * Tells listeners that the selection of a list changed between two indices.
 */
public class ListSelectionEvent extends Event {

	protected int firstIndex;

	protected int lastIndex;

	protected boolean isAdjusting;

	/**
	 * Constructs the event.
	 *
	 * @param source		the list or selection model
	 * @param firstIndex	the first index that may have changed
	 * @param lastIndex		the last index that may have changed
	 * @param isAdjusting	whether more changes follow
	 */
	public ListSelectionEvent(Object source, int firstIndex, int lastIndex, boolean isAdjusting) {
		super(source, 0);
		this.firstIndex = firstIndex;
		this.lastIndex = lastIndex;
		this.isAdjusting = isAdjusting;
	}

	public int getFirstIndex() {
		return firstIndex;
	}

	public int getLastIndex() {
		return lastIndex;
	}

	public boolean getValueIsAdjusting() {
		return isAdjusting;
	}

	public String toString() {
		return getClass().getName() + "[firstIndex=" + firstIndex + ",lastIndex=" + lastIndex
			+ ",isAdjusting=" + isAdjusting + "]";
	}
}
