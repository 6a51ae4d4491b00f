package com.zalnoren.mgui.event;

import java.util.EventListener;

/** Listener for changes in tree that can expand and collapse tree nodes.
 */
public interface TreeShouldExpandListener extends EventListener {
	/** Decides whether the selected tree node may expand.
	 * @param event the tree expansion event
	 * @return <code>true</code> if the node can be expanded or <code>false</code> otherwise
	 */
	public boolean treeShouldExpand(TreeExpansionEvent event);

	/** Decides whether the selected tree node may collapse.
	 * @param event the tree expansion event
	 * @return <code>true</code> if the node can be collapsed or <code>false</code> otherwise
	 */
	public boolean treeShouldCollapse(TreeExpansionEvent event);
}
