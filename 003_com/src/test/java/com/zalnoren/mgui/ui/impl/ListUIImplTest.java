package com.zalnoren.mgui.ui.impl;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.list.PList;

import org.junit.Test;

public class ListUIImplTest {

	/** Dropping a fixed cell width makes the preferred width follow the rows again. */
	@Test
	public void preferredWidthFollowsRowsAfterFixedWidthIsDropped() {
		PList list = new PList(new Object[] { "a", "bb" });
		int natural = list.getPreferredSize().width;
		list.setFixedCellWidth(natural + 200);
		assertEquals(natural + 200, list.getPreferredSize().width);
		list.setFixedCellWidth(-1);
		assertEquals(natural, list.getPreferredSize().width);
	}
}
