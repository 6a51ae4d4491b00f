package com.zalnoren.mgui.treelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zalnoren.mgui.tree.TreeNodeImpl;

import org.junit.Test;

public class PTreeListTest {

	/** Going up from the top level keeps the top level shown. */
	@Test
	public void levelUpStopsAtTheTopLevel() {
		TreeNodeImpl root = new TreeNodeImpl("root");
		root.add(new TreeNodeImpl("a"));
		PTreeList list = new PTreeList(root);
		list.setLevelUp();
		assertSame(root, list.getLevelNode());
		assertEquals(0, list.getLevel());
	}
}
