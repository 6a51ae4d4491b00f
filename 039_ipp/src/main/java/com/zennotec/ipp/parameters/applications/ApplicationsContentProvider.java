/*
 * Feeds a JFace TreeViewer: the input is a Vector of top-level ApplicationNodes, children come
 * from each node's child list, and parents come from each node's back-reference. The viewer is
 * kept only to reach its shell.
 */
package com.zennotec.ipp.parameters.applications;

import java.util.Vector;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Shell;

public class ApplicationsContentProvider implements ITreeContentProvider {

	private TreeViewer viewer;

	public ApplicationsContentProvider(TreeViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void dispose() {
		// do nothing
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		Vector<ApplicationNode> subcats = ((ApplicationNode) parentElement).getSubCategories();
		// A null child list becomes an empty array, so a leaf yields zero children.
		return subcats == null ? new Object[0] : subcats.toArray();
	}

	@Override
	public Object[] getElements(Object input) {
		// Any input that is not a Vector, including null, gives an empty tree.
		if (input != null && input instanceof Vector) {
			return ((Vector<?>)input).toArray();
		} else {
			return new Object[0];
		}
	}

	@Override
	public Object getParent(Object element) {
		return ((ApplicationNode) element).getParent();
	}

	@Override
	public boolean hasChildren(Object element) {
		// True only once some child has registered, so leaves and childless nodes show no expand
		// arrow.
		return ((ApplicationNode) element).getSubCategories() != null;
	}

	@Override
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		// do nothing
	}

	public Shell getShell() {
		return viewer.getControl().getShell();
	}
	
}
