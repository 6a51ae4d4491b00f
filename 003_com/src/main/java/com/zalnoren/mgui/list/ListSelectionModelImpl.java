package com.zalnoren.mgui.list;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.EventListenerList;
import com.zalnoren.mgui.event.ListSelectionEvent;
import com.zalnoren.mgui.event.ListSelectionListener;
import com.zalnoren.mgui.utils.BitSet;

/**
 *  Implementation of the ListSelectionModel interface.
 *  Refer to the ListSelectionModel for the description.
 *  The state of selection model is maintained by a BitSet of boolean
 * values.
 */
public class ListSelectionModelImpl implements ListSelectionModel, Cloneable {

    /**
     * The listeners list.
     */
    protected EventListenerList listenerList = new EventListenerList();
    /**
     * Current selection mode: 0 - single selection, 1 - single interval,
     * 2 - multiple intervals.
     */
    private int selectionMode = 2;
    /**
     * Index of the first selected item.
     */
    private int minSelectedIndex = -1;
    /**
     * Index of the last selected item.
     */
    private int maxSelectedIndex = -1;
    /**
     * Anchor index.
     */
    private int anchorIndex = -1;
    /**
     * Lead index.
     */
    private int leadIndex = -1;
    /**
     * Value adjusting.
     */
    private boolean isAdjusting = false;
    /**
     * Bits representing the selected inices.
     */
    private BitSet bits = new BitSet(32);
    /**
     * Minimum value used for firing the selection event.
     */
    private int minimum = -1;
    /**
     * Maximum value used for firing the selection event.
     */
    private int maximum = -1;

    /**
     * Returns the first selected index or -1 if the selection is empty.
     *
     * @return the value of minSelectedIndex.
     * @see #getMaxSelectionIndex
     */
    public int getMinSelectionIndex() {
        return minSelectedIndex;
    }

    /**
     * Returns the last selected index or -1 if the selection is empty.
     *
     * @return the value of maxSelectedIndex.
     * @see #getMinSelectionIndex
     */
    public int getMaxSelectionIndex() {
        return maxSelectedIndex;
    }

    /**
     * Returns true if the value is adjusting.
     *
     * @return the value of isAdjusting.
     */
    public boolean getValueIsAdjusting() {
        return isAdjusting;
    }

    /**
     * Returns true if the specified index is selected.
     *
     * @param index - index to validate.
     * @return true if the specified index is selected.
     */
    public boolean isSelectedIndex(int index) {
        // Indices outside min..max are answered without reading the bits, and -1 is never
        // selected.
        return (index != -1) && (index >= minSelectedIndex) && (index <= maxSelectedIndex)
          ? bits.get(index)
          : false;
    }

    /**
     * Returns true if the selection is empty.
     *
     * @return true if the selection is empty.
     */
    public boolean isSelectionEmpty() {
        // Emptiness is read from maxSelectedIndex alone, so every path that empties the selection
        // must set it to -1.
        return maxSelectedIndex == -1;
    }

    /**
     * Adds a new selection listener.
     *
     * @param listener - the listener to add.
     */
    public void addListSelectionListener(ListSelectionListener listener) {
        // Listeners are keyed by the Class object for this name. add, remove and fireValueChanged
        // must use the same name, or the entries will not match.
        listenerList.add(loadClass("com.zalnoren.mgui.event.ListSelectionListener"), listener);
    }

    /**
     * Removes the specified listener.
     *
     * @param listener - the listener to remove.
     */
    public void removeListSelectionListener(ListSelectionListener listener) {
        listenerList.remove(loadClass("com.zalnoren.mgui.event.ListSelectionListener"), listener);
    }

    /**
     * Sets the value adjusting flag.
     *
     * @param adjust - the value to set.
     */
    public void setValueIsAdjusting(boolean adjust) {
        // The flag changes only while something is selected; on an empty selection the call is
        // ignored. The event covers the whole selected range.
        if (adjust != isAdjusting && minSelectedIndex != -1 && maxSelectedIndex != -1) {
            isAdjusting = adjust;
            fireValueChanged(minSelectedIndex, maxSelectedIndex, adjust);
        }
    }

    /**
     * Creates identical copy.
     * @return Object
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
        ListSelectionModelImpl  res = (ListSelectionModelImpl)super.clone();
        // The copy gets its own BitSet clone instead of the original's reference, and a new
        // listener list, so it starts with no listeners.
        res.bits = (BitSet)bits.clone();
        res.listenerList = new EventListenerList();
        return res;
    }

    /**
     * Returns the anchor index.
     *
     * @return the value of anchorIndex.
     */
    public int getAnchorSelectionIndex() {
        return anchorIndex;
    }

    /**
     * Returns the lead index.
     *
     * @return the value of leadIndex.
     */
    public int getLeadSelectionIndex() {
        return leadIndex;
    }

    /**
     * Sets the anchor selection index.
     *
     * @param index - the index to set.
     */
    public void setAnchorSelectionIndex(int index) {
        if (anchorIndex != index) {
            int oldIndex = anchorIndex;
            anchorIndex = index;
            // The event spans the old and new positions: moving from 7 to 3 fires 3..7, and an old
            // value of -1 makes the range start at -1.
            minimum = (oldIndex < index) ? oldIndex : index;
            maximum = (oldIndex > index) ? oldIndex : index;
            fireValueChanged(minimum, maximum, isAdjusting);
        }
    }

    /**
     * Sets the lead selection index.
     *
     * @param index - the index to set.
     */
    public void setLeadSelectionIndex(int index) {
        if (leadIndex != index) {
            int oldIndex = leadIndex;
            leadIndex = index;
            // This uses the same range rule as setAnchorSelectionIndex.
            minimum = (oldIndex < index) ? oldIndex : index;
            maximum = (oldIndex > index) ? oldIndex : index;
            fireValueChanged(minimum, maximum, isAdjusting);
        }
    }

    /**
     * Sets all items in the specified interval.
     *
     * @param minIndex - starting index.
     * @param maxIndex - ending index.
     * @param value - the value to set.
     */
    private void setValue(int minIndex, int maxIndex, boolean value) {
        // A negative start is ignored, and a start above the end sets nothing.
        if (minIndex >= 0) {
            for (int index = minIndex; index <= maxIndex; index++) {
                if (value) {
                    bits.set(index);
                } else {
                    bits.clear(index);
                }
            }
        }
    }

    /**
     * Returns the current selection mode.
     *
     * @return the value of selectionMode.
     */
    public int getSelectionMode() {
        return selectionMode;
    }

    /**
     * Sets a new selection mode.
     *
     * @param selectionMode - the mode to set.
     */
    public void setSelectionMode(int selectionMode) {
        if ((selectionMode != 0)
          && (selectionMode != 1)
          && (selectionMode != 2)) {
            throw new IllegalArgumentException("Invalid selection mode: " + selectionMode);
        }
        if (selectionMode != this.selectionMode) {
            int oldMode = this.selectionMode;
            this.selectionMode = selectionMode;
            // Entering single mode keeps the lead if it is selected, otherwise the last selected
            // index. With an empty selection that index is -1 and the selection is cleared.
            if (selectionMode == 0) {
                if (isSelectedIndex(leadIndex)) {
                    setSelectionInterval(leadIndex, leadIndex);
                } else {
                    int index = getMaxSelectionIndex();
                    setSelectionInterval(index, index);
                }
            } else if (oldMode == 2) {
                // Leaving multiple-interval mode fills any gaps between the first and last
                // selected index, so {2, 5} becomes 2..5. Going from single to single-interval
                // needs no change.
                setSelectionInterval(getMinSelectionIndex(), getMaxSelectionIndex());
            }
        }
    }

    /**
     * Clears the selection.
     */
    public void clearSelection() {
        boolean doWork = !isSelectionEmpty();
        if (doWork || (leadIndex >= 0)) {
            if (doWork) {
                minimum = (minSelectedIndex > 0) ? minSelectedIndex : 0;
                maximum = (maxSelectedIndex > 0) ? maxSelectedIndex : 0;
                setValue(minimum, maximum, false);
                // The event range is widened to include the old lead, so listeners also see the
                // lead position change.
                maximum = (maximum < leadIndex) ? leadIndex : maximum;
                if (leadIndex >= 0) {
                    minimum = (minimum < leadIndex) ? minimum : leadIndex;
                }
            } else {
                // With nothing selected but a lead present, the event covers just the lead.
                minimum = maximum = leadIndex;
            }
            // After clearing, all four indices are -1.
            anchorIndex = leadIndex = maxSelectedIndex = minSelectedIndex = -1;
            fireValueChanged(minimum, maximum, isAdjusting);
        }
    }

    /**
     * Checks whether all items in the specified interval are selected.
     *
     * @param minIndex - the minimum index in the interval.
     * @param maxIndex - the maximum index in the interval.
     * @return true if all items in the specified interval are selected.
     */
    public boolean isIntervalSelected(int minIndex, int maxIndex) {
        boolean res = true;
        if ((minIndex >= 0) && (maxIndex >= 0)) {
            int temp = maxIndex;
            if (maxIndex < minIndex) {
                maxIndex = minIndex;
                minIndex = temp;
            }
            for (int i = minIndex; i <= maxIndex; i++) {
                if (!bits.get(i)) {
                    return false;
                }
            }
        } else {
            res = false;
        }
        return res;
    }

    /**
     * Returns minimum of 3 numbers.
     *
     * @param num1 - first number.
     * @param num2 - second number.
     * @param num3 - third number.
     * @return the minimum of 3 numbers.
     */
    private static int getMin3(int num1, int num2, int num3) {
        int res = (num1 < num2) ? num1 : num2;
        return (res < num3) ? res : num3;
    }

    /**
     * Returns maximum of 3 numbers.
     *
     * @param num1 - first number.
     * @param num2 - second number.
     * @param num3 - third number.
     * @return the maximum of 3 numbers.
     */
    private static int getMax3(int num1, int num2, int num3) {
        int res = (num1 > num2) ? num1 : num2;
        return (res > num3) ? res : num3;
    }

    /**
     * Sets a new selection interval.
     *
     * @param minIndex - the minimum index in the interval.
     * @param maxIndex - the maximum index in the interval.
     * @see #addSelectionInterval
     * @see #removeSelectionInterval
     */
    public void setSelectionInterval(int minIndex, int maxIndex) {
        if ((minIndex >= 0) && (maxIndex >= 0)) {
            if (selectionMode == 0) {
                // Single mode keeps only the second argument.
                minIndex = maxIndex;
            }
            // After the call the first argument is the anchor and the second is the lead, in the
            // caller's order, even if the ends get swapped below.
            int new_lead = minIndex;
            int new_anchor = maxIndex;
            int old_lead = leadIndex;
            if (maxIndex < minIndex) {
                int temp = maxIndex;
                maxIndex = minIndex;
                minIndex = temp;
            }
            // No event fires when the selection already is exactly this interval and the lead sits
            // on its upper end.
            if ((leadIndex != maxIndex)
              || !isIntervalSelected(minIndex, maxIndex)
              || (minSelectedIndex != minIndex)
              || (maxSelectedIndex != maxIndex)) {
                // The event spans the old lead, the old selection and the new interval. Old 2..4
                // with lead 4 and new 6..8 fires 2..8.
                minimum = getMin3(leadIndex, (minSelectedIndex < 0) ? minIndex : minSelectedIndex,
                    minIndex);
                maximum = getMax3(leadIndex, (maxSelectedIndex < 0) ? maxIndex : maxSelectedIndex,
                    maxIndex);
                minimum = (minimum < old_lead) ? minimum : old_lead;
                maximum = (maximum > old_lead) ? maximum : old_lead;
                leadIndex = new_anchor;
                anchorIndex = new_lead;
                // The old range is cleared before the new one is set. The other order would clear
                // bits the two ranges share.
                if (minSelectedIndex >= 0) {
                    setValue(minSelectedIndex, maxSelectedIndex, false);
                }
                minSelectedIndex = minIndex;
                maxSelectedIndex = maxIndex;
                setValue(minIndex, maxIndex, true);
                fireValueChanged(minimum, maximum, isAdjusting);
            }
        } else {
            // A negative end clears the whole selection, lead and anchor included.
            clearSelection();
        }
    }

    /**
     * Adds the specified interval to the selection.
     *
     * @param minIndex - the minimum index in interval.
     * @param maxIndex - the maximum index in interval.
     * @see #removeSelectionInterval
     * @see #setSelectionInterval
     */
    public void addSelectionInterval(int minIndex, int maxIndex) {
        int new_lead = minIndex;
        int new_anchor = maxIndex;
        if (maxIndex < minIndex) {
            int temp = maxIndex;
            maxIndex = minIndex;
            minIndex = temp;
        }
        // A start of -1 with a valid end is treated as 0, so adding (-1, 5) selects 0..5.
        // updateListSelection can pass an unset anchor of -1 here.
        if ((minIndex == -1) && (maxIndex >= 0)) {
            minIndex = 0;
        }
        if ((minIndex >= 0) && (maxIndex >= 0)) {
            // When the range is already fully selected only the lead moves, and
            // setLeadSelectionIndex fires its own event.
            if (isIntervalSelected(minIndex, maxIndex)) {
                if (leadIndex != new_anchor) {
                    this.setLeadSelectionIndex(new_anchor);
                }
            } else if (selectionMode != 2) {
                int newMinIndex;
                int newMaxIndex;
                if (selectionMode == 0) {
                    newMaxIndex = maxIndex;
                    newMinIndex = maxIndex;
                } else {
                    // Single-interval mode grows the current interval to cover the new one,
                    // filling any gap: 2..4 plus 7..8 becomes 2..8. With nothing selected
                    // minSelectedIndex is -1, hence the fallback to minIndex.
                    newMinIndex = (minSelectedIndex < minIndex) ? minSelectedIndex : minIndex;
                    newMaxIndex = (maxSelectedIndex > maxIndex) ? maxSelectedIndex : maxIndex;
                    if (newMinIndex == -1) {
                        newMinIndex = minIndex;
                    }
                }
                // setSelectionInterval makes its second argument the lead, so the ends are swapped
                // when the added end lies below the current lead. For selection 5..8 with lead 8,
                // adding 2..3 in single-interval mode becomes setSelectionInterval(8, 2), giving
                // 2..8 with the lead at 2.
                if (new_anchor < leadIndex) {
                    int temp = newMinIndex;
                    newMinIndex = newMaxIndex;
                    newMaxIndex = temp;
                }
                setSelectionInterval(newMinIndex, newMaxIndex);
            } else {
                boolean alreadySelected = this.isIntervalSelected(minIndex, maxIndex);
                if ((leadIndex != new_anchor) || !alreadySelected) {
                    // Without a lead, the event range is measured from 0. The anchor is set only
                    // when none exists, so repeated adds keep the first anchor.
                    int oldLead = (leadIndex < 0) ? 0 : leadIndex;
                    anchorIndex = (anchorIndex < 0) ? new_lead : anchorIndex;
                    leadIndex = new_anchor;
                    if (!alreadySelected) {
                        setValue(minIndex, maxIndex, true);
                    }
                    maxSelectedIndex =
                      (maxSelectedIndex > maxIndex) ? maxSelectedIndex : maxIndex;
                    minSelectedIndex =
                      (minSelectedIndex < minIndex)
                          ? ((minSelectedIndex == -1) ? minIndex : minSelectedIndex)
                          : minIndex;
                    // Example: for {1} with lead 1, adding 4..6 sets bits 4..6, makes the
                    // selection span 1..6 with lead 6, and fires 1..6.
                    minimum = (oldLead < minIndex) ? oldLead : minIndex;
                    maximum = (oldLead > maxIndex) ? oldLead : maxIndex;
                }
                fireValueChanged(minimum, maximum, isAdjusting);
            }
        }
    }

    /**
     * Removes the specified interval from selection.
     *
     * @param minIndex - the minimum index.
     * @param maxIndex - the maxIndex index.
     * @see #addSelectionInterval
     * @see #setSelectionInterval
     */
    public void removeSelectionInterval(int minIndex, int maxIndex) {
        if ((minIndex >= 0) && (maxIndex >= 0)) {
            int min = (minIndex < maxIndex) ? minIndex : maxIndex;
            boolean isSelectionEmpty = this.isSelectionEmpty();
            // Nothing to remove when the range starts above the last selected index, or above the
            // lead when nothing is selected; no event fires then.
            if (((leadIndex < min) && isSelectionEmpty)
              || ((maxSelectedIndex < min) && !isSelectionEmpty)) {
                return;
            }
            int oldLead = leadIndex;
            // The lead always moves to the second argument, taken before the ends are sorted.
            leadIndex = maxIndex;
            minimum = (leadIndex < oldLead) ? leadIndex : oldLead;
            maximum = leadIndex;
            if (maxIndex < minIndex) {
                int temp = maxIndex;
                maxIndex = minIndex;
                minIndex = temp;
            }
            if (selectionMode == 0) {
                // Single mode holds at most one selected index, so only that index is compared
                // with the range.
                if ((minSelectedIndex >= minIndex) && (minSelectedIndex <= maxIndex)) {
                    bits.clear(minSelectedIndex);
                    minimum = getMin3(oldLead, minSelectedIndex, maxIndex);
                    maximum = getMax3(oldLead, maxSelectedIndex, maxIndex);
                    minSelectedIndex = maxSelectedIndex = -1;
                }
            } else {
                int selMinIndex = minSelectedIndex;
                int selMaxIndex = maxSelectedIndex;
                int start = (minIndex > selMinIndex) ? minIndex : selMinIndex;
                int end = (maxIndex < selMaxIndex) ? maxIndex : selMaxIndex;
                if (selectionMode == 1) {
                    // In single-interval mode a cut from the middle also drops everything above
                    // it, so one interval remains. Removing 4..5 from 2..8 clears 4..8 and leaves
                    // 2..3.
                    end = ((start > selMinIndex) && (end < selMaxIndex)) ? selMaxIndex : end;
                }
                this.setValue(start, end, false);
                // When the removal starts at the old first index, the anchor moves just past the
                // removed part, or to -1 when nothing is left above it. The new first index is
                // then found by scanning upward; no hit means the selection is empty.
                if (start == selMinIndex) {
                    anchorIndex = (end + 1 > selMaxIndex) ? -1 : (end + 1);
                    minSelectedIndex = -1;
                    for (int i = start + 1; i <= maxSelectedIndex; i++) {
                        if (bits.get(i)) {
                            minSelectedIndex = i;
                            break;
                        }
                    }
                    if (minSelectedIndex == -1) {
                        maxSelectedIndex = -1;
                    }
                } else if ((end == selMaxIndex) || (selectionMode == 1)) {
                    maxSelectedIndex = -1;
                    for (int i = start - 1; i >= minSelectedIndex; i--) {
                        // The i == -1 test ends the scan without calling bits.get(-1). This
                        // happens when the selection was already empty and only the lead was in
                        // range.
                        if ((i == -1) || bits.get(i)) {
                            maxSelectedIndex = i;
                            break;
                        }
                    }
                    if (maxSelectedIndex == -1) {
                        minSelectedIndex = -1;
                    }
                }
                minimum = getMin3(oldLead, selMinIndex, start);
                maximum = getMax3(oldLead, selMaxIndex, end);
                // If the ends crossed, nothing is left and both are reset to -1.
                if (minSelectedIndex > maxSelectedIndex) {
                    minSelectedIndex = maxSelectedIndex = -1;
                }
            }
            fireValueChanged(minimum, maximum, isAdjusting);
        }
    }

    /**
     * Inserts new interval.
     *
     * @param index - the index in interval.
     * @param length - the length of inserted interval.
     * @param before - insert before or not the specified index.
     */
    public void insertIndexInterval(int index, int length, boolean before) {
        // Nothing changes and no event fires when the insertion point lies above the selection, or
        // above the lead when nothing is selected.
        boolean isSelectionEmpty = this.isSelectionEmpty();
        if ((index < 0)
          || (length < 1)
          || ((leadIndex < index) && isSelectionEmpty)
          || ((maxSelectedIndex < index) && !isSelectionEmpty)) {
            return;
        }
        boolean colapse = true;
        int oldLead = leadIndex;
        if (isSelectionEmpty) {
            // With nothing selected only the lead can move, and only when it lies strictly after
            // index.
            leadIndex = (leadIndex > index) ? (leadIndex + length) : leadIndex;
        } else {
            // before inserts at index, otherwise just after it. For index 3 and length 2 this
            // gives slots 3..4 or 4..5.
            int start = before ? index : (index + 1);
            int end = start + length - 1;
            // inserted items are selected only when added after a selected item
            boolean isSelected = isSelectedIndex(index) && !before && (selectionMode != 0);
            // getFireOnDataChange returns true in this class, and then oldLength stays 0 and
            // colapse depends on isSelected alone. Only when it returns false are the selected
            // counts taken before and after, leaving their difference in oldLength.
            boolean fireEvent = getFireOnDataChange();
            int oldLength = 0;
            if (!fireEvent) {
                int[] selection = getSelectedIndices();
                oldLength = (selection != null) ? selection.length : 0;
            }
            // Bits are copied from the top down, so each source bit i - length is read before
            // anything overwrites it. With maxSelectedIndex 6, length 2 and end 5, bits 4..6 move
            // to 6..8.
            for (int i = maxSelectedIndex + length; i > end; i--) {
                if (bits.get(i - length)) {
                    bits.set(i);
                } else {
                    bits.clear(i);
                }
            }
            setValue(start, end, isSelected);
            // The anchor shifts when it is at or after index, the lead only when it is at or after
            // start. So with before false, a lead sitting exactly on index stays.
            anchorIndex = (anchorIndex >= index) ? (anchorIndex + length) : anchorIndex;
            leadIndex = (leadIndex >= start) ? (leadIndex + length) : leadIndex;
            // maxSelectedIndex stays put only when it is below index, or equal to it with
            // unselected items inserted after it; otherwise it moves up by length. Example: for
            // selection 2..3, inserting 2 selected items after 3 gives 2..5.
            maxSelectedIndex =
              ((maxSelectedIndex <= index) && ((maxSelectedIndex != index) || (!isSelected && !before)))
                  ? maxSelectedIndex
                  : (maxSelectedIndex + length);
            // minSelectedIndex stays when it is below index, or equal to it when inserting after;
            // otherwise it shifts up by length.
            minSelectedIndex =
              ((minSelectedIndex <= index) && ((minSelectedIndex != index) || !before))
                  ? minSelectedIndex
                  : (minSelectedIndex + length);
            if (!fireEvent) {
                int[] selection = getSelectedIndices();
                if (selection != null) {
                    oldLength -= selection.length;
                }
            }
            colapse = isSelected || (oldLength != 0);
        }
        if (colapse) {
            minimum = getMin3(oldLead, minSelectedIndex, index);
            maximum = getMax3(oldLead, maxSelectedIndex, index);
            minimum = (minimum < leadIndex) ? minimum : leadIndex;
            maximum = (maximum > leadIndex) ? maximum : leadIndex;
            fireValueChanged(minimum, maximum, isAdjusting);
        }
    }

    /**
     * Returns whether or not the selection model will
     * send {@code ListSelectionEvents} on index changes
     * resulting from the insertion or removal of an
     * index interval.
     *
     * @return true if event fires on date change.
     */
    public boolean getFireOnDataChange() {
        // Subclasses can override this to return false. insertIndexInterval and
        // removeIndexInterval then compare selected counts before and after.
        return true;
    }

    /**
     * Removes the specified index interval and shifts the selection accordingly.
     *
     * @param minIndex - the minimum index in interval.
     * @param maxIndex - the maximum index in interval.
     */
    public void removeIndexInterval(int minIndex, int maxIndex) {
        if ((minIndex >= 0) && (maxIndex >= 0)) {
            int min = (minIndex < maxIndex) ? minIndex : maxIndex;
            boolean fireEvent = true;
            boolean isSelectionEmpty = this.isSelectionEmpty();
            if (((leadIndex < min) && isSelectionEmpty)
              || ((maxSelectedIndex < min) && !isSelectionEmpty)) {
                return;
            }
            int oldLead = leadIndex;
            if (maxIndex < minIndex) {
                int temp = maxIndex;
                maxIndex = minIndex;
                minIndex = temp;
            }
            int length = maxIndex - minIndex + 1;
            if (maxIndex < leadIndex) {
                leadIndex -= length;
            } else if (leadIndex >= minIndex && leadIndex < minIndex + length) {
                leadIndex = minIndex;
            }
            if (minIndex <= maxSelectedIndex) {
                // Only the part of the removed range that lies inside the selection is compacted,
                // so it is clamped to maxSelectedIndex and length is recomputed. Example: for
                // selection 2..9, removing 4..6 copies bits 7..9 to 4..6, clears 7..9 and leaves
                // maxSelectedIndex at 6.
                maxIndex =
                  (maxIndex <= maxSelectedIndex) || (maxSelectedIndex == -1)
                      ? maxIndex
                      : maxSelectedIndex;
                length = maxIndex - minIndex + 1;
                fireEvent = getFireOnDataChange();
                int oldLength = 0;
                if (!fireEvent) {
                    int[] oldSelection = this.getSelectedIndices();
                    oldLength = (oldSelection != null) ? oldSelection.length : 0;
                }
                for (int i = minIndex; i <= maxSelectedIndex - length; i++) {
                    if (bits.get(i + length)) {
                        bits.set(i);
                    } else {
                        bits.clear(i);
                    }
                }
                this.setValue(maxSelectedIndex - length + 1, maxSelectedIndex, false);
                maxSelectedIndex = (maxIndex <= maxSelectedIndex) ? (maxSelectedIndex - length) : maxSelectedIndex;
                // When the removal begins below the first selected index, that index moves down by
                // length, or to minIndex if the removal reached into the selection.
                if (minIndex < minSelectedIndex) {
                    anchorIndex =
                      (maxIndex < anchorIndex) ? (anchorIndex - length) : ((minIndex + anchorIndex) - minSelectedIndex);
                    minSelectedIndex =
                      (maxIndex < minSelectedIndex) ? (minSelectedIndex - length) : minIndex;
                }
                if (maxSelectedIndex < minSelectedIndex) {
                    maxSelectedIndex = minSelectedIndex = -1;
                }
                if (!fireEvent) {
                    int[] selection = this.getSelectedIndices();
                    if (selection != null) {
                        oldLength -= selection.length;
                    }
                    fireEvent = oldLength != 0;
                }
            }
            if (leadIndex < 0) {
                leadIndex = -1;
            }
            if (fireEvent) {
                minimum = getMin3(leadIndex, oldLead, minIndex);
                maximum = getMax3(leadIndex, oldLead, maxIndex);
                minimum = (minimum < minSelectedIndex) ? minimum : minSelectedIndex;
                maximum = (maximum > maxSelectedIndex) ? maximum : maxSelectedIndex;
                fireValueChanged(minimum, maximum, isAdjusting);
            }
        }
    }

    /**
     * Fires the selection changes.
     *
     * @param firstIndex - the first index.
     * @param lastIndex - the last index.
     * @param isAdjusting - true if event adjusts.
     */
    protected void fireValueChanged(int firstIndex, int lastIndex, boolean isAdjusting) {
        Object listeners[] = listenerList.getListenerList();

        // The listener array holds (class, listener) pairs. i steps over the class slots from the
        // end, and all listeners receive the same event object.
        int i = listeners.length - 2;
        ListSelectionEvent event = new ListSelectionEvent(this, firstIndex, lastIndex, isAdjusting);
        while (i >= 0) {
            if ((listeners[i] != null) &&
              (listeners[i] == loadClass("com.zalnoren.mgui.event.ListSelectionListener"))) {
                // A failing listener is caught so the rest are still notified; the failure is
                // logged only when Env.DEBUG is set.
                try {
                	((ListSelectionListener)listeners[i + 1]).valueChanged(event);
                } catch (Throwable e) {
                    if (Env.DEBUG) {
                        PGUIUtilities.log(1, "", e);
                    }
                }
            }
            i -= 2;
        }
    }

    /**
     * Updates the selection with the indicated boolean flags.
     *
     * @param changedIndex - the index that generated this change.
     * @param changedItemSelected - true if this does represent a selected change.
     * @param ctrl - to signify that the MouseEvent.isControlDown was true.
     * @param shift - to signify that the MouseEvent.isShiftDown was true.
     */
    public void updateListSelection(
      int changedIndex,
      boolean changedItemSelected,
      boolean ctrl,
      boolean shift) {
        int anchor;
        int lead;
        if (changedItemSelected) {
            if (shift) {
                if (!ctrl) {
                    if (selectionMode == 2) {
                        anchor = (anchorIndex >= 0) ? anchorIndex : 0;
                        lead = (leadIndex >= 0) ? leadIndex : 0;
                        // A shift-click in multiple-interval mode first removes the previous
                        // anchor..lead range, so the new shift range replaces it while other
                        // ctrl-selected items stay. An unset anchor or lead counts as 0. The
                        // removal's event is flagged as adjusting, and anchor and lead are
                        // restored because removeSelectionInterval moves the lead.
                        isAdjusting = true;
                        removeSelectionInterval(anchor, lead);
                        anchorIndex = anchor;
                        leadIndex = lead;
                        isAdjusting = false;
                        addSelectionInterval(anchorIndex, changedIndex);
                    } else {
                        setSelectionInterval(anchorIndex, changedIndex);
                    }
                } else if (selectionMode == 0) {
                    setSelectionInterval(anchorIndex, changedIndex);
                } else {
                    addSelectionInterval(anchorIndex, changedIndex);
                }
            } else if (ctrl) {
                // Ctrl toggles the single item.
                if (isSelectedIndex(changedIndex)) {
                    removeSelectionInterval(changedIndex, changedIndex);
                } else {
                    addSelectionInterval(changedIndex, changedIndex);
                }
            } else {
                setSelectionInterval(changedIndex, changedIndex);
            }
        } else {
            // Deselect notifications only move the lead; the selection itself is untouched.
            setLeadSelectionIndex(changedIndex);
        }
    }

    /**
     * Returns the selection index.
     *
     * @return int
     */
    public int getSelectedIndex() {
        int res = -1;
        // Multiple-interval mode scans the bits from the first selected index; the other modes
        // return minSelectedIndex directly. -1 means nothing is selected.
        if (selectionMode == 2) {
            int i = (minSelectedIndex >= 0) ? minSelectedIndex : 0;
            while (i <= maxSelectedIndex) {
                if (bits.get(i)) {
                    res = i;
                    break;
                }
                i++;
            }
        } else {
            res = (minSelectedIndex >= 0) ? minSelectedIndex : -1;
        }
        return res;
    }

    /**
     * Returns the selected indices.
     *
     * @return int[]
     */
    public int[] getSelectedIndices() {
        int len = 0;
        if (selectionMode == 2) {
            for (int i = ((minSelectedIndex >= 0) ? minSelectedIndex : 0); i <= maxSelectedIndex; i++) {
                len = bits.get(i) ? (len + 1) : len;
            }
        } else {
            // Modes 0 and 1 keep one contiguous interval, so the size comes from the range. The
            // fill loop relies on every index between the ends being set.
            len = (minSelectedIndex >= 0) ? (maxSelectedIndex - minSelectedIndex + 1) : 0;
        }
        // An empty selection yields a zero-length array, never null.
        int[] indices = new int[len];
        for (int i = 0, j = (minSelectedIndex >= 0) ? minSelectedIndex : 0;
            j <= maxSelectedIndex;
            j++) {
            if (bits.get(j)) {
                indices[i++] = j;
            }
        }
        return indices;
    }

    /**
     * Loads class at run-time.
     *
     * @param   className The name of the class to be loaded.
     * @return  the <code>Class</code> object corresponding to the
     *          <code>className</code>.
     * @throws  NoClassDefFoundError if the <code>className</code> is not found.
     */
    static Class loadClass(String className) {
        Class res;
        try {
            // ClassNotFoundException is rethrown as NoClassDefFoundError, an Error, so callers
            // need no throws clause.
            res = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return res;
    }
}
