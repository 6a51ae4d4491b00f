package com.zennotec.ipp.impl.library.overview;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TreeUtilities 
{
	/**
	 * A Tree that measures its preferred size from its visible items.
	 */
	public static class CTree extends Tree
	{
		private boolean calcHBar;
		
		public CTree(Composite parent, int style, boolean calcHBar)
		{
			super(parent, style);
			
			this.calcHBar = calcHBar;
			
			// Scrollbars are hidden when created and again at each size computation.
			hideScrollBars();
		}

		private void hideScrollBars()
		{
			TreeUtilities.hideScrollBars(this);
		}

		/**
		 * Adds the row height of the visible items in items and below them to size.y, and widens
		 * size.x to the rightmost text edge.
		 */
		private void measure(TreeItem[] items, Point size)
		{
			for (TreeItem item : items)
			{
				Rectangle rect = item.getBounds();
				size.x = Math.max(size.x, rect.x + rect.width);
				// rows may be taller than getItemHeight(), as the two-line panel rows are
				size.y += Math.max(getItemHeight(), rect.height);
				if (item.getExpanded())
					measure(item.getItems(), size);
			}
		}
		
		/**
		* Computes the size from the visible items; the horizontal scroll bar is only
		* counted when calcHBar is set.
		* 
		* @param wHint the width hint (can be SWT.DEFAULT)
		* @param hHint the height hint (can be SWT.DEFAULT)
		* @param changed <code>true</code> if the control's contents have changed, and <code>false</code> otherwise
		* @return the preferred size of the control
		* 
		* @exception org.eclipse.swt.SWTException <ul>
		*    <li>ERROR_WIDGET_DISPOSED - if the widget has been disposed</li>
		*    <li>ERROR_THREAD_INVALID_ACCESS - if not called from the thread that created the widget</li>
		* </ul>
		*/
		public Point computeSize (int wHint, int hHint, boolean changed) 
		{
		
			// Hide the scrollbars at first
			hideScrollBars();
		
			// The custom measurement runs unless calcHBar is set on SWT 3400 or later. It ignores
			// wHint, hHint and changed.
			if (calcHBar == false || SWT.getVersion() < 3400)
			{			
				// A disposed tree reports 0 by 0 instead of throwing from checkWidget.
				if (isDisposed()) return new Point (0, 0);
				checkWidget ();
				Point size = new Point (0, 0);
				// Only visible items count, so children of collapsed items are skipped. For
				// example, three visible items 18 pixels high with right edges 80, 120 and 95
				// give 120 by 54.
				measure (getItems (), size);
				int width = size.x, height = size.y;
				
				if (getVerticalBar ().isVisible ())
				{
					width += getVerticalBar ().getSize ().x;
				}
				
				// The horizontal bar counts only when calcHBar is set, which in this branch means
				// an SWT version below 3400.
				if (calcHBar == true && getHorizontalBar ().isVisible ())
					height += getHorizontalBar ().getSize ().y;
				
				return new Point (width, height);
			}
			else
				return super.computeSize(wHint, hHint, changed);
		}
		
		/**
		 * Left empty so SWT allows Tree to be subclassed.
		 */
		protected void checkSubclass () 
		{
		}
  	}
	
	/**
	 * Hides the scroll bars of a control whose content is scrolled by an outer composite.
	 */
	public static void hideScrollBars(Scrollable control)
	{
		if (control == null || control.isDisposed()) return;
		if (control.getVerticalBar() != null) control.getVerticalBar().setVisible(false);
		if (control.getHorizontalBar() != null) control.getHorizontalBar().setVisible(false);
	}

	/**
	 * Calculates the grid data hint of the other trees in the parent based on their expanded items
	 * @param tree the tree to skip
	 */
	public static void setTreeGridDataHint(Composite treeParent, Tree tree)
	{		
		// Check the trees in the parent
		Control treeControls[] = treeParent.getChildren();		
		
		if (treeControls.length > 0)
		{
			for (int i = 0; i < treeControls.length; i++)
			{
				Control control = treeControls[i];
				
				if (control instanceof Tree)
				{
					Tree otherTree = (Tree)control;
					
					if (otherTree.equals(tree) == false)
					{	
						Vector<TreeItem> treeExpanded = new Vector<TreeItem>();
						TreeItem treeItems[] = otherTree.getItems();
						 
						for (int j = 0; j < treeItems.length; j++)
						{
							TreeItem treeItem = treeItems[j];
							
							expandedItems(treeItem, treeExpanded);
						}		
						
						// Get the number of children of all the expanded items
						int count = 0;
						
						for (int j =0; j < treeExpanded.size(); j++)
						{
							TreeItem item = treeExpanded.elementAt(j);
							count += item.getItemCount();
						}				
						
						// The height hint is the computed height plus one item height per child of
						// each expanded item, or SWT.DEFAULT if none. For example, computed 54, expanded
						// items with 3 and 4 children and item height 18 give 54 + 7 × 18 = 180.
						Point computedSize = otherTree.computeSize(SWT.DEFAULT, SWT.DEFAULT);
						// Each other tree must carry GridData layout data, or the cast fails.
						GridData otherGridData = (GridData)otherTree.getLayoutData();
						if (count == 0)
						{
							otherGridData.heightHint = SWT.DEFAULT;
						}
						else
							otherGridData.heightHint = computedSize.y + count * otherTree.getItemHeight();
					}
				}
			}
		}
	}	
		
	public static void expandedItems(TreeItem item, Vector<TreeItem> expanded)
	{	
		// A collapsed item's subtree is not visited, even if deeper items are marked expanded.
		// Items are collected depth-first.
		if (item.getExpanded() == true)
		{
			expanded.addElement(item);
				
			TreeItem items[] = item.getItems();
				
			if (items != null && items.length != 0)
			{
				for (int i = 0; i < items.length; i++)
				{
					TreeItem childItem = items[i];
						
					if (childItem.getExpanded() == true)
					{
						expandedItems(childItem, expanded);
					}
				}
			}				
		}
	}
	
	/**
	 * Counts the descendants shown under an item: each child counts one, plus its own count when
	 * expanded. Two children, the first expanded with three leaves, give 5.
	 */
	public static int traverse(TreeItem treeItem)
	{
		int result = 0;
		
		TreeItem children[] = treeItem.getItems();
		
		for (int i = 0; i < children.length; i++)
		{
			TreeItem child = children[i];
			
			result++;
			
			if (child.getExpanded())
			{
				result += traverse(child);
			}
		}
		
		return result;
	}
	
	/**
	 * Sums the sizes of the controls in the scrolled composite's content and counts
	 * the children of the expanded tree items.
	 *
	 */
	public static void packComposite(Composite scrolled)
	{		
		// Does nothing unless given a ScrolledComposite, whose first child must be a Composite
		// holding the trees.
		if (scrolled instanceof ScrolledComposite)
		{			
			// Iterate through the scrolledComposite looking for Trees
			ScrolledComposite scrolledComposite = (ScrolledComposite)scrolled;
			
			Control controls[] = scrolledComposite.getChildren();
			
			Composite overviewComposite = (Composite)controls[0];
			
			Control treeControls[] = overviewComposite.getChildren();			
			
			int countExpanded = 0;
			int scrolledY = 0;
			int computeSizeX = 0;
			
			for (int i = 0; i < treeControls.length; i++)
			{
				Control control = treeControls[i];
				
				Point computeSize = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				
				computeSizeX = Math.max(computeSizeX, computeSize.x);
				
				if (control instanceof Tree)
				{
					Tree tree = (Tree)control;
					
					// Trees add their GridData height hint, other controls their computed height.
					// Width is the widest computed width.
					int heightHint = ((GridData)tree.getLayoutData()).heightHint;
					
					scrolledY += heightHint;
					
					// Iterate through the tree looking for expanded items
					Vector<TreeItem> expandedTreeItems = new Vector<TreeItem>();
					TreeItem items[] = tree.getItems();
					
					if (items == null || items.length == 0)
					{
						// Skip an empty tree
					}
					else
					{				
						for (int j = 0; j < items.length; j++)
						{
							TreeItem item = items[j];
							
							expandedItems(item, expandedTreeItems);
						}						
					}	
					
					// Get the number of children of all the expanded items
					for (int j =0; j < expandedTreeItems.size(); j++)
					{
						TreeItem item = expandedTreeItems.elementAt(j);
						countExpanded += item.getItemCount();
					}					
				}
				else
				{
					scrolledY +=  computeSize.y;
				}
			}
		}
	}
}
