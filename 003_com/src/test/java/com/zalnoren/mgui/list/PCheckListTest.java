/*
 * Checks that PCheckList removes a given element, leaving the other one at index 0, and that an
 * empty array empties its model; the test is skipped without a display.
 */
package com.zalnoren.mgui.list;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Test;

public class PCheckListTest {

	@Test
	public void anyItemCanBeRemovedAndEmptyDataClearsTheList() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		PCheckList list = new PCheckList();
		String a = "a", b = "b";
		list.setListData(new Object[] { a, b });
		list.removeElement(a);
		assertEquals(1, list.getModel().size());
		assertEquals(b, list.elementAt(0));
		list.setListData(new Object[0]);
		assertEquals(0, list.getModel().size());
	}
}
