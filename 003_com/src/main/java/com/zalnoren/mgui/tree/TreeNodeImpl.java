package com.zalnoren.mgui.tree;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * A default implementation of the TreeNode.
 * <p>
 * The child of specified TreeNodeImpl may be removed with remove and added with add or insert. 
 * The receiver TreeNodeImpl is set as the parentNode of the inserted tree node.
 * There are functions to get the parent node, the first child, the last child, or get the
 * other siblings of named tree nodes. 
 * <p>
 * You can also get a goup of the tree nodes like - parent nodes of a given tree node, 
 * leaf nodes, tree node children, etc.
 * <p>
 * Examples:
 * <p>
 * <pre>
 * TreeNodeImpl root = new TreeNodeImpl("Root");
 * TreeNodeImpl first = new TreeNodeImpl("First");
 * TreeNodeImpl second = new TreeNodeImpl("Second");
 * root.add(first);
 * root.add(second);
 * </pre>
 * This is the representation of this tree:
 * Root
 *   |_ First
 *   |_ Second
 * <p>
 * 
 * @see TreeNode
 * @see PTree
 */

public class TreeNodeImpl implements TreeNode {
  
  /** The parent node.
   */
  protected TreeNode parent = null;
  /** Vector that contains the children of this node.
   */
  protected Vector children;
  /** Data associated with this node. The appropriate toString() 
   * of this value is displayed in the tree.
   */
  protected Object nodeData;
  /** Flag indicating whether the node can have children.
   */
  protected boolean allowsChildren;
  /** Flag indicating whether the node is never treated as a leaf,
   * even when it has no children.
   */
  protected boolean alwaysParent;

  /**
   * Creates a tree node that has no parent and no children, but which allows 
   * children, and has no node data.
   */
  public TreeNodeImpl() {
    this(null);
  }

  /**
   * Creates a tree node with no parent, no children, initialized with the nodeData.
   *
   *
   * @param nodeData Object to be contained to provide user-specific data with each node.
   */
  public TreeNodeImpl(Object nodeData) {
    this(nodeData, true);
  }

  /**
   * Creates a tree node with no parent and no children, initialized with 
   * the nodeData and the given possibility value for having children.
   *
   * @param nodeData Node data contained in the new node.
   * @param allowsChildren The possibility value for the node with children.
   */
  public TreeNodeImpl(Object nodeData, boolean allowsChildren) {
    // The children vector is not created here; it stays null until the first successful insert.
    this.allowsChildren = allowsChildren;
    this.nodeData = nodeData;
  }

  /**
   * Inserts a child node to the receiver node at the given position. A negative
   * position appends the new node to the end of the sequence of child nodes. 
   * Nothing is done if the node does not allow children or the new child is null.
   * <p>
   * The newChild is removed from its old parent (if any).
   * <p>
   * @param newChild Specified new child node.
   * @param childIndex The position in the child list where the child should be placed.
   * @exception IllegalArgumentException If a parent node is added as 
   *            child node or the index is greater than the number of children.
   * @see #add
   * @see #setParent
   */
  public void insert(TreeNode newChild, int childIndex) {
    // A null child or a node that disallows children is ignored silently, before the ancestor
    // check. That check also rejects inserting this node into itself, since isNodeAncestor counts
    // the node itself.
    if (!allowsChildren || newChild == null) {
      return;
    } else if (isNodeAncestor(newChild)) {
      throw new IllegalArgumentException("Cannot add parent as child");
    }

    // If the index of the child is not set get the current size of the children
    if (childIndex < 0) {
      // A negative index means append.
      childIndex = (children != null) ? children.size() : 0;
    }

    // The index is checked against the child count before the node is detached from any parent.
    if (childIndex > getChildCount()) {
      throw new IllegalArgumentException("Illegal insert index");
    }

    // The new node is removed from the old parent(if there is such)
    TreeNode oldParent = newChild.getParent();
    // If newChild already belongs to this node, it is removed here, which shrinks children by one
    // after childIndex was checked. add() compensates by passing getChildCount() - 1.
    if (oldParent != null) {
      oldParent.remove(newChild);
    }
    // This node becomes the parent of the newChild
    newChild.setParent(this);
    // Initialize the new vector of children
    if (children == null) {
      children = new Vector(5);
    }
    // An index past the end, left after detaching a child of this node, appends it
    if (childIndex > children.size()) {
      childIndex = children.size();
    }
    // Insert the new child in the received position
    children.insertElementAt(newChild, childIndex);
  }

  /**
   * Removes the child at childIndex. The child is removed from the vector of child node. 
   * <p>
   * @param childIndex The index number of the child node that should be removed from the
   *        vector of children nodes.
   * @exception ArrayIndexOutOfBoundsException If the child index is not 
   *            within the range of 0 to <code>getChildCount() - 1</code> inclusive. 
   *            Thrown by the {@link java.util.Vector#elementAt(int) Vector.elementAt()} 
   *            method of the children vector.
   * @see #remove(com.zalnoren.mgui.tree.TreeNode)
   * @see #removeFromParent
   */
  public void remove(int childIndex) {
    // The child is read before removal so its parent link can be cleared afterwards.
    TreeNode child = getChildAt(childIndex);
    children.removeElementAt(childIndex);
    child.setParent(null);
  }

  /**
   * Returns the first child of the node.
   * @return The first child of the node.
   */
  public TreeNode getFirstChild() {        
    return (getChildCount() != 0) ? getChildAt(0) : null;
  }

  /**
   * Return the last child of the node.
   * @return The last child of the node.
   */
  public TreeNode getLastChild() {
    int count = getChildCount();
    return (count != 0) ? getChildAt(count - 1) : null;
  }

  /**
   * Sets given node to be a parent of the current node. 
   * This method does not check if the new parent is already 
   * parent of the receiver. It can set different parent of the node. Normally this is not desirable.
   * <p>
   * @param newParent The new parent.
   */
  public void setParent(TreeNode newParent) {
    parent = newParent;
  }

  /**
   * Returns parent of the node.
   * @return Parent of the node.
   */    
  public TreeNode getParent() {
    return parent;
  }

  /**
   * Return the child with index childIndex, or null if the node has no children vector.
   * @return Child with index childIndex
   */
  public TreeNode getChildAt(int childIndex) {
    // Null only when no vector exists yet; an index out of range throws from elementAt.
    return (children != null) ? (TreeNode)children.elementAt(childIndex) : null;
  }

  /**
   * Return the number of the children of the node.
   * If the node has no children then the result is 0. 
   * @return Number of children.
   */
  public int getChildCount() {
    return (children != null) ? children.size() : 0;
  }

  /**
   * Returns the index of the specified node.
   * @return The index of the specific node in the 
   *         <code>children</code> vector, or -1 if it is not a child of this node.
   */
  public int getIndex(TreeNode node) {
    // The parent link is checked first, so a node that is not a child here returns -1 without
    // searching.
    if (node != null && node.getParent() == this) {
      return children.indexOf(node);
    }
    return -1;
  }

  /**
   * Returns whether the node is never treated as a leaf.
   * @return <code>true</code> if the receiver node is always a parent.
   */
  public boolean isAlwaysParent() {
    return alwaysParent;
  }

  /**
   * Sets whether the node is never treated as a leaf.
   * @param set New value for <code>alwaysParent</code>
   */
  public void setAlwaysParent(boolean set) {
    alwaysParent = set;
  }

  /**
   * Return the vector of the receiver children.
   * @return The children <code>Vector</code>.
   */
  public Vector getChildren() {
    // The field itself is returned and may be null. Changes made through it bypass insert and
    // remove, so parent links are not updated.
    return children;
  }

  /**
   * Set if the node could have children. If the new value differs from the current 
   * one it is set; if the node can no longer have children, all its children are removed.
   * @param allows <code>true</code> if the node can have children. 
   */
  public void setAllowsChildren(boolean allows) {
    // Turning children off removes them all, each losing its parent link. Turning children back on
    // restores none of them.
    if (allows != allowsChildren) {
      allowsChildren = allows;
      // If the node cannot have children, all the children are removed
      if (!allowsChildren) {
        removeAllChildren();
      }
    }
  }

  /**
   * Returns the value of allows children flag.
   * @return Is allows children.
   */
  public boolean getAllowsChildren() {
    return allowsChildren;
  }

  /**
   * Set the data of this tree node, without changing the indices or children.
   * @param data The node data
   */
  public  void setNodeData(Object data) {
    nodeData = data;
  }

  /**
   * Returns true if the node has no children and is not marked as always parent.
   * @return <code>true</code> if the node is leaf.
   */
  public boolean isLeaf() {
    // alwaysParent keeps an empty node from being reported as a leaf.
    return (getChildCount() == 0 && !alwaysParent);
  }

  /**
   * Returns the data set to this node.
   * @return The data contained into the receiver.
   */
  public Object getNodeData() {
    return nodeData;
  }

  /**
   * Removes the subtree rooted at this node from the tree, giving this node a null 
   * parent. Does nothing if this node is the root of its tree.
   */
  public void removeFromParent() {
    TreeNode parent = getParent();
    if (parent != null) {
      parent.remove(this);
    }
  }

  /**
   * Removes the specified child of the node. To remove the receiver node
   * from its parent, the method {@link #removeFromParent() removeFromParent}
   * should be invoked. If <code>node</code> is not a child, nothing happens.
   * <p>
   * @param node The node to be removed from the receiver's children vector. 
   * @see #remove(int)
   * @see #removeFromParent
   */
  public void remove(TreeNode node) {
    // Nodes whose parent link does not point here are ignored.
    if (node == null || getIndex(node) == -1) {
      return;
    }
    remove(getIndex(node));
  }

  /**
   * Removes all the children from the current node. 
   * {@link TreeNodeImpl#remove(int) TreeNode.remove()}
   * is performed for each child. 
   * @see #remove
   */
  public void removeAllChildren() {
    // Removing from the end keeps the indexes still to be visited valid.
    for (int i = getChildCount() - 1; i >= 0; i--) {
      remove(i);
    }
  }

  /**
   * Adds the specified node as a child of the receiver node. 
   * The new node is appended to the children nodes. If the node already 
   * is a child of the receiver it is moved to the end.
   * <p>
   * @param newChild The new node to be added to the child vector.
   * @exception IllegalArgumentException If a node is added as its own
   *       parent or ancestor.
   * @see #insert
   */
  public void add(TreeNode newChild) {
    if (newChild != null && newChild.getParent() == this) {
      // insert first detaches an existing child, so the count drops by one before insertion. For
      // example, with 3 children, moving one of them inserts at index 2 into a vector of size 2,
      // which places it last.
      insert(newChild, getChildCount() - 1);
    } else {
      insert(newChild, getChildCount());
    }
  }

  /**
   * Returns true if node is this node or an ancestor of this node.
   * @param node Possible ancestor.
   * @return <code>true</code> if node is an ancestor of this node.
   */
  public boolean isNodeAncestor(TreeNode node) {
    if (node == null) {
      return false;
    }

    // The walk starts at this node, so a node counts as its own ancestor.
    TreeNode ancestor = this;

    do {
      if (ancestor == node) {
        return true;
      }
    } while ((ancestor = ancestor.getParent()) != null);

    return false;
  }

  /**
   * Tests if specified node is an descendant of this node.
   * @param node Possible descendant.
   * @return <code>true</code> if the specified node is an descendant of 
   *         this node -- that is, if this node is the specified node or
   *         one of its ancestors.
   * @see #isNodeAncestor
   */
  public boolean isNodeDescendant(TreeNode node) {
    if (node == null) {
      return false;
    }
    // Answered from the other node's side, so every node is its own descendant.
    return (node.isNodeAncestor(this));
  }

  /**
   * Return the level of this node in the tree.
   * @return The number of ancestors of this node.
   */
  public int getLevel() {
    // A node without a parent has level 0.
    int level = 0;

    TreeNode ancestor = this;
    while ((ancestor = ancestor.getParent()) != null) {
      level++;
    }

    return level;
  }

  /**
   * Returns the path from the root, to get to this node. The last element 
   * in the path is this node.
   * @return Path to the node (Array of treenodes).
   */
  public TreeNode[] getPath() {
    // Recurses up to the root, then fills the array from the end. For root -> a -> b, the array
    // length is 3 and root, a and b land at indexes 0, 1 and 2.
    return getPathToRoot(this, 0);
  }

  /**
   * Builds the parents of node up to and including the root node,
   * where the original node is the last element in the returned array.
   * The length of the returned array gives the node's depth in the
   * tree. Returns null if the node is null and depth is zero.
   *
   * @param rec The node for which the path should be constructed.
   * @param depth Depth of the node in the tree. 
   * @return Path to the specified node (Array of treenodes)
   */
  private TreeNode[] getPathToRoot(TreeNode rec, int depth) {
    TreeNode[] retNodes;
    if (rec == null) {
      // Reached with depth 0 only when called with null, which getPath never does.
      if (depth == 0) {
        return null;
      } else {
        retNodes = new TreeNode[depth];
      }
    } else {
      depth++;
      retNodes = getPathToRoot(rec.getParent(), depth);
      retNodes[retNodes.length - depth] = rec;
    }
    return retNodes;
  }

  /**
   * Returns the node data of all the nodes from the root node to this node.
   * @return The value of all nodes from the root node to this node (Array of objects).
   */
  public Object[] getNodeDataPath() {
    TreeNode[] retNodes = this.getPath();
    // Same order as getPath: root first, this node last.
    Object[] nodePath = new Object[retNodes.length];
    for (int i = 0; i < retNodes.length; i++) {
      nodePath[i] = retNodes[i].getNodeData();
    }
    return nodePath;
  }

  /**
   * Finds the root of the receiver node.
   * @return The root of the tree containing this node.
   */
  public TreeNode getRoot() {
    TreeNode parent;
    // Walks parent links until null; a parentless node is its own root.
    TreeNode root = this; 
    do {
      parent = root; 
      root = root.getParent(); 
    } while (root != null);
    return parent;
  }
  
  /**
   * Returns true if this node is the root of the tree.
   * @return <code>true</code> to indicate that this node is 
   *         the root of a tree; 
   *         otherwise, <code>false</code>.
   */
  public boolean isRoot() {
    return (getParent() == null);
  }

  /**
   * Returns an enumeration that traverses the subtree rooted at this node in postorder.  The
   * first node returned by the enumeration's nextElement() method is
   * the leftmost leaf.  This is the same as a depth-first traversal.
   *
   * @return An enumeration for postorder traversal.
   */
  public Enumeration postorderEnumeration() {
    return new PostorderEnumeration(this);
  }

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
  public Enumeration preorderEnumeration() {
    return new PreorderEnumeration(this);
  }

  /**
   * Returns the number of leaf nodes reachable from this node.
   * @return The leaf node count.
   */
  public int getLeafCount() {
    int count = 0;
    Enumeration enum1;

    // Counts this node as well if it is a leaf; alwaysParent nodes are never counted.
    for (enum1 = postorderEnumeration(); enum1.hasMoreElements();) {
      if (((TreeNode)enum1.nextElement()).isLeaf()) {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns the next sibling of this node in the parent's children array.  Returns null if
   * this node has no parent or is the parent's last child.  This
   * method performs a linear search of this node's parent's children
   * to find the index of this node.
   * @return The next sibling of the receiver.
   */
  public TreeNode getNextSibling() {
    TreeNode retval = null;
    TreeNode parent = getParent();
    if (parent != null) {
      int index = parent.getIndex(this);
      // An index of -1 means the parent's children do not include this node.
      if (index != -1 && index != parent.getChildCount() - 1) {
        retval = parent.getChildAt(index + 1);
      }
    }
    return retval;
  }
  
  /**
   * Returns the previous sibling of this node in the parent's children array.
   * Returns null if this node has no parent or is the parent's first child.
   * This method performs a linear search of this node's parent's children
   * to find the index of this node.
   * @return The previous sibling of the receiver.
   */
  public TreeNode getPreviousSibling() {
    TreeNode parent = getParent();
    
    if (parent != null) {
      int index = parent.getIndex(this);
      if (index != -1 && index != 0) {
        return parent.getChildAt(index - 1);
      }
    }
    return null;
  }

  /**
   * Returns the toString of the data object, or null if there is no data.
   * @return The String of the data objects - '.toString()' called
   *         on the nodedata object.
   */
  public String toString() {
      // Returns null, not an empty string, when there is no data.
      return (nodeData == null) ? null : nodeData.toString();
  }
  
  /**
   * PostorderEnumeration implements an enumeration of a tree rooted at a given 
   * node in postorder.
   */
  final class PostorderEnumeration implements Enumeration {
    /** Current root node of the enumeration.
     */
    protected TreeNode rootNode;
    /** Children of the current root node.
     */
    protected Enumeration children;
    /** Enumeration of the current subtree.
     */
    protected Enumeration subtree;

    /**
     * Creates a postorder enumeration of the tree beginning at rootNode.
     *
     * @param rootNode The root of the tree.
     */
    public PostorderEnumeration(TreeNode rootNode) {
      // Set the current root node
      this.rootNode = rootNode;
      // Enumerate the children of the root node, if it has any
      Vector rootChildren = rootNode.getChildren();
      // Enumerates the live child vector, so the tree must not change while this enumeration is in
      // use.
      children = (rootChildren != null) ? rootChildren.elements() : NullEnumeration;
      // Start with an empty subtree
      subtree = NullEnumeration;
    }

    /**
     * Returns true if the rootNode is not null.
     * @see java.util.Enumeration#hasMoreElements() Enumeration.hasMoreElements()
     */
    public boolean hasMoreElements() {
      // Stays true until the root, always returned last, has been handed out. For R with children
      // A(A1) and B, the order is A1, A, B, R.
      return rootNode != null;
    }

    /**
     * Returns the next nodes in the tree relative to the root node.
     * @return The next node.
     */
    public Object nextElement() {
      TreeNode retval;
      // Continue with the current subtree while it has elements
      if (subtree.hasMoreElements()) {
        retval = (TreeNode)subtree.nextElement();
      } else if (children.hasMoreElements()) {
      // Otherwise start a postorder enumeration of the next child
        subtree = new PostorderEnumeration((TreeNode)children.nextElement());
        retval = (TreeNode)subtree.nextElement();
      } else {     // Finally return the root node itself and end the enumeration.
        retval = rootNode;
        // Clearing the root marks the end of the enumeration.
        rootNode = null;
      }

      return retval;
    }

  } // End of PostorderEnumeration class.


  /**
   * An enumeration with no elements.
   * @see java.util.Enumeration Enumeration
   */
  public static final Enumeration NullEnumeration =
  new Enumeration() {
    public boolean hasMoreElements() {
      return false;
    }

    public Object nextElement() {
      // Returns null rather than failing; callers check hasMoreElements first.
      return null;
    }
  };


  /**
   * Enumerates the tree beginning at a root node in preorder.
   */  
  final class PreorderEnumeration implements Enumeration {
    /** The stack of child enumerations.
     */
    protected Stack stack;

    /**
     * Create an enumeration of the tree starting from the node.
     * <p>
     * @param rootNode The tree node to be used as a root.
     */
    public PreorderEnumeration(TreeNode rootNode) {
      // Initialise the vector and add the node to it
      Vector v = new Vector(1);
      // The root is wrapped in a one-element vector so the stack only ever holds enumerations.
      v.addElement(rootNode);
      // Initialize a stack
      stack = new Stack();
      // Push the enumeration of the root node to the stack
      stack.push(v.elements());
    }

    /**
     * Returns true if the enumeration on top of the stack has more elements.
     * @see java.util.Enumeration#hasMoreElements() Enumeration.hasMoreElements()
     */
    public boolean hasMoreElements() {
      // Exhausted enumerations are popped in nextElement, so an empty top means the walk is done.
      return (!stack.empty() && ((Enumeration)stack.peek()).hasMoreElements());
    }

    /**
     * Returns the next tree node in preorder.
     * @return Pointer to the next node.
     */
    public Object nextElement() {
      // Get the enumeration on top of the stack
      Enumeration enumer = (Enumeration)stack.peek();
      TreeNode node = (TreeNode)enumer.nextElement();
      Vector children = node.getChildren();
      Enumeration retval = (children != null) ? children.elements() : NullEnumeration;

      // Popping before pushing puts the child enumeration on top, so a node's children come before
      // its later siblings. For R with children A(A1) and B, the order is R, A, A1, B.
      if (!enumer.hasMoreElements()) {
        stack.pop();
      }
      if (retval.hasMoreElements()) {
        stack.push(retval);
      }

      return node;
    }
  } // End of PreorderEnumeration class.

}    // End of TreeNode implementation.
