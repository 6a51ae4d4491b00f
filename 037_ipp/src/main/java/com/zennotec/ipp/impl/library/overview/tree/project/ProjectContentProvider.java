/*
 * Feeds a JFace tree viewer from the project model. getChildren and getElements accept a plain
 * Vector of elements, a ProjectModel (whose root project element supplies the top level) or a
 * ProjectElement, and answer an empty array for anything else or for a null child list.
 */
package com.zennotec.ipp.impl.library.overview.tree.project;

import java.util.Vector;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class ProjectContentProvider implements ITreeContentProvider {

	private TreeViewer viewer;
	
	public ProjectContentProvider() {
	}
	
	public void dispose() {
		viewer = null;
	}

	@SuppressWarnings("unchecked")
	public Object[] getChildren(Object o) {
		if(o instanceof Vector<?>) {
			return ((Vector<ProjectElement>)o).toArray();
		}
		
		if(o instanceof ProjectModel) {
			ProjectModel model = (ProjectModel)o;
			ProjectElement el = model.getProject();
			Vector<ProjectElement> children = el.getChildren();
			return children == null ? new Object[0] : children.toArray();
		}
		
		if(!(o instanceof ProjectElement)) {
			return new Object[0];
		}
		
		ProjectElement pe = (ProjectElement)o;
		Vector<ProjectElement> childrenPrjs = pe.getChildren();
		return childrenPrjs == null ? new Object[0] : childrenPrjs.toArray();
	}

	public Object[] getElements(Object o) {
		return getChildren(o);
	}

	public Object getParent(Object o) {
		if(o instanceof ProjectElement) {
			return ((ProjectElement)o).getParent();
		}
		return null;
	}

	public boolean hasChildren(Object o) {
		if(o instanceof ProjectElement) {
			return ((ProjectElement)o).hasChildren();
		}
		// Inputs that are not ProjectElements, such as the model or a Vector, always report
		// children, so the viewer goes on to ask getChildren for them.
		return true;
	}

	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		if(viewer != v) {
			viewer = (TreeViewer)v;
		}
	}
}
