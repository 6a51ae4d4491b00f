/*
 * Feeds a JFace tree from a Vector (its elements), a TemplatesModel (its single root from
 * getTemplates) or a TemplateElement (its children). inputChanged attaches this provider as a
 * selection listener to the viewer. selectionChanged then keeps the last non-empty selection,
 * which getSelectedElement returns when it is a TemplateElement.
 */
package com.zennotec.ipp.impl.library.overview.tree.template;

import java.util.Vector;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class TemplatesContentProvider implements ITreeContentProvider, ISelectionChangedListener {
	private TreeViewer viewer;
	private Object currentSelection; 	
	/**
	 * Static, so it is shared by all instances, and any constructor call sets it to true for every
	 * provider.
	 */
	private static boolean isExistingTemplate=false; 
	
	public TemplatesContentProvider() {
		super();
		isExistingTemplate=true;		
	}
	
	public void dispose() {
	}

	public Object[] getChildren(Object o) {
		if(o instanceof Vector) {
			return ((Vector) o).toArray();
		}
		
		if (o instanceof TemplatesModel) {
			TemplatesModel model = (TemplatesModel) o;
			return new TemplateElement[] { model.getTemplates() };
		}
		if (!(o instanceof TemplateElement))
			return new Object[0];
		
		TemplateElement te = (TemplateElement) o;
		Vector<TemplateElement> childrenTemplates = te.getChildren();		
		return (childrenTemplates==null)?new Object[0]:childrenTemplates.toArray();
	}
	public Object[] getElements(Object o) {
		return getChildren(o);
	}

	public Object getParent(Object o) {
		if(o instanceof TemplateElement)
			return ((TemplateElement)o).getParent();
		else return null;
	}

	/**
	 * Inputs that are not TemplateElements, such as the model or a Vector, always report children,
	 * so the viewer offers to expand them.
	 */
	public boolean hasChildren(Object o) {
		if(o instanceof TemplateElement)
		    return ((TemplateElement)o).hasChildren();
		else return true;
	}

	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		
		// The listener is re-registered only when the viewer changes, and the old viewer is
		// detached first. Without that step, one viewer would get duplicate listeners or a stale
		// one would keep sending events.
		if (viewer != v) {
			if (viewer!=null) {			
				viewer.removeSelectionChangedListener(this);
			}
			viewer = (TreeViewer) v; 								
			viewer.addSelectionChangedListener(this);			
		}	
		
	}	
		
	public void addTemplateElement(Object o, 
			                       TemplateElement selected) {
		
		if (!isExistingTemplate) return;	
	}

	
	public TemplateElement getSelectedElement(){
		if (currentSelection instanceof TemplateElement) {
			return (TemplateElement)currentSelection;
		}
		else
			return null;
	}

	public void selectionChanged(SelectionChangedEvent sce) {		
		Object tmp = ((IStructuredSelection) sce.getSelection())
		                                            .getFirstElement();
		// An empty selection leaves currentSelection unchanged, so after a deselect
		// getSelectedElement still returns the last chosen node.
		if (tmp!=null)
		    currentSelection = tmp;		
	}
	
	

}
