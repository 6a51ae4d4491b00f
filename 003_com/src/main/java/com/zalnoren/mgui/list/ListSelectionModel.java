package com.zalnoren.mgui.list;

import com.zalnoren.mgui.event.ListSelectionListener;

/**
 * The selection state of a list, tree or table: which indices are selected, the
 * anchor and lead of the last change, and the selection mode (0 single selection,
 * 1 single interval, 2 multiple intervals). ListSelectionModelImpl is the implementation.
 */
public interface ListSelectionModel {

	public int getMinSelectionIndex();

	public int getMaxSelectionIndex();

	public boolean getValueIsAdjusting();

	public boolean isSelectedIndex(int index);

	public boolean isSelectionEmpty();

	public void addListSelectionListener(ListSelectionListener listener);

	public void removeListSelectionListener(ListSelectionListener listener);

	public void setValueIsAdjusting(boolean adjust);

	public int getAnchorSelectionIndex();

	public int getLeadSelectionIndex();

	public void setAnchorSelectionIndex(int index);

	public void setLeadSelectionIndex(int index);

	public int getSelectionMode();

	public void setSelectionMode(int selectionMode);

	public void clearSelection();

	public void setSelectionInterval(int minIndex, int maxIndex);

	public void addSelectionInterval(int minIndex, int maxIndex);

	public void removeSelectionInterval(int minIndex, int maxIndex);

	public void insertIndexInterval(int index, int length, boolean before);

	public void removeIndexInterval(int minIndex, int maxIndex);

	/**
	 * Changes the selection the way a click on an item does.
	 *
	 * @param changedIndex			the index clicked
	 * @param changedItemSelected	whether the click selects it
	 * @param ctrl					whether control was held
	 * @param shift					whether shift was held
	 */
	public void updateListSelection(int changedIndex, boolean changedItemSelected, boolean ctrl,
			boolean shift);

	public int getSelectedIndex();

	public int[] getSelectedIndices();
}
