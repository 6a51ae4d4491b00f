package com.zalnoren.mgui.list;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.EventListenerList;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.event.ListDataListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Vector-backed model. Every mutator changes the vector first, then fires the matching
 * ListDataEvent.
 */
public class ListModelImpl implements ListModel {

	protected EventListenerList listenerList = new EventListenerList();
	private Vector delegate = new Vector(10);

	public int indexOf(Object elem) {
		return delegate.indexOf(elem);
	}

	public int indexOf(Object elem, int index) {
		return delegate.indexOf(elem, index);
	}

	public int lastIndexOf(Object elem) {
		return delegate.lastIndexOf(elem);
	}

	public int lastIndexOf(Object elem, int index) {
		return delegate.lastIndexOf(elem, index);
	}

	/**
	 * Out-of-range indexes return "" rather than throwing, so callers cannot tell them from a
	 * stored "".
	 */
	public Object elementAt(int index) {
		if (index < 0 || delegate.isEmpty() || index >= delegate.size())
			return "";
		Object el = "";
		try {
			el = delegate.elementAt(index);
		} catch (Throwable e) {
		}
		return el;
	}

	/**
	 * Empty model throws NoSuchElementException here, unlike elementAt.
	 */
	public Object firstElement() {
		return delegate.firstElement();
	}

	public Object lastElement() {
		return delegate.lastElement();
	}

	public void setElementAt(Object obj, int index) {
		delegate.setElementAt(obj, index);
		fireContentsChanged(this, index, index);
	}

	public void addElement(Object obj) {
		// Size read before the add is the new element's index, e.g. 3 elements gives index 3.
		int index = delegate.size();
		delegate.addElement(obj);
		fireIntervalAdded(this, index, index);
	}

	public void insertElementAt(Object obj, int index) {
		delegate.insertElementAt(obj, index);
		fireIntervalAdded(this, index, index);
	}

	/**
	 * Replaces the element at the specified position in this list with the
	 * specified element.
	 * 
	 * @param index
	 *            the index of the element to replace.
	 * @param element
	 *            element to be stored at the specified position.
	 * @return the element previously at the specified position.
	 * @exception IndexOutOfBoundsException
	 *                index out of range (index < 0 || index >= size()).
	 */
	public Object set(int index, Object element) {
		Object oldValue = delegate.elementAt(index);
		delegate.setElementAt(element, index);
		fireContentsChanged(this, index, index);
		return oldValue;
	}

	public Object remove(int index) {
		Object value = delegate.elementAt(index);

		delegate.removeElementAt(index);
		fireIntervalRemoved(this, index, index);
		return value;
	}

	public void removeElementAt(int index) {
		delegate.removeElementAt(index);
		fireIntervalRemoved(this, index, index);
	}

	public boolean removeElement(Object obj) {
		// Looked up before removal; afterwards the element is gone. No event fires when nothing
		// matched.
		int index = indexOf(obj);
		boolean rv = delegate.removeElement(obj);

		if (index >= 0) {
			fireIntervalRemoved(this, index, index);
		}
		return rv;
	}

	/**
	 * Both ends inclusive and swapped if reversed; a negative index returns silently. Example: (5,
	 * 2) removes four elements, all at index 2, because later elements shift down after each
	 * removal.
	 */
	public void removeRange(int fromIndex, int toIndex) {
		if (fromIndex < 0 || toIndex < 0) {
			return;
		}
		if (fromIndex > toIndex) {
			int temp = fromIndex;
			fromIndex = toIndex;
			toIndex = temp;
		}
		int size = toIndex - fromIndex + 1;
		for (int i = 0; i < size; i++) {
			delegate.removeElementAt(fromIndex);
		}
		fireIntervalRemoved(this, fromIndex, toIndex);
	}

	public void removeAllElements() {
		// Last index, or -1 when already empty so no event fires.
		int oldSize = delegate.size() - 1;

		delegate.removeAllElements();
		if (oldSize >= 0)
			fireIntervalRemoved(this, 0, oldSize);
	}

	public void trimToSize() {
		delegate.trimToSize();
	}

	public String toString() {
		return delegate.toString();
	}

	public Object[] toArray() {
		Object array[] = new Object[delegate.size()];

		delegate.copyInto(array);
		return array;
	}

	public Vector getAllElements() {
		// Shallow copy: changing the returned vector does not change the model.
		return (Vector) delegate.clone();
	}

	public void copyInto(Object anArray[]) {
		delegate.copyInto(anArray);
	}

	public void ensureCapacity(int minCapacity) {
		delegate.ensureCapacity(minCapacity);
	}

	/**
	 * Growth pads with nulls. Example: size 3 to 5 reports added 3..4; 5 to 3 reports removed
	 * 3..4.
	 */
	public void setSize(int newSize) {
		int oldSize = delegate.size();

		delegate.setSize(newSize);
		if (oldSize < newSize) {
			fireIntervalAdded(this, oldSize, newSize - 1);
		} else if (oldSize > newSize) {
			fireIntervalRemoved(this, newSize, oldSize - 1);
		}
	}

	public int capacity() {
		return delegate.capacity();
	}

	public int size() {
		return delegate.size();
	}

	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	public Enumeration elements() {
		return delegate.elements();
	}

	public boolean contains(Object elem) {
		return delegate.contains(elem);
	}

	/**
	 * Adds a listener to the list that's notified each time a change to the
	 * data model occurs.
	 */
	public void addListDataListener(ListDataListener l) {
		listenerList.add(ListDataListener.class, l);
	}

	/**
	 * Removes a listener from the list that's notified each time a change to
	 * the data model occurs.
	 */
	public void removeListDataListener(ListDataListener l) {
		listenerList.remove(ListDataListener.class, l);
	}

	/**
	 * Notify all listeners that the contents of the specified range of cells
	 * have changed.
	 */
	protected void fireContentsChanged(Object source, int index0, int index1) {
		Object[] listeners = listenerList.getListenerList();
		ListDataEvent e = new ListDataEvent(source, 0, index0, index1);

		// The listener array holds (class, listener) pairs, walked backward so the last added
		// listener hears first. Each call is caught so one failing listener cannot stop the rest;
		// failures are logged only when Env.DEBUG.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == ListDataListener.class) {
				try {
					((ListDataListener) listeners[i + 1]).contentsChanged(e);
				} catch (Throwable t) {
					if (Env.DEBUG)
						PGUIUtilities.log(1, "", t);
				}
			}
		}

	}

	/**
	 * Notify all listeners that the contents of the specified range of cells
	 * have been added.
	 */
	protected void fireIntervalAdded(Object source, int index0, int index1) {
		Object[] listeners = listenerList.getListenerList();
		ListDataEvent e = new ListDataEvent(source, 1, index0, index1);

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == ListDataListener.class) {
				try {
					((ListDataListener) listeners[i + 1]).intervalAdded(e);
				} catch (Throwable t) {
					if (Env.DEBUG)
						PGUIUtilities.log(1, "", t);
				}
			}
		}

	}

	/**
	 * Notify all listeners that the contents of the specified range of cells
	 * have been removed.
	 */
	protected void fireIntervalRemoved(Object source, int index0, int index1) {
		Object[] listeners = listenerList.getListenerList();
		ListDataEvent e = new ListDataEvent(source, 2, index0, index1);

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == ListDataListener.class) {
				try {
					((ListDataListener) listeners[i + 1]).intervalRemoved(e);
				} catch (Throwable t) {
					if (Env.DEBUG)
						PGUIUtilities.log(1, "", t);
				}
			}
		}

	}

	/**
	 * Notify all listeners that the contents of the specified range of cells
	 * are about to be reset.
	 */
	protected void fireResetContents(Object source, int index0, int index1) {
		Object[] listeners = listenerList.getListenerList();
		ListDataEvent e = new ListDataEvent(source, 3, index0, index1);

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] != null && listeners[i] == ListDataListener.class) {
				try {
					((ListDataListener) listeners[i + 1]).resetContents(e);
				} catch (Throwable t) {
					if (Env.DEBUG)
						PGUIUtilities.log(1, "", t);
				}
			}
		}

	}

	/**
	 * Sets all list's elements from specified array. All old elements are
	 * removed.
	 */
	public void setListData(Object[] arr) {
		if (arr == null)
			return;

		// Reset uses the new array's range and fires before the old elements are removed; an empty
		// array gives (0, -1) and no added event.
		fireResetContents(this, 0, arr.length - 1);
		removeAllElements();

		if (arr.length > 0) {
			for (int i = 0; i < arr.length; i++) {
				// Filled directly on the vector so a single interval event covers all elements.
				delegate.addElement(arr[i]);
			}
			fireIntervalAdded(this, 0, arr.length - 1);
		}
	}

	/**
	 * Uses the specified vector as the list's element storage, replacing the
	 * old elements.
	 */
	public void setListData(Vector vct) {
		if (vct == null)
			return;

		// Last index of the new data, -1 for an empty vector.
		final int itfa = vct.size() - 1;

		fireResetContents(this, 0, itfa);

		// The vector is kept, not copied: later changes made through it fire no events, and a lock
		// taken from getModelLock before this call is no longer the model's lock.
		delegate = vct;

		if (itfa >= 0)
			fireIntervalAdded(this, 0, itfa);
	}

	/**
	 * Notify all listeners that the contents of the specified range of cells
	 * have changed.
	 */
	public void rowContentsChanged(int index0, int index1) {
		fireContentsChanged(this, index0, index1);
	}

	/**
	 * Notify all listeners that the contents of the specified range of cells
	 * have been added.
	 */
	public void rowIntervalAdded(int index0, int index1) {
		fireIntervalAdded(this, index0, index1);
	}

	/**
	 * Notify all listeners that the contents of the specified range of cells
	 * have been removed.
	 */
	public void rowIntervalRemoved(int index0, int index1) {
		fireIntervalRemoved(this, index0, index1);
	}

	/**
	 * Returns the index of the given object.
	 */
	public int getIndexOf(Object obj) {
		int index = -1;
		// Same object getModelLock returns, so external holders of that lock exclude this scan.
		synchronized (delegate) {
			final int size = delegate.size();
			if (size == 0) {
				return index;
			}

			for (int i = 0; i < size; i++) {
				// Identity match; indexOf uses equals() instead.
				if (delegate.elementAt(i) == obj) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	public int getIndexOfEquals(Object obj) {
		int index = -1;
		synchronized (delegate) {
			final int size = delegate.size();
			if (size == 0) {
				return index;
			}

			for (int i = 0; i < size; i++) {
				Object cur = delegate.elementAt(i);
				// Null elements never match, and a null argument finds nothing under the usual
				// equals() contract.
				if (cur != null && cur.equals(obj)) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	public Object getModelLock() {
		return delegate;
	}
}
