/*
 * Checks that column widths move with their columns when the table's TableModelImpl inserts or
 * removes a column.
 */
package com.zalnoren.mgui.table;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class PTableTest {

	/** Inserted and removed columns shift the widths of the other columns with them. */
	@Test
	public void columnWidthsFollowInsertedAndRemovedColumns() {
		PTable table = new PTable(2, 3);
		table.setColumnWidth(0, 10);
		table.setColumnWidth(1, 20);
		table.setColumnWidth(2, 30);
		TableModelImpl model = (TableModelImpl) table.getModel();

		// Inserting at index 1 shifts widths 20 and 30 to columns 2 and 3, and removing column 1
		// shifts them back.
		model.insertColumn("new", 1, new Vector());
		assertEquals(10, table.getColumnWidth(0));
		assertEquals(20, table.getColumnWidth(2));
		assertEquals(30, table.getColumnWidth(3));

		model.removeColumn(1);
		assertEquals(10, table.getColumnWidth(0));
		assertEquals(20, table.getColumnWidth(1));
		assertEquals(30, table.getColumnWidth(2));
	}
}
