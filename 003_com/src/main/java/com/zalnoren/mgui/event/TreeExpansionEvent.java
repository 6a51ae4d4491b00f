package com.zalnoren.mgui.event;

import com.zalnoren.mgui.tree.TreeNode;

import java.util.EventObject;

/** Event sent when a tree is extended or collapsed.
 */
public class TreeExpansionEvent extends EventObject {
	/** Reference to the node that is extended or collapsed.
	 */
	protected TreeNode node;

	/** Creates a tree expansion event.
	 * @param source the source component
	 * @param node the expanded node.
	 */
	public TreeExpansionEvent(Object source, TreeNode node) {
		// EventObject rejects a null source; the node is stored unchecked, so getNode may return
		// null.
		super(source);
		this.node = node;
	}

	/** Gets the tree node that is expanded or collapsed.
	 * @return the node that is to be expanded or collapsed
	 */
	public TreeNode getNode() {
		return node;
	}
}
