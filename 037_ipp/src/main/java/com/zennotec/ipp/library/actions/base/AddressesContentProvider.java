/*
 * A JFace tree content provider for address trees. Its roots can be a Vector, an AddressesModel or
 * an AddressesElement, and it walks elements through their children and parent links. It also
 * listens to the selection of the viewer it is attached to and remembers the last selected item.
 * The part-listener callbacks are empty.
 */
package com.zennotec.ipp.library.actions.base;

import java.util.Vector;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;

public class AddressesContentProvider implements ITreeContentProvider, ISelectionChangedListener, IPartListener {

	private TreeViewer viewer;
	private Object currentSelection;

	public AddressesContentProvider() {
	}


	public void dispose() {
	}


	/**
	 * Vectors and models are flattened to arrays; an element gives its children, and any other
	 * input gives an empty array. A null child list from an element also becomes an empty array.
	 */
	public Object[] getChildren( Object parentElement ) {
		if (parentElement instanceof Vector) {
			Vector<?> v = (Vector<?>) parentElement;
			return v.toArray();
		}
		else
		if (parentElement instanceof AddressesModel) {
			AddressesModel m = (AddressesModel) parentElement;
				return m.getAllChildren();
		}
		if (!(parentElement instanceof AddressesElement)) {
			return new Object[0];
		}
		AddressesElement pe = (AddressesElement) parentElement;
		Vector<AddressesElement> childrenPrjs = pe.getChildren();
		return (childrenPrjs == null) ? new Object[0] : childrenPrjs.toArray();
	}


	public Object[] getElements( Object inputElement ) {
		return getChildren(inputElement);
	}


	public Object getParent( Object element ) {
		if (element instanceof AddressesElement) {
			return ((AddressesElement)element).getParent();
		}
		return null;
	}


	/**
	 * Anything that is not an AddressesElement, such as a Vector or model root, reports children
	 * even when it is empty.
	 */
	public boolean hasChildren( Object element ) {
		if (element instanceof AddressesElement) {
			return ((AddressesElement)element).hasChildren(); 
		}
		return true;
	}


	/**
	 * Moves the selection listener from the old viewer to the new one. The viewer must be a
	 * TreeViewer or the cast fails.
	 */
	public void inputChanged( Viewer viewer, Object oldInput, Object newInput ) {
		if (this.viewer != viewer) {
			if (this.viewer != null) {
				this.viewer.removeSelectionChangedListener(this);
			}
			this.viewer = (TreeViewer)viewer;
			this.viewer.addSelectionChangedListener(this);
		}
	}


	public AddressesElement getSelectedElement() {
		if (currentSelection instanceof AddressesElement) return (AddressesElement)currentSelection;
		return null;
	}


	/**
	 * An empty selection keeps the previous value, so getSelectedElement can return an element
	 * that is no longer selected.
	 */
	public void selectionChanged( SelectionChangedEvent sce ) {
		Object tmp = ((IStructuredSelection)sce.getSelection()).getFirstElement();
		if (tmp != null) {
			currentSelection = tmp;
		}
	}


	public void partActivated( IWorkbenchPart part ) {
	}


	public void partDeactivated( IWorkbenchPart part ) {
	}


	public void partOpened( IWorkbenchPart part ) {
	}


	public void partClosed( IWorkbenchPart part ) {
	}


	public void partBroughtToTop( IWorkbenchPart part ) {
	}
	
	/**
	 * Valid only after inputChanged has set the viewer.
	 */
	public Shell getShell() {
		return viewer.getControl().getShell();
	}
}
