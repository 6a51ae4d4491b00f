/*
 * Extends ComponentUI with one query for a node's preferred rectangle given its level and row.
 */
package com.zalnoren.mgui.ui;

import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.tree.TreeNode;

public interface TreeUI extends ComponentUI {
    public Rectangle getPreferredNodeRect(TreeNode node, int level, int row, boolean calcspace);
}
