package com.zennotec.ipp.impl.library.dialogs;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the search result tree: the input is the collection of parent rows, and a parent
 * row's children are its hits.
 */
public class SearchContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Collection)
			return ((Collection<?>) inputElement).toArray();
		return new Object[0];
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof ParentSearchElement) {
			List<SearchElement> children = ((ParentSearchElement) parentElement).getChildren();
			if (children != null)
				return children.toArray();
		}
		return new Object[0];
	}

	public Object getParent(Object element) {
		return element instanceof SearchElement ? ((SearchElement) element).getParent() : null;
	}

	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
