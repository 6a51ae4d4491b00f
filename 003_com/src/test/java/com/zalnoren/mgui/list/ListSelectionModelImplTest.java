/*
 * Checks that in selection mode 0, removing the interval 2 to 5, which covers the selected index
 * 3, leaves the selection empty with -1 as the minimum index.
 */
package com.zalnoren.mgui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ListSelectionModelImplTest {

	@Test
	public void singleModeRemovalCoveringTheSelectedIndexClearsIt() {
		ListSelectionModelImpl model = new ListSelectionModelImpl();
		model.setSelectionMode(0);
		model.setSelectionInterval(3, 3);
		model.removeSelectionInterval(2, 5);
		assertTrue(model.isSelectionEmpty());
		assertEquals(-1, model.getMinSelectionIndex());
	}
}
