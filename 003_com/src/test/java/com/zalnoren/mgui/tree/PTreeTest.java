/*
 * Checks that PTree keeps the selection on the same node when a row is inserted above it and when
 * the root row is shown again.
 */
package com.zalnoren.mgui.tree;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PTreeTest {

	/** Rows inserted above the selected row move the selection down with its node. */
	@Test
	public void selectionStaysOnItsNodeWhenRowsAreInserted() {
		TreeNodeImpl root = new TreeNodeImpl("root");
		TreeNodeImpl a = new TreeNodeImpl("a");
		TreeNodeImpl b = new TreeNodeImpl("b");
		root.add(a);
		root.add(b);
		PTree tree = new PTree(root);

		tree.setSelectedNode(b);
		// Inserting c at index 0 pushes b down one row.
		tree.insertNode(new TreeNodeImpl("c"), root, 0);
		assertSame(b, tree.getSelectedNode());

		tree.setRootVisible(false);
		tree.setSelectedNode(a);
		tree.setRootVisible(true);
		assertSame(a, tree.getSelectedNode());
	}
}
