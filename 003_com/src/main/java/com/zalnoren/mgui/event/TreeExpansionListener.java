package com.zalnoren.mgui.event;

import java.util.EventListener;

/** Interface for tree extension listener.
 */
public interface TreeExpansionListener extends EventListener {
	/** A tree node has been expanded.
	 * @param event the tree extension event
	 */
	public void treeExpanded(TreeExpansionEvent event);

	/** A tree node has been collapsed.
	 * @param event the tree extension event
	 */
	public void treeCollapsed(TreeExpansionEvent event);
}
