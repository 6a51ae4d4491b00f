package com.zalnoren.mgui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

public class TableModelImplTest {

	/** A column whose data does not fit the rows is refused and leaves the model as it was. */
	@Test
	public void refusedColumnLeavesTheModelUnchanged() {
		TableModelImpl model = new TableModelImpl(2, 3);
		Vector data = new Vector();
		data.addElement("only one");
		try {
			model.insertColumn("bad", 1, data);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(3, model.getColumnCount());
	}
}
