package com.zalnoren.mgui.tree;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents the node in a 
 * {@link com.zalnoren.mgui.tree.PTreeModel tree model}.
 * <p>
 * This class defines an interface describing each node in a tree.
 * A tree item must implement this interface. 
 * The node can be a leaf node in the tree (not allow children) or a branch node
 * (allow children).
 */
public interface TreeNode {
  /**
   * Returns the child of the node at the specified index in
   * the node's child <code>Vector</code>. 
   * @param childIndex Index of the child.
   * @return Child node.
   */
  TreeNode getChildAt(int childIndex);
  
  /**
   * Returns the number of the receivers children.
   * If no children then return 0. 
   * @return Number of children.
   */
  int getChildCount();

  /**
   * Return the parent node of the treenode. 
   * @return Parent node.
   */
  TreeNode getParent();
  
  /**
   * Returns the index of a specified node.
   * @param node The node for which the index is requested.
   * @return Index of the requested node among the children of this node.
   */
  int getIndex(TreeNode node);

  /**
   * Returns if the receivers can have children. If the receiver node can have children
   * then return true, else return false. 
   * @return If can have children true, else false.
   */
  boolean getAllowsChildren();

  /**
   * Checks if the node is a leaf.
   * @return Is leaf flag.
   */
  boolean isLeaf();

  /**
   * Returns the children vector of the node.
   * @return Vector containing the node's children.
   */
  Vector getChildren();
  
  /**
   * Inserts a treenode as a child of this node. An ancestor of this node
   * cannot be added as a child to the current node.
   * @param newChild The node to be inserted.
   * @param childIndex The position in the children list where the new child
   *        is placed.
   */
  void insert(TreeNode newChild, int childIndex);
  
  /**
   * Adds a treenode to the end of the children of this node. An ancestor of
   * this node cannot be added as a child to the current node.
   * @param newChild Node to be added.
   */
  void add(TreeNode newChild);
  
  /**
   * Removes the child at a specified index.
   * @param childIndex Index of the child to be deleted.
   */
  void remove(int childIndex);

  /**
   * Removes specified node.
   * @param node A node to be removed.
   */
  void remove(TreeNode node);
  
  /**
   * Set the value in this node.
   * @param nodeData New value.
   */
  void setNodeData(Object nodeData);
  
  /**
   * Return the value.
   * @return Node's data.
   */
  Object getNodeData();

  /**
   * Removes the receiver from its parent. 
   */
  public void removeFromParent();

  /**
   * Sets given node to be a parent of the current node. 
   * @param node The new parent.
   */
  void setParent(TreeNode node);
  
  /**
   * Return path from the root, to get to this node. The last element 
   * in the path is this node.
   * @return Array of all nodes from the root node to this node.
   * The type if Array is TreeNode[].
   */
  TreeNode[] getPath();
  
  /**
   * Return the level of this node in the tree.
   * @return The level of this node.
   */
  int getLevel();
  
  /**
   * Tests if specified node is an ancestor of this node.
   * @param node Possible ancestor.
   * @return <code>true</code> if the specified node is an ancestor of 
   *         this node -- that is, if it is this node, this node's parent, 
   *         or an ancestor of this node's parent.
   * @see #isNodeDescendant
   */
  boolean isNodeAncestor(TreeNode node);
  
  /**
   * Tests if specified node is an descendant of this node.
   * @param node The possible descendant.
   * @return Boolean result.
   */
  boolean isNodeDescendant(TreeNode node);
  
  /**
   * Returns the first child of the node.
   * @return The first child of the parent node.
   */
  TreeNode getFirstChild();
  
  /**
   * Returns the last child of the node.
   * @return The last child of the parent node.
   */
  TreeNode getLastChild();
  
  /**
   * Returns the root of the tree containing this node.
   * @return The root of the tree containing this node.
   */
  TreeNode getRoot();
  
  /**
   * Returns the next sibling of this node in the parent's children array.  Returns null if
   * this node has no parent or is the parent's last child.  This
   * method performs a linear search of this node's parent's children
   * to find the index of this node.
   * @return The next sibling of the receiver.
   */
  TreeNode getNextSibling();
  
  
  /**
   * Returns the previous sibling of this node in the parent's children array.
   * Returns null if this node has no parent or is the parent's first child.
   * This method performs a linear search of this node's parent's children
   * to find the index of this node.
   * @return The previous sibling of the receiver.
   */
  TreeNode getPreviousSibling();
  
  /**
   * Removes all the children of the current node.
   */
  void removeAllChildren();

  /**
   * Returns an enumeration that traverses the subtree rooted at this node in postorder.  The
   * first node returned by the enumeration's nextElement() method is
   * the leftmost leaf.  This is the same as a depth-first traversal.
   *
   * @return An enumeration for postorder traversal.
   */
  Enumeration postorderEnumeration();

  /**
   * Returns an enumeration that traverses the subtree rooted at this node in preorder.  The
   * first node returned by the enumeration's <code>nextElement()</code>
   * method is this node.<p>
   *
   * Modifying the tree by inserting, removing, or moving a node invalidates any enumerations
   * created before the modification.
   *
   * @return an enumeration for preorder traversal.
   */
  Enumeration preorderEnumeration();
}    // End of TreeNode interface.
