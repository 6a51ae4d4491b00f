package com.zalnoren.mgui.tree;

import com.zalnoren.mgui.PComponent;

/**
 * Used to paint the individual node of a tree.
 */
public interface TreeCellRenderer {
  /**
   * The method returns the component used for drawing the node. Invoking
   * the renderer's paint method draws the cell.
   * 
   * @param tree the tree.
   * @param value the value of the node.
   * @param selected whether the node is selected.
   * @param expanded whether the node is expanded.
   * @param leaf whether the node is a leaf node.
   * @param row row of the item.
   * @param hasFocus whether the node is focused.
   * @return the renderer.
   */
  public PComponent getTreeCellRendererComponent(PTree tree, Object value, boolean selected,
      boolean expanded, boolean leaf, int row, boolean hasFocus);
  
  /**
   * Releases the resources held by the renderer.
   */
  public void dispose();
}
