package com.zalnoren.mgui.list;

import com.zalnoren.mgui.event.ListDataListener;

import java.util.Vector;

/**
 * 'ListModel' interface contains the data contained by 'PList' and has methods
 * for manipulating list's elements. 'ListDataEvent' is created when changes are
 * made in the list.
 */
public interface ListModel {

	public void addListDataListener(ListDataListener listener);

	public void removeListDataListener(ListDataListener listener);

	public int size();

	public Object elementAt(int index);

	/**
	 * ListModelImpl matches by identity (==) here; getIndexOfEquals matches by equals().
	 */
	public int getIndexOf(Object elem);

	public void setElementAt(Object obj, int index);

	public void addElement(Object element);

	public boolean removeElement(Object obj);

	public void removeElementAt(int index);

	public Object[] toArray();

	public void insertElementAt(Object obj, int index);

	public Object lastElement();

	public Object firstElement();

	public void removeAllElements();

	public void setListData(Object[] listData);

	public void setListData(Vector listData);

	/**
	 * These three only notify listeners of the given range; the data is not changed.
	 */
	public void rowContentsChanged(int index0, int index1);

	public void rowIntervalAdded(int index0, int index1);

	public void rowIntervalRemoved(int index0, int index1);

	public int getIndexOfEquals(Object elem);

	public Vector getAllElements();

	/**
	 * Object to synchronize on while reading several elements; ListModelImpl returns its element
	 * vector.
	 */
	public Object getModelLock();
}
