package com.zalnoren.mgui.tree;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TreeNodeImplTest {

	/** A child inserted again at the end moves there; an index past the end leaves it untouched. */
	@Test
	public void insertMovesOrRefusesWithoutLosingTheChild() {
		TreeNodeImpl parent = new TreeNodeImpl("parent");
		TreeNodeImpl a = new TreeNodeImpl("a");
		TreeNodeImpl b = new TreeNodeImpl("b");
		parent.add(a);
		parent.add(b);
		parent.insert(a, parent.getChildCount());
		assertSame(a, parent.getChildAt(1));

		TreeNodeImpl empty = new TreeNodeImpl("empty");
		try {
			empty.insert(b, 1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertSame(parent, b.getParent());
		assertSame(b, parent.getChildAt(0));
	}
}
