/*
 * Unwraps TreeNode values to their node data before the inherited list renderer builds the cell,
 * so a list holding nodes shows each node's data rather than the node itself.
 */
package com.zalnoren.mgui.treelist;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.list.ListCellRendererImpl;
import com.zalnoren.mgui.list.PList;
import com.zalnoren.mgui.tree.TreeNode;

public class TreeListCellRenderer extends ListCellRendererImpl {

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.list.ListCellRendererImpl#getListCellRendererComponent(com.zalnoren.mgui.list.PList, java.lang.Object, int, boolean, boolean)
	 */
	public PComponent getListCellRendererComponent(PList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// A value that is not a TreeNode, including null (instanceof is false for null), is passed
		// through unchanged.
		return super.getListCellRendererComponent(list, value instanceof TreeNode ? ((TreeNode) value).getNodeData() : value, index, isSelected, cellHasFocus);
	}
}
