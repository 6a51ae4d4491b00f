package com.zennotec.ipp.editors.app.function;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPropertyListener;

/**
 * Base of an ICompositePart: keeps its property listeners and tells them of changes.
 */
public abstract class CompositePart implements ICompositePart {

	private ListenerList<IPropertyListener> propertyListeners = new ListenerList<IPropertyListener>();

	public abstract void createPartControl(Composite parent);

	public void addPropertyListener(IPropertyListener listener) {
		propertyListeners.add(listener);
	}

	public void removePropertyListener(IPropertyListener listener) {
		propertyListeners.remove(listener);
	}

	/**
	 * Tells every property listener that the property with the given id changed.
	 */
	protected void firePropertyChange(int propertyId) {
		for (IPropertyListener l : propertyListeners) {
			l.propertyChanged(this, propertyId);
		}
	}

	public void dispose() {
		propertyListeners.clear();
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}
}
