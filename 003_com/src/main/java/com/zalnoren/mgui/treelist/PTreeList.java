package com.zalnoren.mgui.treelist;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.PList;
import com.zalnoren.mgui.tree.TreeNode;
import com.zalnoren.mgui.tree.TreeNodeImpl;

/**
 *  Class <code>PTreeList</code> is a type <code>List</code>
 * with support for a hierarchical data structure.
 * In this list model, the Object elements can be considered as nodes in a
 * tree. The list shows the children of the current level node.
 * If a shown child that is not a leaf is selected and the enter key is pressed,
 * its children are shown instead. If the backspace or escape key is pressed,
 * the list moves up a level and the previous level node is selected; below the
 * root node the selection stays where it is.
 * When the level changes, the registered ChangeListeners are notified.
 * Use setLevelNode(TreeNode) to change the shown level and getLevel()
 * to get the current level number.
 *
 * @see ChangeListener
 */
public class PTreeList extends PList {
    /**
     * Change event id.
     */
    public final static int CHANGE_ID = 0;
    
    /**
     * The level of the current level node
     */
    protected int NEW_LEVEL = -1;

    /**
     * The level before the last level change
     */
    protected int OLD_LEVEL;

    /**
     * Upper bound for back navigation. When a selected node's parent is this root, Backspace or
     * Escape keeps the level instead of moving up. Null means no bound.
     */
    protected TreeNode rootNode;
    
    /**
     * The node whose children are shown in the list
     */
    protected TreeNode node;

    /**
     * The list model holding the children of the current level node
     */
    protected ListModel dataModel;

    /**
     * Constructs a <code>PTreeList</code> model of undefined elements
     */
    public PTreeList() {
        // With neither a root nor a start node, the list stays empty until setLevelNode is given a
        // non-leaf node.
        this(null, null);
    }

    /**
     * Constructs a <code>PTreeList</code> model with a root node.
     * Must have children on root's getChildren() method.
     * @param startNode
     */
    public PTreeList(TreeNode startNode) {
        // The single node becomes the root and is also the first level shown.
        this(startNode, null);
    }

    /**
     * Constructs a <code>PTreeList</code> model with a root node.
     * Must have children on root's getChildren() method.
     * @param rootNode
     * @param startNode
     */
    public PTreeList(TreeNode rootNode, TreeNode startNode) {
        super();
        setSelectionMode(0);
    	// The model must be fetched before any setLevelNode call below, because that call writes
    	// the children into it.
    	dataModel = getModel();

        // Without a root, the start node is shown and back navigation has no upper bound.
        if (rootNode == null) {
            if (startNode != null) {
                setLevelNode(startNode);
            }
        } else {
            this.rootNode = rootNode;
            
            if (startNode != null) {
                // The start node must be the root itself or have the root as an ancestor; any
                // other node makes construction fail.
                if (startNode == rootNode) 
                    setLevelNode(startNode);
                else if (startNode.isNodeAncestor(rootNode))
                    setLevelNode(startNode);
                else {
                    throw new IllegalStateException("The root is not ancestor of the current node!");
                }
            } else {
            	// Without a start node, the root's children are shown first.
            	setLevelNode(rootNode);
            }
        }
        // Nodes are rendered through their node data rather than as the node objects themselves.
        setCellRenderer(new TreeListCellRenderer());
        setFireFlags(FIRE_RELEASED);
    }

    public TreeNode getRootNode() {
        return rootNode;
    }

    /**
     * Changing the root neither changes the shown level nor checks that the current node lies
     * below the new root.
     */
    public void setRootNode(TreeNode rootNode) {
        this.rootNode = rootNode;
    }

    /**
     * Gets the node whose children are shown in the list.
     * @return the node whose children are shown
     * @see #setLevelNode(TreeNode)
     */
    public TreeNode getLevelNode() {
        return node;
    }

    /**
     * Shows the children of the given node, if it is not a leaf,
     * and notifies the change listeners.
     * @param node
     *            the node whose children to show
     * @return whether the level has changed
     */
    public boolean setLevelNode(TreeNode node) {
        // A null or leaf node leaves the node, the list and the listeners untouched and returns
        // false.
        boolean ret = (node != null && !node.isLeaf());
        if (ret) {
            // Starts at -1, so the first level change reports -1 as the old level.
            OLD_LEVEL = NEW_LEVEL;
            this.node = node;
            // Read after this.node is assigned, because getLevel reads the node field.
            NEW_LEVEL = getLevel();
            dataModel.setListData(node.getChildren()); 
            // The first child is selected, and listeners are notified only after the list holds
            // the new children.
            setSelectedIndex(0);
            fireStateChanged(CHANGE_ID, OLD_LEVEL, NEW_LEVEL);
            return ret;
        }
        return ret;
    }

    /**
     * @return the level this list
     */
    public int getLevel() {
        // -1 means no level node is set, matching the initial NEW_LEVEL.
        return node != null ?node.getLevel() : -1;
    }

    /**
     * Moves up to the parent level and selects the previous level node.
     */
    public void setLevelUp() {
        // The node we came from is kept so it can be selected again in the parent's list.
        TreeNode oldNode = node;
        if (node != null) {
            TreeNode parent = node.getParent();
            if (parent != null) {
                setLevelNode(parent);
                // setLevelNode selects index 0, so the previous level node is reselected
                // afterwards.
                setSelectedValue(oldNode, true);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mgui.list.PList#fireActionPerformed(com.zalnoren.mgui.event.ActionEvent)
     */
    public void fireActionPerformed(ActionEvent event) {
        // Without both a command and a selection, nothing happens, and the superclass is not
        // notified either.
        Object selection = getSelectedValue();
        String command = event.getActionCommand();
        
        if ((command != null) && (selection != null)) {
            // Every list value is expected to be a TreeNode; any other value throws
            // ClassCastException.
            TreeNode aNode = (TreeNode) selection;
            if (command.equals("PList.Enter")) {
                // Enter on a leaf changes nothing and leaves the event unconsumed.
                if (aNode != null && setLevelNode(aNode)) {
                    event.consume();
                }
            } else if (command.equals("PList.Backspace") || 
                       command.equals("PList.Escape")) {
            	
                // The parent must be a TreeNodeImpl, or this cast throws.
                TreeNodeImpl parentNode = (TreeNodeImpl) aNode.getParent();
                if (parentNode != null) {
                	// At the level showing the root's children, the list stays put and only
                	// reselects the current value.
                	if (parentNode == rootNode)
                		setSelectedValue(selection, true);
                	else
                		setLevelUp();

                    // The event is consumed whenever the selection has a parent, including at root
                    // level.
                    event.consume();
                }
            }           
            // The superclass is notified even when the event was consumed above.
            super.fireActionPerformed(event);
        }
    }

    /**
     * Adds a change listener to this PTreeList. The listener will be invoked
     * when the shown level of this PTreeList changes.
     * 
     * @param l
     *            the extended interface, implemented by the listener
     */
    public void addChangeListener(ChangeListener l) {
    	// listenerList stores class and listener pairs; fireStateChanged depends on that layout.
    	listenerList.add(ChangeListener.class, l);
    }

    /**
     * Removes a change listener. The listener will no longer be invoked when
     * the shown level of this PTreeList changes.
     * 
     * @see PTreeList#addChangeListener(ChangeListener)
     * 
     * @param l
     *            the extended interface, implemented by the listener
     */
    public void removeChangeListener(ChangeListener l) {    	
    	listenerList.remove(ChangeListener.class, l);
    }

    /**
     * Notifies the change listeners of a level change.
     * 
     * @param type the type of the event
     * @param oldLevel the level before the change
     * @param newLevel the level after the change
     */
    protected void fireStateChanged(int type, int oldLevel, int newLevel) {
        Object[] listeners = listenerList.getListenerList();
        
        ChangeEvent ev = new ChangeEvent(this, type, oldLevel, newLevel);
        int length = listeners.length;
        
        // Pairs are walked from last to first, so the most recently added listener runs first.
        // Index i holds the class and i+1 the listener.
        for (int i = length - 2; i >= 0; i -= 2) {
            if (listeners[i] != null && listeners[i] == ChangeListener.class) {
                // A throwing listener does not stop the rest; its error is logged only when
                // Env.DEBUG is set.
                try {
                	((ChangeListener) listeners[i+1]).stateChanged(ev);
                } catch (Throwable t) {
                    if (Env.DEBUG)
                        PGUIUtilities.log(1, "", t);                    
                }
            }
        }
    }
}
