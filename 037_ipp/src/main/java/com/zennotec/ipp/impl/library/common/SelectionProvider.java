/*
 * Stores one selection, which starts as the empty structured selection. Each setSelection sends a
 * SelectionChangedEvent, with this provider as its source, to every registered listener.
 */
package com.zennotec.ipp.impl.library.common;

import java.util.Vector;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Holds the current selection of a tab composite and tells its listeners when it changes.
 */
public class SelectionProvider implements ISelectionProvider {

	private final Vector<ISelectionChangedListener> listeners = new Vector<>();
	private ISelection selection = StructuredSelection.EMPTY;

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// Duplicates are ignored, so each listener gets one event per change.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	public ISelection getSelection() {
		return selection;
	}

	public void setSelection(ISelection selection) {
		// The value is stored before notifying, so listeners that call getSelection see the new
		// value. They are told even when it equals the old one.
		this.selection = selection;
		SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
		// Listeners are called on a copy, so they may unregister during the event.
		for (ISelectionChangedListener listener : new Vector<>(listeners))
			listener.selectionChanged(event);
	}
}
