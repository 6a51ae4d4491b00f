/*
 * Wraps a JFace TreeViewer as a two-column results tree. Column 0 is "Path" and column 1 is
 * "Result", matching the column indexes the label provider answers. The columns have a fixed width
 * but can be reordered.
 */
package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.impl.library.Messages;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class TableTreeViewer {
	private TreeViewer viewer;
	
	public TableTreeViewer(Composite parent) {
		viewer = new TreeViewer(parent, 
				SWT.FULL_SELECTION | SWT.BORDER);
		GridData compositeData = new GridData(SWT.FILL, SWT.FILL, true, true);
		
		Tree tree = viewer.getTree();
		tree.setLayoutData(compositeData);
		tree.setLayout(new FillLayout());
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		
		TreeViewerColumn column1 = new TreeViewerColumn(viewer, SWT.LEFT);
		column1.getColumn().setWidth(255);
		column1.getColumn().setMoveable(true);
		column1.getColumn().setResizable(false);
		column1.getColumn().setText(Messages.getString("TableTreeViewer.Path")); //$NON-NLS-1$
		
	    TreeViewerColumn column2 = new TreeViewerColumn(viewer, SWT.LEFT);
		column2.getColumn().setWidth(255);
		column2.getColumn().setResizable(false);
		column2.getColumn().setMoveable(true);
		column2.getColumn().setText(Messages.getString("TableTreeViewer.Result")); //$NON-NLS-1$
		
		// The content, label and sort providers are installed together. Rows get their structure,
		// their text and icons, and their order as soon as input is set.
		viewer.setContentProvider(new SearchContentProvider());
		viewer.setLabelProvider(new SearchColumnLabelProvider());
		viewer.setSorter(new SearchSorter());
	}
	
	/**
	 * Replaces the whole result set and refreshes the tree.
	 */
	public void setInput(Object input) {
		viewer.setInput(input);
	}
	
	public Object getInput() {
		return viewer.getInput();
	}
	
	public TreeViewer getViewer() {
		return viewer;
	}
}
