/*
 * Sends keyboard commands straight to a table's TableUIImpl and checks that the selection stays
 * within the model's rows.
 */
package com.zalnoren.mgui.ui.impl;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.table.PTable;

import org.junit.Test;

public class TableUIImplTest {

	private static void act(PTable table, String command) {
		((TableUIImpl) table.getUI()).actionPerformed(new ActionEvent(table, 1001, command));
	}

	/** Select-all selects the existing rows only, and keys on an empty table select nothing. */
	@Test
	public void keyboardSelectionStaysInsideTheModel() {
		PTable table = new PTable(3, 2);
		// Three rows give indices 0 to 2, so select-all must stop at 2.
		act(table, TableUIImpl.SELECT_ALL);
		assertEquals(2, table.getSelectionModel().getMaxSelectionIndex());

		PTable empty = new PTable(0, 2);
		// With no rows there is nothing for END to select, so the minimum index stays -1.
		act(empty, TableUIImpl.END);
		assertEquals(-1, empty.getSelectionModel().getMinSelectionIndex());
	}
}
