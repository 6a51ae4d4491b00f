package com.zalnoren.mgui.tree;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PViewport;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.Scrollable;
import com.zalnoren.mgui.event.ListSelectionListener;
import com.zalnoren.mgui.event.TreeExpansionEvent;
import com.zalnoren.mgui.event.TreeExpansionListener;
import com.zalnoren.mgui.event.TreeShouldExpandListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListSelectionModel;
import com.zalnoren.mgui.list.ListSelectionModelImpl;
import com.zalnoren.mgui.ui.TreeUI;
import com.zalnoren.mgui.utils.Hashtable;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * A control that displays a set of hierarchical data in an outline form.
 */

public class PTree extends PComponent implements Scrollable {

  /** List selection model of the control */
  protected ListSelectionModel smodel;

  /**
   * A Hashtable that maps TreeNode objects to Boolean objects indicating
   * whether or not the particular node has been expanded.
   */
  protected Hashtable expandedNodes;

  /**
   * Used to find quickly a node's position in the visible list of nodes.
   */
  protected Vector visibleNodes;

  /**
   * Holds information about the position of the visible nodes.
   */
  protected Vector visibleNodesBounds;

  /** root of the tree */
  protected TreeNode root;

  /** true if keep the selection when the tree data are changed */
  protected boolean maintainSelection = false;

  /** this renderer will paint the nodes */
  protected TreeCellRenderer cellRenderer;

  /** preferred viewport size */
  protected Dimension preferredViewportSize;

  /** Color of the dash controls */
  protected Color dashColor;

  /** true when the AUTO EXPAND mode is on */
  protected boolean autoExpand = true;

  /** true when the root node is visible */
  protected boolean isRootVisible = true;

  /** true when the control handles for the root are visible */
  protected boolean isRootHandleVisible = true;

  /** row height */
  protected int rowHeight = 7;

  /**
   * A Hashtable that contains key - node and value - Boolean.
   */
  protected Hashtable expanded;

  /**
   * Pool of reusable Stack objects for setExpandedNode. At most STACK_SIZE stacks are kept; extra
   * ones are dropped.
   */
  protected Stack expandedStack = new Stack();

  protected int STACK_SIZE = 5;

  protected int traversedNodes = 0;

  Vector nodeOpsVector;

  /** Property names */
  public static final String MAINTAIN_SELECTION = "maintainSelection", CELL_RENDERER_CHANGED = "cellRenderer",
      ROOT_VISIBILITY_CHANGED = "rootVisible", ROOT_HANDLES_VISIBILITY_CHANGED = "rootHandleVisible",
      ROW_HEIGHT_CHANGED = "rowHeight", PREFERRED_SCROLLABLE_VIEWPORT_SIZE = "preferredScrollableViewportSize",
      DASH_COLOR_CHANGED = "dashColor", AUTO_EXPAND_CHANGED = "autoExpand";

  /** UI key */
  private final static String uiKey = "TreeUI";

  public String getUIKey() {
    return uiKey;
  }

  /**
   * Creates the tree with a default root "Root".
   */
  public PTree() {
    this(new TreeNodeImpl("Root"));
  }

  /**
   * Creates the tree with a particular root. The root appears only if
   * isRootVisible() is set true.
   */
  public PTree(TreeNode root) {
    this.root = root;
    expanded = new Hashtable(20);
    expandedNodes = new Hashtable(20);
    visibleNodes = new Vector(5, 5);
    visibleNodesBounds = new Vector(5, 5);
    setLayout(null);
    setOpaque(true);
    smodel = new com.zalnoren.mgui.list.ListSelectionModelImpl();
    preferredViewportSize = Dimension.getDimension(60, 60);
    // The UI is installed before rows are built, because row sizes come from
    // TreeUI.getPreferredNodeRect.
    prepareVisuals();
    setRootVisible(true);
    setRootHandleVisible(true);
    rebuildNodeData();
  }

  /**
   * Prepare the control's visuals
   */
  protected void prepareVisuals() {
    updateUI();
  }

  /**
   * Scroll the row so it becomes visible
   * 
   * @param row
   *          row to scroll to
   */
  public void scrollRowToVisible(int row) {
    Rectangle rowRect = getRowRect(row);
    if (rowRect != null) {
      scrollRectToVisible(rowRect);
    }
    Recycler.recycle(rowRect);
  }

  /**
   * Scroll the node so it becomes visible
   * 
   * @param node
   *          node to scroll to
   */
  public void scrollNodeToVisible(TreeNode node) {
    Rectangle nodeRect = getNodeRect(node);
    if (nodeRect != null) {
      scrollRectToVisible(nodeRect);
    }
    Recycler.recycle(nodeRect);
  }

  /**
   * Test whether the row is selected.
   * 
   * @param row
   *          the row
   * 
   * @return true if the row is selected.
   */
  public boolean isRowSelected(int row) {
    return smodel.isSelectedIndex(row);
  }

  /**
   * Test whether the node is selected.
   * 
   * @param node
   *          the node
   * 
   * @return true if the node is selected.
   */
  public boolean isNodeSelected(TreeNode node) {
    // Compares only against the single selected index. In a multiple selection, other selected
    // rows do not count.
    return getNodeForRow(smodel.getSelectedIndex()) == node;
  }

  /**
   * Get the cell renderer
   * 
   * @return this tree's renderer
   */
  public TreeCellRenderer getCellRenderer() {
    return cellRenderer;
  }

  /**
   * Set the cell renderer.
   * 
   * @param cellRenderer
   *          this tree's renderer
   */
  public void setCellRenderer(TreeCellRenderer cellRenderer) {
    if (cellRenderer != this.cellRenderer) {
      TreeCellRenderer cellRenderer1 = this.cellRenderer;
      this.cellRenderer = cellRenderer;
      firePropertyChange(CELL_RENDERER_CHANGED, cellRenderer1, cellRenderer);
      if (cellRenderer != null) {
        // Row sizes depend on the renderer, so all rows are re-laid out when a non-null renderer
        // is set.
        updateNodesLayout(0, getRowCount() - 1);
      }
      updateTree();
    }
  }

  /**
   * Get the root
   * 
   * @return this tree's root
   */
  public TreeNode getRoot() {
    return root;
  }

  /**
   * Expands the node's parent so the node becomes visible in the tree.
   * 
   * @param node
   *          makes node visible
   */
  public void makeVisible(TreeNode node) {
    if (node != null) {
      TreeNode parent = node.getParent();
      if (parent != null)
        expandNode(parent);
    }
  }

  /**
   * Returns true if a node is visible, in other words, its parent is expanded
   * 
   * @param node
   *          to check against
   * 
   * @return true if node is visisble
   */
  public boolean isVisible(TreeNode node) {
    boolean z = false;

    if (node != null) {
      TreeNode parent = node.getParent();
      // A node without a parent counts as visible. A null node does not.
      z = (parent != null) ? isExpanded(parent) : true;
    }

    return z;
  }

  /**
   * Returns the last visible node in the path in the specified overall node
   * 
   * @param node
   *          start node
   * 
   * @return the last visible node
   */
  public TreeNode getLastVisibleNode(TreeNode node) {
    TreeNode node1;
    for (node1 = node; isExpanded(node1) && node1.getChildCount() > 0;)
      node1 = node1.getLastChild();
    return node1;
  }

  /**
   * Returns a Enumeration of the descendants of parent that are currently
   * marked as expanded. This does <b>not</b> ensure that the
   * <code>TreeNode</code> objects are expanded, nor does it ensure they are
   * visible, unless visibleOnly is true.
   * 
   * @param node
   *          node parent node
   * @param visibleOnly
   *          if true indicates that only the visible descendants must be
   *          returned.
   * 
   * @return an Enumeration of the descendants of node of all expanded childrens
   *         or null if visibleOnly is true and the specified node is not
   *         expanded.
   */
  public Enumeration getExpandedDescendants(TreeNode node, boolean visibleOnly) {
    // Returns null only when visibleOnly is set and the node is not expanded. Otherwise it returns
    // a possibly empty enumeration that never includes the node itself.
    if (node != null && (!visibleOnly || isExpanded(node))) {
      Enumeration enumeration = expandedNodes.keys();
      Vector vector = new Vector();
      if (enumeration != null) {
        for (; enumeration.hasMoreElements();) {
          TreeNode node1 = (TreeNode) enumeration.nextElement();
          Object obj = expandedNodes.get(node1);
          if (obj != null && ((Boolean) obj).booleanValue() && node1 != node && node.isNodeDescendant(node1)) {
            if (!visibleOnly || (visibleOnly && isVisible(node1))) {
              vector.addElement(node1);
            }
          }
        }

      }
      return vector.elements();
    } else {
      return null;
    }
  }

  /**
   * Returns true if the node and all of its parents are expanded in the tree
   * 
   * @param node
   *          node to check against
   * 
   * @return true if node is expanded
   */
  public boolean isExpanded(TreeNode node) {
    if (node == null) {
      return false;
    }

    Object nodeValue = expandedNodes.get(node);
    if (nodeValue != null && ((Boolean) nodeValue).booleanValue()) {
      TreeNode parent = node.getParent();
      // Expanded means marked, and every ancestor marked too, up to the parentless root.
      return (parent != null) ? isExpanded(parent) : true; // only root has
      // no parent
    }
    return false;
  }

  /**
   * Returns true if the node itself is marked as expanded, regardless of its
   * parents
   * 
   * @param node
   *          node to check against
   * 
   * @return true if node is expanded
   */
  public boolean isExpandedSingle(TreeNode node) {
    if (node == null) {
      return false;
    }

    Object nodeValue = expandedNodes.get(node);
    if (nodeValue != null && ((Boolean) nodeValue).booleanValue()) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if the node at the row is expanded in the tree
   * 
   * @param row
   *          row of the node to check against
   * 
   * @return true if node is expanded
   */
  public boolean isExpanded(int row) {
    TreeNode node = getNodeForRow(row);
    return (node != null) ? isExpanded(node) : false;
  }

  /**
   * Sets the state of the specified node as expanded or collapsed.
   * 
   * @param node
   *          node to collpase or expand
   * @param expand
   *          true if expand node, false otherwise
   */
  protected void setExpandedNode(TreeNode node, boolean expand) {
    if (node != null) {
      // With the root hidden, the root can never be collapsed. Otherwise its children, which are
      // the top rows, would disappear with no handle left to reopen them.
      if (!expand && !isRootVisible() && node == getRoot()) {
        return;
      }
      // Takes a pooled stack if one is free, otherwise a new one. The finally block below clears
      // it and puts it back, even after a veto has returned early with entries still pushed.
      Stack stack = expandedStack.size() == 0 ? new Stack() : (Stack) expandedStack.pop();
      TreeNode parent = node.getParent();
      try {
        // Ancestors are pushed from the nearest upward, so popping them yields the topmost
        // collapsed ancestor first. Each ancestor is expanded before its children, because
        // isExpanded of a child needs all of its ancestors to be expanded.
        for (; parent != null && !isExpanded(parent); parent = parent.getParent()) {
          stack.push(parent);
        }

        for (int i = stack.size() - 1; i >= 0; i--) {
          parent = (TreeNode) stack.pop();
          // A veto on any ancestor stops the whole call. The target node is then left untouched,
          // and ancestors already opened above it stay open.
          if (!fireTreeShouldExpand(parent)) {
            // the event has been canceled
            return;
          }
          expandedNodes.put(parent, Boolean.TRUE);
          updateExpanded(parent); // update the node's UI state to expanded
          fireTreeExpanded(parent);
        }
      } finally {
        if (expandedStack.size() < STACK_SIZE) {
          stack.removeAllElements();
          expandedStack.push(stack);
        }
      }

      // Events fire only on a real change. Expanding an already-expanded node, or collapsing an
      // unexpanded one, notifies nobody.
      Object obj = expandedNodes.get(node);
      boolean wasExpanded = (obj != null && ((Boolean) obj).booleanValue()) ? true : false;
      if (!expand) {
        if (wasExpanded) {
          if (!fireTreeShouldCollapse(node)) {
            // the event has been canceled
            return;
          }
          expandedNodes.put(node, Boolean.FALSE);
          updateCollapsed(node);
          fireTreeCollapsed(node);
        }
      } else {
        if (!wasExpanded) {
          if (!fireTreeShouldExpand(node)) {
            // the event has been canceled
            return;
          }
          expandedNodes.put(node, Boolean.TRUE);
          updateExpanded(node); // update the node's UI state to expanded
          fireTreeExpanded(node);
        }
      }
    }
  }

  /** static listener classes */
  static Class treeExpansionListenerClass;

  static Class treeShouldExpandListenerClass;

  /**
   * Notifies all listeners that have registered interest for notification on
   * this event type.
   */
  protected void fireTreeExpanded(TreeNode node) {
    Object[] listeners = listenerList.getListenerList();
    TreeExpansionEvent treeEvent = new TreeExpansionEvent(this, node);
    // The listener list holds pairs of (listener class, listener), so the loop steps by 2 from the
    // end. Listeners added last are notified first.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == null)
        continue;
      // The listener Class is resolved once and cached in the static field. It must be the same
      // Class object used on registration, because entries are matched with ==.
      if (listeners[i] == (treeExpansionListenerClass == null ? (treeExpansionListenerClass = classForName("com.zalnoren.mgui.event.TreeExpansionListener"))
          : treeExpansionListenerClass)) {
        try {
          // Get the Listener and call the method
          ((TreeExpansionListener) listeners[i + 1]).treeExpanded(treeEvent);
        } catch (Throwable putException) {
          if (Env.DEBUG) {
            PGUIUtilities.log(1, "", putException); //$NON-NLS-1$
          }
        }
      }
    }
  }

  /**
   * Notifies all listeners that have registered interest for notification on
   * this event type.
   */
  protected void fireTreeCollapsed(TreeNode node) {
    Object[] listeners = listenerList.getListenerList();
    TreeExpansionEvent treeEvent = new TreeExpansionEvent(this, node);
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == null)
        continue;
      if (listeners[i] == (treeExpansionListenerClass == null ? (treeExpansionListenerClass = classForName("com.zalnoren.mgui.event.TreeExpansionListener"))
          : treeExpansionListenerClass)) {
        try {
          // Get the Listener and call the method
          ((TreeExpansionListener) listeners[i + 1]).treeCollapsed(treeEvent);
        } catch (Throwable putException) {
          if (Env.DEBUG) {
            PGUIUtilities.log(1, "", putException); //$NON-NLS-1$
          }
        }
      }
    }
  }

  /**
   * Notifies all listeners that have registered interest for notification on
   * this event type. Returns false as soon as one listener vetoes the
   * expansion.
   */
  protected boolean fireTreeShouldExpand(TreeNode node) {
    Object[] listeners = listenerList.getListenerList();
    TreeExpansionEvent treeEvent = new TreeExpansionEvent(this, node);
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == null)
        continue;
      if (listeners[i] == (treeShouldExpandListenerClass == null ? (treeShouldExpandListenerClass = classForName("com.zalnoren.mgui.event.TreeShouldExpandListener"))
          : treeShouldExpandListenerClass)) {
        try {
          // Get the Listener and call the method
          if (!((TreeShouldExpandListener) listeners[i + 1]).treeShouldExpand(treeEvent)) {
            return false;
          }
        } catch (Throwable putException) {
          if (Env.DEBUG) {
            PGUIUtilities.log(1, "", putException); //$NON-NLS-1$
          }
        }
      }
    }
    return true;
  }

  /**
   * Notifies all listeners that have registered interest for notification on
   * this event type. Returns false as soon as one listener vetoes the
   * collapse.
   */
  protected boolean fireTreeShouldCollapse(TreeNode node) {
    Object[] listeners = listenerList.getListenerList();
    TreeExpansionEvent treeEvent = new TreeExpansionEvent(this, node);
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == null)
        continue;
      // Collapse vetoes go to the same TreeShouldExpandListener registrations, through their
      // treeShouldCollapse method.
      if (listeners[i] == (treeShouldExpandListenerClass == null ? (treeShouldExpandListenerClass = classForName("com.zalnoren.mgui.event.TreeShouldExpandListener"))
          : treeShouldExpandListenerClass)) {
        try {
          // Get the Listener and call the method
          if (!((TreeShouldExpandListener) listeners[i + 1]).treeShouldCollapse(treeEvent)) {
            return false;
          }
        } catch (Throwable putException) {
          if (Env.DEBUG) {
            PGUIUtilities.log(1, "", putException); //$NON-NLS-1$
          }
        }
      }
    }
    return true;
  }

  /**
   * Flush the tree's data
   */
  protected void flushCache() {
    expandedNodes.clear();
    expanded.clear();
    smodel.clearSelection();
    removeVisibleNodes();
    visibleNodes.removeAllElements();
  }

  /**
   * Remove the bounds of the currently visible nodes
   */
  protected void removeVisibleNodes() {
    removeVisibleRange(0, visibleNodesBounds.size());
  }

  /**
   * Remove the specified range of visible nodes
   * 
   * @param start
   *          range start
   * @param count
   *          number of visible nodes
   */
  protected void removeVisibleRange(int start, int count) {
    // Removes from the end of the range backwards, so indices not yet visited stay valid. Every
    // removed rectangle is returned to the Recycler.
    for (int i = start + count - 1; i >= start; i--) {
      Rectangle rectangle = (Rectangle) visibleNodesBounds.elementAt(i);
      visibleNodesBounds.removeElementAt(i);
      Recycler.recycle(rectangle);
    }
    // Closes the gap left by the removed rows. visibleNodes must already have had the same rows
    // removed, since both vectors are indexed by row.
    updateNodesDeleted(start);
  }

  /**
   * Expands the specified node
   * 
   * @param node
   *          node to expand
   */
  public void expandNode(TreeNode node) {
    if (node != null && !node.isLeaf() && !isExpanded(node)) {
      setExpandedNode(node, true);
    }
  }

  /**
   * Expands recursively all nodes from the specified node branch
   * 
   * @param node
   *          node to expand
   */
  public void expandAll(TreeNode node) {
    if (node != null) {
      expandAllImpl(node);
    }
  }

  protected void expandAllImpl(TreeNode node) {
    if (node.isLeaf()) {
      return;
    }
    // Pre-order: a parent is expanded before its children, since a child counts as expanded only
    // when all of its ancestors are.
    if (!isExpanded(node)) {
      setExpandedNode(node, true);
    }
    for (int i = 0; i < node.getChildCount(); i++) {
      expandAllImpl(node.getChildAt(i));
    }
  }

  /**
   * Collapses the specified node
   * 
   * @param node
   *          node to collapse
   */
  public void collapseNode(TreeNode node) {
    if (isExpanded(node)) {
      setExpandedNode(node, false);
    }
  }

  /**
   * Collapses recursively all nodes from the specified node branch. This method
   * sets the branch node in collapsed form.
   * 
   * @param node
   *          node to collapse
   */
  public void collapseAll(TreeNode node) {
    collapseAll(node, true);
  }

  /**
   * Collapses recursively all nodes from the specified node branch.
   * 
   * @param node
   *          node to collapse
   * @param collapseSelf
   *          if true the branch node is collapsed too; if false an expanded
   *          branch node stays expanded.
   */
  public void collapseAll(TreeNode node, boolean collapseSelf) {
    if (node != null) {
      // If collapseSelf is false and the node was expanded, the node stays expanded. In every
      // other case, including a collapsed node, it ends up collapsed after the recursion.
      int expanded = (!collapseSelf && isExpanded(node)) ? 0 : 1;
      collapseAllImpl(node);
      if (expanded != 0) {
        setExpandedNode(node, false);
      }
    }
  }

  protected void collapseAllImpl(TreeNode node) {
    if (node.isLeaf()) {
      return;
    }
    // Each node is expanded before its children are visited, so the children are visible and can
    // be collapsed. Expansion events fire along the way.
    if (!isExpanded(node)) {
      setExpandedNode(node, true);
    }
    for (int i = 0; i < node.getChildCount(); i++) {
      collapseAllImpl(node.getChildAt(i));
      // Children are collapsed after their own subtrees, bottom-up.
      collapseNode(node.getChildAt(i));
    }
  }

  /**
   * Remove the specified nodes and their children from the tree's cache
   * 
   * @param nodes
   *          to remove
   */
  private void flushSubCache(Enumeration nodes) {
    if (nodes == null) {
      return;
    }

    int row = -1;
    Vector vector = new Vector();
    while (nodes.hasMoreElements()) {
      TreeNode treenode = (TreeNode) nodes.nextElement();
      if (treenode != null) {
        Enumeration enum1 = expandedNodes.keys();
        while (enum1.hasMoreElements()) {
          TreeNode treenode1 = (TreeNode) enum1.nextElement();
          if (treenode.isNodeDescendant(treenode1)) {
            vector.addElement(treenode1);
          }
        }
      }
    }

    int first = -1;
    boolean empty = false;
    for (int i = 0; i < vector.size(); i++) {
      Object obj = vector.elementAt(i);
      expanded.remove(obj);
      expandedNodes.remove(obj);
      row = visibleNodes.indexOf(obj);
      if (row != -1) {
        if (!empty) {
          empty = true;
          first = row;
        }

        if (row < first) {
          first = row;
        }
        visibleNodes.removeElementAt(row);
        removeVisibleRange(row, 1);
        smodel.removeIndexInterval(row, row);
      }
    }

    if (empty) {
      updateNodesDeleted(first);
    }
  }

  /**
   * Re-lay out and re-paint the entire tree
   */
  public void updateTree() {
    revalidate();
    repaint();
  }

  /**
   * Returns true if the root node of the tree is displayed.
   * 
   * @return the tree's visibility
   */
  public boolean isRootVisible() {
    return isRootVisible;
  }

  /**
   * Determines whether or not the root node is visible.
   * 
   * @param root
   *          true if the tree's root is visible
   */
  public void setRootVisible(boolean root) {
    if (isRootVisible != root) {
      boolean oldValue = isRootVisible;
      isRootVisible = root;
      firePropertyChange(ROOT_VISIBILITY_CHANGED, oldValue, isRootVisible);
      if (root) {
        visibleNodes.insertElementAt(this.root, 0);
        // The root row is inserted with a placeholder rectangle. All rows are then re-laid out,
        // since every row below moves down.
        visibleNodesBounds.insertElementAt(Rectangle.getRectangle(0, 0, rowHeight, _bounds.width), 0);
        updateNodesLayout(0, getRowCount() - 1);
        // Moves existing selection indices down by one row, so they keep pointing at the same
        // nodes.
        smodel.insertIndexInterval(0, 1, true);
      } else {
        visibleNodes.removeElementAt(0);
        removeVisibleRange(0, 1);
        updateNodesLayout(0, getRowCount() - 1);
        smodel.removeIndexInterval(0, 0);
      }
      updateTree();
    }
  }

  /**
   * If true, a root handle is displayed. A handle allows the user to expand or
   * collapse the root node.
   */
  public boolean isRootHandleVisible() {
    return isRootHandleVisible;
  }

  /**
   * Sets whether or not the handle for the root node is displayed.
   */
  public void setRootHandleVisible(boolean visible) {
    if (isRootHandleVisible != visible) {
      boolean oldValue = isRootHandleVisible;
      isRootHandleVisible = visible;
      firePropertyChange(ROOT_HANDLES_VISIBILITY_CHANGED, oldValue, isRootHandleVisible);
      updateNodesLayout(0, getRowCount() - 1);
      updateTree();
    }
  }

  /**
   * Adds the listener the tree will notify when an expansion/collapse happen
   * 
   * @param listener
   *          which to add
   */
  public void addTreeExpansionListener(TreeExpansionListener listener) {
    listenerList.add(treeExpansionListenerClass == null ? (treeExpansionListenerClass = classForName("com.zalnoren.mgui.event.TreeExpansionListener"))
        : treeExpansionListenerClass, listener);
  }

  /**
   * Removes the listener from the tree
   * 
   * @param listener
   *          to remove
   */
  public void removeTreeExpansionListener(TreeExpansionListener listener) {
    listenerList.remove(treeExpansionListenerClass == null ? (treeExpansionListenerClass = classForName("com.zalnoren.mgui.event.TreeExpansionListener"))
        : treeExpansionListenerClass, listener);
  }

  /**
   * Adds the listener the tree will notify when an expansion collapse are
   * scheduled (i.e. with treeShould... methods)
   * 
   * @param listener
   *          which to add
   */
  public void addTreeShouldExpandListener(TreeShouldExpandListener listener) {
    listenerList.add(treeShouldExpandListenerClass == null ? (treeShouldExpandListenerClass = classForName("com.zalnoren.mgui.event.TreeShouldExpandListener"))
        : treeShouldExpandListenerClass, listener);
  }

  /**
   * Removes the listener from the tree
   * 
   * @param listener
   *          to remove
   */
  public void removeTreeShouldExpandListener(TreeShouldExpandListener listener) {
    listenerList.remove(treeShouldExpandListenerClass == null ? (treeShouldExpandListenerClass = classForName("com.zalnoren.mgui.event.TreeShouldExpandListener"))
        : treeShouldExpandListenerClass, listener);
  }

  /**
   * Add's an object that implements ListSelectionListener to this tree's list
   * of listeners.
   * 
   * @see ListSelectionListener
   * @see ListSelectionModel
   */
  public void addListSelectionListener(ListSelectionListener lis) {
    smodel.addListSelectionListener(lis);
  }

  /**
   * Remove any registration for ListSelectionListener.
   * 
   * @see ListSelectionListener
   * @see ListSelectionModel
   */
  public void removeListSelectionListener(ListSelectionListener listener) {
    smodel.removeListSelectionListener(listener);
  }

  /**
   * Translate the node to it's corresponding row in the tree.
   * 
   * @param node
   *          which to translate
   * 
   * @return node's row number
   */
  public int getRowForNode(TreeNode node) {
    return (node == null) ? -1 : visibleNodes.indexOf(node);
  }

  /**
   * Return the row position of this node, searching from start forwards or
   * backwards.
   */

  public int getRowForNode(TreeNode node, int start, boolean ascending) {
    int row = -1;

    synchronized (visibleNodes) {
      int size = visibleNodes.size();
      int i = (start < 0) ? 0 : start;
      if (ascending) {
        for (; i < size; i++) {
          if (visibleNodes.elementAt(i) == node) {
            row = i;
            break;
          }
        }
      } else {
        // The backward search runs only when start is within the rows. A start past the end finds
        // nothing.
        if (i < size) {
          for (; i >= 0; i--) {
            if (visibleNodes.elementAt(i) == node) {
              row = i;
              break;
            }
          }
        }
      }
    }
    return row;
  }

  /**
   * Translate the row to node
   * 
   * @param row
   *          row which to translate
   * 
   * @return node corresponding the row
   */
  public TreeNode getNodeForRow(int row) {
    return (row < 0 || row > getRowCount() - 1) ? null : (TreeNode) visibleNodes.elementAt(row);
  }

  /**
   * Get a copy of the node's bounds, or null if the node is not visible
   */
  public Rectangle getNodeRect(TreeNode node) {
    int row = getRowForNode(node);
    if (row == -1) {
      return null;
    }
    Rectangle rectangle1 = (Rectangle) visibleNodesBounds.elementAt(row);
    // Returns a copy taken from the Rectangle pool, so changing it does not move the row. Callers
    // recycle it, as scrollNodeToVisible does.
    return Rectangle.getRectangle(rectangle1.x, rectangle1.y, rectangle1.width, rectangle1.height);
  }

  /**
   * Get the row position
   */
  public Rectangle getRowRect(int row) {
    Rectangle rectangle = (row >= 0 && row < getRowCount()) ? (Rectangle) visibleNodesBounds.elementAt(row) : null;
    return (rectangle != null) ? Rectangle.getRectangle(rectangle.x, rectangle.y, rectangle.width, rectangle.height)
        : null;
  }

  /**
   * Traverse a node's descendants and update their size so they become visible
   * in the UI.
   */
  private void updateExpanded(TreeNode treenode) {
    // Lays out the node's children, then reopens every visible descendant still marked in
    // expandedNodes. This restores the subtree as it was before the last collapse.
    if (treenode == null) {
      return;
    }
    // update the parent's handle
    setNodeState(treenode, true);

    Enumeration enum1 = getExpandedDescendants(treenode, true);
    if (enum1 != null) {
      // traverse the expanded nodes and update them
      while (enum1.hasMoreElements()) {
        TreeNode treenode1 = (TreeNode) enum1.nextElement();
        setNodeState(treenode1, true);
      }
    }
    updateTree();
  }

  /**
   * Remove a visible node's descendants from the visible rows.
   */
  private void updateCollapsed(TreeNode treenode) {
    if (treenode == null) {
      return;
    }

    if (isVisible(treenode)) {
      // update the parent's handle
      setNodeState(treenode, false);
      updateTree();
    }
  }

  /**
   * Update the visible rows of the node: makes sure its parents are shown and
   * then expands or collapses the node.
   */
  private void setNodeState(TreeNode treenode, boolean expand) {
    // A leaf has no children to show, so its parent is opened instead.
    if (expand) {
      TreeNode node = treenode;
      if (node.isLeaf()) {
        node = node.getParent();
      }

      if (node != null) {
        TreeNode parent = node.getParent();
        if (parent != null) {
          // Ancestors are laid out first so the node has a row. Its children can only be inserted
          // relative to that row.
          expandParentAndCurrentImpl(parent);
        }
        expandImpl(node);
      }
    } else {
      TreeNode parent = treenode.getParent();
      if (parent != null) {
        expandParentAndCurrentImpl(parent);
      }
      collapseImpl(treenode);
    }
  }

  /**
   * Shows the rows of the node's ancestors, top-down, and then of the node.
   */
  private void expandParentAndCurrentImpl(TreeNode treenode) {
    // Recurses to the root before expanding, so ancestors are laid out top-down.
    TreeNode parent = treenode.getParent();
    if (parent != null) {
      expandParentAndCurrentImpl(parent);
    }
    expandImpl(treenode);
  }

  /**
   * Returns the index of the last visible node in the subtree.
   */
  private final int indexOfLastChild(TreeNode startNode) {
    // Follows the last child down while each node has its children laid out. It returns the row of
    // the deepest, last visible descendant, which is the bottom row of the node's subtree.
    TreeNode node, node1 = startNode;
    for (; isExpandedImpl(node = node1);) {
      node1 = node.getLastChild();
      if (node1 == null) {
        break;
      }
    }
    return visibleNodes.indexOf(node);
  }

  /**
   * Collapses the node of the tree
   * 
   * @param node
   *          to be collapsed
   */
  private void collapseImpl(TreeNode node) {
    if (node == null) {
      return;
    }

    // Only nodes whose children are laid out have rows to remove. The expandedNodes marks of the
    // descendants are kept, so reopening this node later restores their expansion through
    // updateExpanded.
    if (isExpandedImpl(node)) {

      TreeNode selectedNode = getSelectedNode();
      boolean selectionInside = false;

      // 0 - single selection mode
      if (smodel.getSelectionMode() == 0) {
        if (selectedNode != null && selectedNode.isNodeAncestor(node)) {
          selectionInside = true;
        }
      }

      boolean emptySelection = smodel.isSelectionEmpty();
      int leadIndex = smodel.getLeadSelectionIndex();

      // The rows to remove run from just below the node to its last visible descendant. Example:
      // node at row 3, deepest visible descendant at row 7, gives pos 4 and range 4 (rows 4 to 7).
      int pos = getRowForNode(node) + 1,
      range = (node.getChildCount() == 0) ? 0 : indexOfLastChild(node) - pos + 1;

      // Marked as not laid out before rows are removed, so isExpandedImpl reports the new state
      // during the removal.
      expanded.put(node, Boolean.FALSE);

      if (range > 0) {

        PGUIUtilities.vectorRemoveRange(pos, range, visibleNodes);

        removeVisibleRange(pos, range);
        // if the selected node is under the collapsed node,
        // the selection moves to the collapsed node

        if (selectionInside) {
          int row = getRowForNode(node);
          smodel.setSelectionInterval(row, row);
        } else {

          int last = pos + range - 1;
          boolean leadInside = leadIndex >= pos && leadIndex <= last;

          smodel.removeIndexInterval(pos, last);

          // If removing the rows emptied a selection that existed before, the collapsed node is
          // selected instead. Otherwise the lead moves to pos - 1, the collapsed node's row, only
          // when the lead was among the removed rows.
          if (!emptySelection && smodel.isSelectionEmpty()) {
            int row = getRowForNode(node);
            smodel.setSelectionInterval(row, row);
          }
          // lead selection is changed only if the lead
          // is in the deleted range
          else if (leadInside) {
            smodel.setLeadSelectionIndex(pos - 1);
          }
        }

        updateTree();
      }
    }
  }

  /**
   * Traverse the tree expanding it
   */
  private void traverseExpansion(TreeNode node) {
    // Adds rows for the node's children in child order. It recurses into children whose own
    // children were already laid out, so a reopened subtree reappears whole.
    if (!isExpandedImpl(node)) {
      return;
    }

    int selectionIndex = getRowForNode(node);
    for (int i = 0; i < node.getChildCount(); i++) {
      // Counts every row inserted in this expansion, including those of nested children, for the
      // selection shift in expandImpl.
      traversedNodes++;
      // The row just inserted becomes the start point for the next sibling's search, so the search
      // does not begin at the top again.
      selectionIndex = visibleNodesCreateNodeAt(node, selectionIndex, i);
      if (isExpandedImpl(node.getChildAt(i))) {
        traverseExpansion(node.getChildAt(i));
      }
    }

  }

  /**
   * Expands the specified node taking in account that all it's parents are
   * expanded
   * 
   * @param node
   *          to be expanded
   */
  private void expandImpl(TreeNode node) {
    if (!node.isLeaf() && !isExpandedImpl(node)) {
      int parentPosition = getRowForNode(node);
      expanded.put(node, Boolean.TRUE);
      // Reset before each traversal because the counter is an instance field shared by all
      // expansions.
      traversedNodes = 0;
      traverseExpansion(node);
      if (traversedNodes > 0) {
        updateNodesInserted(parentPosition + 1, traversedNodes);
        // Moves selected rows below the parent down by the number of inserted rows so they keep
        // pointing at the same nodes.
        smodel.insertIndexInterval(parentPosition, traversedNodes, false);
      }
    }
  }

  /**
   * Reads the `expanded` table, not `expandedNodes`. `expanded` records which nodes currently have
   * their children laid out as rows. `expandedNodes` records the expansion the caller asked for,
   * so the two can differ while an ancestor is collapsed.
   */
  protected boolean isExpandedImpl(TreeNode treenode) {
    Object obj = expanded.get(treenode);
    return obj != null && ((Boolean) obj).booleanValue();
  }

  /**
   * Flushes the tree's nodes cache and rebuilds it.
   */
  public void rebuildNodeData() {
    // Rows are rebuilt from scratch. Only the root's row and the root's children (through
    // expandNode) come back, and the selection is cleared.
    flushCache();

    if (isRootVisible()) {
      visibleNodes.addElement(root);
      visibleNodesBounds.addElement(Rectangle.getRectangle(0, 0, rowHeight, _bounds.width));
      updateNodesLayout(0, 0);
    }

    expandNode(root);
    smodel.clearSelection();
  }

  protected int visibleNodesCreateNodeAt(TreeNode parent, int childIndex) {
    return visibleNodesCreateNodeAt(parent, getRowForNode(parent), childIndex);
  }

  /**
   * Inserts a visible row for the child at childIndex of an expanded parent.
   * 
   * @param parent
   *          parent node
   * @param selectedNodeIndex
   *          row of the parent node
   * @param childIndex
   *          index of the child under the parent
   * 
   * @return the row of the inserted node, or -1 if nothing was inserted
   */
  protected int visibleNodesCreateNodeAt(TreeNode parent, int selectedNodeIndex, int childIndex) {
    TreeNode child = parent.getChildAt(childIndex);
    int position = -1;
    boolean isRoot = parent == getRoot();
    // it is needed at least one visible node to add a new one;
    if (child == null || !isExpanded(parent) || (selectedNodeIndex == -1 && !isRoot)) {
      return position;
    }
    if (childIndex == 0) {
      // The first child goes directly under its parent. With a hidden root, the root's first child
      // becomes row 0.
      position = (!isRoot || isRootVisible()) ? selectedNodeIndex + 1 : 0;
    }
    // last child - insert after leaves
    else if (childIndex == parent.getChildCount()) {
      position = isVisible(parent) ? getRowForNode(parent.getLastChild(), selectedNodeIndex, true) + 1
          : selectedNodeIndex + 1;
    }
    // insert after siblings
    else {
      // A later child goes below the previous sibling's whole visible subtree, not just below the
      // sibling. The search starts at the parent's row and runs downward.
      TreeNode last = getLastVisibleNode(parent.getChildAt(childIndex - 1));
      int row = getRowForNode(last, selectedNodeIndex, true);
      position = row + 1;
    }
    visibleNodes.insertElementAt(child, position);
    // Placeholder bounds. updateNodesInserted replaces them with the real layout and shifts the
    // rows below.
    visibleNodesBounds.insertElementAt(Rectangle.getRectangle(0, 0, 0, 0), position);
    updateNodesInserted(position, 1);
    return position;
  }

  /**
   * Get the contents row size
   * 
   * @return number of rows
   */
  public int getRowCount() {
    return visibleNodes.size();
  }

  /**
   * Selects the node in the tree, expanding its parent first.
   * 
   * @param node
   *          that should be selected
   */
  public void setSelectedNode(TreeNode node) {
    makeVisible(node);
    // After makeVisible, the row is still -1 if the node is not in the tree, and -1 is passed on
    // to the selection model.
    int row = getRowForNode(node);
    smodel.setSelectionInterval(row, row);
  }

  /**
   * Get the selected node
   * 
   * @return selected node
   */
  public TreeNode getSelectedNode() {
    return getNodeForRow(smodel.getSelectedIndex());
  }

  /**
   * Select the specified row
   * 
   * @param row
   *          to select
   */
  public void setSelectedRow(int row) {
    smodel.setSelectionInterval(row, row);
  }

  /**
   * Get the selected row
   * 
   * @return selected row
   */
  public int getSelectedRow() {
    return smodel.getSelectedIndex();
  }

  /**
   * Get the node's preffered size
   * 
   * @param node
   *          to get the size of
   * @param selectedNodeIndex
   *          row of the node
   * @param level
   *          nesting level of the node
   * @param expanded
   *          true if the node is expanded
   * 
   * @return node size by using the node's information
   */
  public Rectangle getPreferredNodeRect(TreeNode node, int selectedNodeIndex, int level, boolean expanded) {
    TreeUI ui = (TreeUI) getUI();
    if (ui != null) {
      return ui.getPreferredNodeRect(node, selectedNodeIndex, level, expanded);
    }
    return Rectangle.getRectangle(0, 0, 0, 0);
  }

  /**
   * Get the uniform row's height
   * 
   * @return tree's row height
   */
  public int getRowHeight() {
    return rowHeight;
  }

  /**
   * Set the uniform row's height
   * 
   * @param height
   *          row height
   */
  public void setRowHeight(int height) {
    if (rowHeight == height) {
      return;
    }
    int rheight = rowHeight;
    rowHeight = height;
    firePropertyChange(ROW_HEIGHT_CHANGED, rheight, rowHeight);
    updateNodesLayout(0, getRowCount() - 1);
    updateTree();
  }

  /**
   * Set the control's font and use its height, rounded up to even, as row
   * height
   */
  public void setFont(Font font) {
    super.setFont(font);
    if (font != null) {
      // Odd font heights are rounded up to even, for example 13 becomes 14.
      int height = font.getHeight();
      if (height % 2 != 0)
        height++;
      setRowHeight(height);
    }
  }

  /**
   * Throw away the UI and build it again.
   */
  public void updateUI() {
    super.updateUI();
    this.setUI(LookAndFeel.getLFUI(this));
  }

  /**
   * Get the sizes needed bounds bounds of this scrollable control
   * 
   * @return scrollable preffered size
   */
  public Dimension getPreferredScrollableViewportSize() {
    return (preferredViewportSize == null) ? null : Dimension.getDimension(preferredViewportSize.width,
        preferredViewportSize.height);
  }

  /**
   * Set the viewport scroll size
   * 
   * @param viewportSize
   *          to set
   */
  public void setPreferredScrollableViewportSize(Dimension viewportSize) {
    // Null is ignored. A copy is stored, so later changes to the argument do not affect the tree.
    if (viewportSize == null)
      return;
    Dimension oldValue = preferredViewportSize;
    preferredViewportSize = viewportSize == null ? null : Dimension.getDimension(viewportSize.width,
        viewportSize.height);
    firePropertyChange(PREFERRED_SCROLLABLE_VIEWPORT_SIZE, oldValue, preferredViewportSize);
  }

  /**
   * Returns a copy of the preferred viewport size.
   * 
   * @return size to fit the contents or null if the scroll size isn't set
   */
  public Dimension getScrollableSize() {

    return (preferredViewportSize == null) ? null : Dimension.getDimension(preferredViewportSize.width,
        preferredViewportSize.height);
  }

  /**
   * Return the scrolling unit increment. Return 100 for the x orientation.
   * 
   * @param visibleRect
   * @param orientation
   * 
   * @return the scrolling unit increment
   */
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation) {
    // 0 - horizontal orientation
    return (orientation == 0) ? 100 : getRowHeight();
  }

  /**
   * Compute the block scrolling unit. If the orientation is Horizontal, the
   * widht is returened.
   * 
   * @param visibleRect
   *          of the scrollable control
   * @param orientation
   * 
   * @return block insets to scroll
   */
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation) {
    // 1 - vertical orientation
    if (orientation == 1) {
      int fontHeight = getRowHeight();
      // Scrolls by whole rows that fit in the view, at least one row. Example: height 100, row 14
      // gives 7 * 14 = 98. A row height of 0 scrolls by the full visible height.
      return (fontHeight > 0) ? Math.max(fontHeight, (visibleRect.height / fontHeight) * fontHeight)
          : visibleRect.height;
    }
    return visibleRect.width;
  }

  /**
   * Return true if the tree is controlled by a PViewport and the width is not
   * smaller than the preffered width, otherwise return false.
   * 
   * @param width
   * 
   * @return false if the width is too small
   */
  public boolean getScrollableFitsWidth(int width) {
    if (getParent() instanceof PViewport) {
      Dimension dim = getPreferredSize();
      // The preferred size is recycled in finally even though the result is returned first.
      try {
        return width >= dim.width;
      } finally {
        Dimension.recycle(dim);
      }
    }
    return false;
  }

  /**
   * Return true if the tree is controlled by a PViewport and the height is not
   * smaller than the preffered height, otherwise return false.
   * 
   * @param height
   * 
   * @return false if the height is too small
   */
  public boolean getScrollableFitsHeight(int height) {
    if (getParent() instanceof PViewport) {
      Dimension size = getPreferredSize();
      try {
        return height >= size.height;
      } finally {
        Dimension.recycle(size);
      }
    }
    return false;
  }

  /**
   * Get the current color of the dash lines
   * 
   * @return dash lines color
   */
  public Color getDashColor() {
    return dashColor;
  }

  /**
   * Set the color to the dash lines
   * 
   * @param dashColor
   *          to set
   */
  public void setDashColor(Color dashColor) {
    // Null is ignored, so the dash color can never be reset to null through this method.
    if (this.dashColor != dashColor && dashColor != null) {
      Color oldValue = this.dashColor;
      this.dashColor = dashColor;
      firePropertyChange(DASH_COLOR_CHANGED, oldValue, dashColor);
      repaint();
    }
  }

  /**
   * Check for auto expand mode
   * 
   * @return true is the tree displays subtree when the node is selected
   */
  public boolean isAutoExpand() {
    return autoExpand;
  }

  /**
   * Set the auto expand mode to the parent of the selected node when it is
   * expanded
   * 
   * @param autoExpand
   *          to be set
   */
  public void setAutoExpand(boolean autoExpand) {
    if (this.autoExpand != autoExpand) {
      this.autoExpand = autoExpand;
      firePropertyChange(AUTO_EXPAND_CHANGED, !autoExpand, autoExpand);
    }
  }

  /**
   * Get the selected indices of the tree
   * 
   * @return selected tree's indices
   */
  public int[] getSelectedIndices() {
    return smodel.getSelectedIndices();
  }

  /**
   * Get the selected nodes
   * 
   * @return currently selected nodes
   */
  public TreeNode[] getSelectedNodes() {
    int selected[] = getSelectedIndices();
    TreeNode nodes[] = null;
    if (selected != null) {
      int size = selected.length;
      nodes = new TreeNode[size];
      for (int i = 0; i < size; i++) {
        nodes[i] = getNodeForRow(selected[i]);
      }
    } else {
      // Returns an empty array, never null, when the model reports no selection.
      nodes = new TreeNode[0];
    }
    return nodes;
  }

  /**
   * Set the node's data on the desired node
   * 
   * @param node
   *          to change the data for
   * @param data
   *          object stored inside the node
   */
  public void setNodeData(TreeNode node, Object data) {
    if (node == null) {
      throw new NullPointerException("Node cannot be null!"); //$NON-NLS-1$
    }
    node.setNodeData(data);
    nodeDataChanged(node);
  }

  /**
   * Recompute the layout after a node's data has changed and repaint the node
   * if it is visible
   * 
   * @param node
   */
  public void nodeDataChanged(TreeNode node) {
    if (node == null) {
      throw new NullPointerException("Node cannot be null!"); //$NON-NLS-1$
    }
    int pos = getRowForNode(node);
    if (pos == -1)
      return;
    // The old and new bounds are merged before repainting. This clears what the node covered
    // before as well as what it covers now, and repaints only when that area overlaps the visible
    // rectangle.
    Rectangle viewRect = getVisibleRect();
    Rectangle oldBounds = getNodeRect(node);
    // Re-lays out from the node's row to the end, since a size change moves every row below it.
    updateNodesLayout(pos, getRowCount() - 1);
    Rectangle newBounds = getNodeRect(node);

    // extend the old bounds with the new ones
    if (oldBounds != null && newBounds != null) {
      PGUIUtilities
          .computeUnion(newBounds.x, newBounds.y, newBounds.width, newBounds.height, oldBounds /* Modified */);
    }
    if (oldBounds != null && !PGUIUtilities.computeIntersection(viewRect.x, viewRect.y, viewRect.width, viewRect.height,
        oldBounds).isEmpty()) {
      revalidate();
      repaint(oldBounds);
    }
    Rectangle.recycle(viewRect);
  }

  /**
   * Add an Treenode "child" to parent "parent. The child is added after the
   * last child - it is possible to specified where to insert in the parent's
   * children by using the insert method.
   * 
   * @param child
   *          node that will be added
   * @param parent
   *          the parent node of the child to be added
   */
  public void addNode(TreeNode child, TreeNode parent) {
    if (parent == null || child == null) {
      throw new NullPointerException("Parent or child cannot be null!"); //$NON-NLS-1$
    }
    insertNode(child, parent, parent.getChildCount());
  }

  /**
   * Add an Treenode "child" to parent "parent at position index.
   * 
   * @param child
   *          node that will be added
   * @param parent
   *          the parent node of the child to be added
   * @param index
   *          of the child that at which will be added under the parent.
   */
  public void insertNode(TreeNode child, TreeNode parent, int index) {
    if (parent == null || child == null) {
      throw new NullPointerException("Parent or child cannot be null!"); //$NON-NLS-1$
    }
    // Scratch vector shared by insertNode and removeNodeFromParent. It is cleared before each use.
    if (nodeOpsVector == null) {
      nodeOpsVector = new Vector(3, 3);
    } else {
      nodeOpsVector.removeAllElements();
    }
    nodeOpsVector.addElement(child);
    insertNodesInto(nodeOpsVector, parent, index);
  }

  /**
   * Insert all nodes from the specified vector into the desired parent node.
   * The parent.getChildCount() nodes are inserted at the end of the children
   * nodes. Otherwise the nodes are inserted at the specified index.
   * 
   * @param childrenVector
   *          to be added as node's children
   * @param parent
   *          parent's node that must receive the children
   * @param index
   *          index at which the first child is inserted
   */
  public void insertNodesInto(Vector childrenVector, TreeNode parent, int index) {
    if (parent == null) {
      throw new NullPointerException("Parent cannot be null!"); //$NON-NLS-1$
    }
    if (childrenVector == null || childrenVector.isEmpty()) {
      throw new NullPointerException("Children vector cannot be null or empty!"); //$NON-NLS-1$
    }

    int ccount = childrenVector.size();
    int first = -1;
    int last = -1;
    // Read before inserting. Adding children can change what isLeaf and isExpanded report for the
    // parent.
    boolean isExpanded = isExpanded(parent);
    boolean isLeaf = parent.isLeaf();
    int parentRow = getRowForNode(parent);

    for (int i = 0; i < ccount; i++) {
      TreeNode node = (TreeNode) childrenVector.elementAt(i);
      parent.insert(node, index + i);

      // Rows are created only when the parent was a leaf or already expanded. Children added under
      // a collapsed parent appear when it is opened.
      if (isLeaf || isExpanded) {
        // create the corresponding visible row
        last = visibleNodesCreateNodeAt(parent, parentRow, index + i);
        if (first == -1) {
          first = last;
        }
      }
    }

    if (isExpanded && first >= 0 && last >= 0) {
      updateNodesInserted(first, last - first + 1);
      smodel.insertIndexInterval(first, last - first + 1, true);
    }
    // update
    if (parent == root && !isRootVisible() && !isExpanded(parent)) {
      expandNode(parent);
    }
    updateTree();
  }

  /**
   * Remove the specified node from the tree.
   * 
   * @param node
   *          to remove
   */
  public void removeNodeFromParent(TreeNode node) {
    if (node == null) {
      throw new NullPointerException("Node cannot be null!"); //$NON-NLS-1$
    }
    TreeNode parent = node.getParent();
    if (parent == null) {
      throw new NullPointerException("Parent cannot be null!"); //$NON-NLS-1$
    }
    if (nodeOpsVector == null) {
      nodeOpsVector = new Vector(3, 3);
    } else {
      nodeOpsVector.removeAllElements();
    }
    nodeOpsVector.addElement(node);
    removeNodesFromParent(nodeOpsVector, parent);
  }

  /**
   * Remove the specified nodes from the tree
   * 
   * @param nodesVector
   *          children to remove
   * @param parent
   *          parent holding the the nodes
   */
  public void removeNodesFromParent(Vector nodesVector, TreeNode parent) {
    if (parent == null) {
      throw new NullPointerException("Parent cannot be null!"); //$NON-NLS-1$
    }
    if (nodesVector == null || nodesVector.isEmpty()) {
      throw new NullPointerException("Children vector cannot be null or empty!"); //$NON-NLS-1$
    }

    int size = nodesVector.size();
    int minimRandomRow = -1;
    int row = -1;
    boolean hadSelection = !smodel.isSelectionEmpty();

    Vector expandedVec = new Vector(Math.max(1, size));

    // Works from the end of the vector backwards. Nodes whose parent is not this parent, or that
    // have no row, are skipped and left in place.
    for (int i = size - 1; i >= 0; i--) {
      TreeNode node = (TreeNode) nodesVector.elementAt(i);
      if (node.getParent() != parent) {
        continue;
      }
      row = getRowForNode(node);
      if (row == -1) {
        continue;
      }
      // Collapsing first removes the descendant rows, so only the node's own row remains to be
      // removed below.
      if (isExpanded(node)) {
        collapseNode(node);
      }

      // Collects the expansion marks of the removed branch so flushSubCache can drop them.
      // Otherwise stale entries would stay in the tables.
      if (expandedNodes.get(node) != null) {
        expandedVec.addElement(node);
      }
      Enumeration enum1 = getExpandedDescendants(node, false);
      while (enum1 != null && enum1.hasMoreElements()) {
        expandedVec.addElement(enum1.nextElement());
      }

      parent.remove(node);
      visibleNodes.removeElementAt(row);
      removeVisibleRange(row, 1);
      smodel.removeIndexInterval(row, row);
    }

    if (!expandedVec.isEmpty()) {
      flushSubCache(expandedVec.elements());
    }

    // A parent left without children loses its expansion marks. A later child therefore starts it
    // collapsed.
    if (parent.isLeaf()) {
      expandedNodes.remove(parent);
      expanded.remove(parent);
    }

    // If the removal emptied a previously non-empty selection, the parent is selected instead.
    if (hadSelection && smodel.isSelectionEmpty()) {
      setSelectedNode(parent);
    }
    updateTree();
  }

  /**
   * Removes all nodes from the specified node parent
   * 
   * @param parent
   *          which to remove all children
   */
  public void removeAllNodesFromParent(TreeNode parent) {
    if (parent == null) {
      throw new NullPointerException("Parent cannot be null!"); //$NON-NLS-1$
    }

    int optim = parent.getChildCount();
    if (optim == 0) {
      // no children available - do nothing
      return;
    }
    int row = -1;
    int minimRandomRow = -1;
    boolean hadSelection = !smodel.isSelectionEmpty();

    TreeNode node;
    Vector expandedVec = new Vector(optim);

    // Children are removed from last to first, so lower child indices stay valid while the loop
    // runs.
    for (int i = optim - 1; i >= 0; i--) {
      node = parent.getChildAt(i);
      if ((row = getRowForNode(node)) == -1) {
        continue;
      }
      if (isExpanded(node)) {
        collapseNode(node);
      }

      // remember the expanded nodes of the removed branch
      if (expandedNodes.get(node) != null) {
        expandedVec.addElement(node);
      }
      Enumeration enum1 = getExpandedDescendants(node, false);
      while (enum1 != null && enum1.hasMoreElements()) {
        expandedVec.addElement(enum1.nextElement());
      }

      parent.remove(node);
      visibleNodes.removeElementAt(row);
      removeVisibleRange(row, 1);
      smodel.removeIndexInterval(row, row);
    }

    if (!expandedVec.isEmpty()) {
      flushSubCache(expandedVec.elements());
    }

    if (parent.isLeaf()) {
      expandedNodes.remove(parent);
      expanded.remove(parent);
    }

    if (hadSelection && smodel.isSelectionEmpty()) {
      setSelectedNode(parent);
    }
    updateTree();
  }

  /**
   * Returns the row that contains the location y. Returns -1 if there is no row
   * at that location.
   * 
   * @param y
   *          y position where the row should be selected
   * 
   * @return returns the row at the Y location or -1 if nothing is found
   */
  public int getRowForY(int y) {

    if (y < 0) {
      return -1;
    }

    int size = visibleNodesBounds.size();
    if (size < 1) {
      return -1;
    }

    // The bottom of the last row is the end of the laid-out area. A y below it has no row.
    int high = size - 1;
    Rectangle pos = (Rectangle) visibleNodesBounds.elementAt(high);
    if (y >= pos.y + pos.height) {
      return -1;
    }

    int low = 0;
    // Binary search over row bounds. This relies on rows being sorted by y and contiguous, as
    // updateNodesLayout keeps them.
    int mid = high / 2;
    while (low <= high) {
      pos = (Rectangle) visibleNodesBounds.elementAt(mid);
      if (y >= pos.y) {
        if (y < pos.y + pos.height) {
          return mid;
        }
        low = mid + 1;
      } else {
        high = mid - 1;
      }
      mid = (low + high) / 2;
    }
    return -1;
  }

  /**
   * Find the node of the row closest to the specified y; x is not used.
   * 
   * @param x
   *          number of pixels
   * @param y
   *          number of pixels
   * 
   * @return the closest node for the specified X, Y location
   */
  public TreeNode getClosestNodeForXY(int x, int y) {
    return getNodeForRow(getClosestRowForY(y));
  }

  /**
   * Get the closest available row for the specified Y
   * 
   * @param y
   * 
   * @return closest row for the Y coordinate
   */
  public int getClosestRowForY(int y) {
    int closest = -1;
    int size = visibleNodesBounds.size();

    if (size < 1) {
      return -1;
    }
    // A y above the rows maps to the first row. A y below the top of the last row maps to the last
    // row. Anything in between is looked up exactly.
    if (y < 0) {
      closest = 0;
    } else {
      int last = size - 1;
      Rectangle pos = (Rectangle) visibleNodesBounds.elementAt(last);
      if (y > pos.y) {
        closest = last;
      }
    }
    if (closest != -1) {
      return closest;
    }
    return getRowForY(y);
  }

  /**
   * Return the node that contains the location x,y. null if there is no node
   * at that location.
   * 
   * @param x
   * @param y
   * 
   * @return returns the node at the X y location
   */
  public TreeNode getNodeForXY(int x, int y) {
    int rowCount = getRowCount();
    int row = (rowCount == 0) ? -1 : getRowForY(y);
    if (row == -1)
      return null;
    Rectangle pos = (Rectangle) visibleNodesBounds.elementAt(row);
    // The row must also cover x. A point to the left or right of the node's bounds hits no node
    // even though it lies within the row's height.
    if (!(x >= pos.x && x < pos.x + pos.width)) {
      return null;
    }
    return getNodeForRow(row);
  }

  /**
   * Update the y positions of all the rows starting from the specified row
   */
  protected void updateNodesDeleted(int row) {
    // Re-stacks every row from the given row to the end onto the bottom of the row above. A row at
    // or past the row count is a no-op.
    if (row >= 0 && row < getRowCount()) {
      int offset;
      if (row == 0) {
        offset = 0;
      } else {
        Rectangle rowRect = getRowRect(row - 1);
        offset = rowRect.y + rowRect.height;
        Rectangle.recycle(rowRect);
      }
      for (int i = row, sz = visibleNodesBounds.size(); i < sz; i++) {
        Rectangle rectangle1 = (Rectangle) visibleNodesBounds.elementAt(i);
        rectangle1.y = offset;
        offset += rectangle1.height;
      }
    }
  }

  /**
   * Update the range starting from the specified position and offseting all
   * row's nodes afterwards the end of the range.
   * 
   * @param startRow
   *          of the range
   * @param rangeSize
   *          length of the range
   */
  protected void updateNodesInserted(int startRow, int rangeSize) {
    if (startRow >= 0 && startRow < getRowCount()) {
      // Lays out the new rows, then stacks every following row directly under them.
      int offset = updateNodesLayout(startRow, startRow + rangeSize - 1);

      for (int i = startRow + rangeSize, sz = visibleNodesBounds.size(); i < sz; i++) {
        Rectangle rectangle1 = (Rectangle) visibleNodesBounds.elementAt(i);
        rectangle1.y = offset;
        offset += rectangle1.height;
      }
    }
  }

  /**
   * Compute the range bounds starting with startRow and ending with endRow.<br>
   * <b>Note:</b> this method does not offset the rows afterwards
   * 
   * @param startRow
   *          first row of the range
   * @param endRow
   *          last row of the range
   * 
   * @return last occupied computed position
   */
  public int updateNodesLayout(int startRow, int endRow) {
    // Each row starts at the bottom of the previous one. Rows must stay contiguous and ordered by
    // y, because getRowForY does a binary search on them.
    int offset = 0;
    if (startRow >= 0 && startRow < visibleNodesBounds.size()) {
      if (startRow == 0) {
        offset = 0;
      } else {
        Rectangle rowRect = getRowRect(startRow - 1);
        offset = rowRect.y + rowRect.height;
        Rectangle.recycle(rowRect);
      }

      for (int i = startRow; i <= endRow; i++) {
          Rectangle rectangle1 = (Rectangle) visibleNodesBounds.elementAt(i);
          TreeNode node = getNodeForRow(i);
          // The height comes from the UI's preferred node rectangle. With no UI installed, rows
          // get zero size.
          Rectangle size1 = getPreferredNodeRect(node, i, node.getLevel(), isExpanded(node));
          rectangle1.setBounds(size1);
          rectangle1.y = offset;
          offset += rectangle1.height;
          // the size was copied into the row bounds, so the rectangle
          // can be recycled
          Recycler.recycle(size1);
      }
    }
    // Returns the bottom of endRow. Example: rows 8 high, startRow 2 and endRow 3 start at 16 and
    // return 32. Rows after endRow are not moved.
    return offset;
  }

  /**
   * Returns the selection model of this tree
   * 
   * @return selection model
   */
  public ListSelectionModel getSelectionModel() {
    return smodel;
  }

  /**
   * Get the maintain selection mode option
   * 
   * @return true if the selection is maintained after change in the data models
   */
  public boolean getMaintainSelection() {
    return maintainSelection;
  }

  /**
   * Set the maintain selection mode to the specified value
   */
  public void setMaintainSelection(boolean maintainSelection) {
    if (this.maintainSelection != maintainSelection) {
      boolean oldValue = this.maintainSelection;
      this.maintainSelection = maintainSelection;
      firePropertyChange(MAINTAIN_SELECTION, oldValue, maintainSelection);
    }
  }

  /**
   * Destroy the tree and free the used resources
   */
  public void dispose() {
    if (preferredViewportSize != null) {
      Recycler.recycle(preferredViewportSize);
    }

    // Returns every row rectangle to the Recycler. The vector is nulled, so the tree cannot be
    // used after dispose.
    if (visibleNodesBounds != null) {
      for (int i = 0; i < visibleNodesBounds.size(); i++) {
        Rectangle.recycle((Rectangle) visibleNodesBounds.elementAt(i));
      }
      visibleNodesBounds.removeAllElements();
      visibleNodesBounds = null;
    }
    super.dispose();
  }

  /**
   * Turns a missing class into a NoClassDefFoundError, so callers do not need to handle a checked
   * exception.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
