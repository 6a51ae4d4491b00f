package com.zennotec.cp.app.gui.basic.list;

/**
 * Receives the changes of a {@link KSelectionList}.
 */
public interface KListActionListener {

	/**
	 * The highlighted row changed.
	 */
	public void highlightChanged(KSelectionList source, int row);

	/**
	 * A cell was chosen; for a check cell (a Boolean) value is its new state.
	 */
	public void selectionChanged(KSelectionList source, int row, int column, boolean value);
}
