package com.zalnoren.mgui.list;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.ObjectIcon;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;

import java.util.Vector;

/**
 * PCheckList extends PList and implements its model by
 * ObjectIcon-s.
 *
 */

public class PCheckList extends PList {

  /**
   * The representation of the selected state of the item.
   */
  protected Image selectedIcon;
  /**
   * The representation of the unselected state of the item.
   */
  protected Image unselectedIcon;

  /**
   * constructs a new instance of PCheckList.
   * @param listData the init list array data
   * @see com.zalnoren.mgui.list.PList#PList(Object[])
   */
  public PCheckList(Object[] listData) {
    super(listData);
  }

  /**
   * constructs a new instance of PCheckList.
   * @param listData the init list vector data
   * @see PList#PList(java.util.Vector)
   */
  public PCheckList(Vector listData) {
    super(listData);
  }

  /**
   * Construct a new instance of PCheckList.
   * @see com.zalnoren.mgui.list.PList#PList()
   */
  public PCheckList() {
  }

  /**
   * constructs a new instance of PCheckList.
   * @param model The model for this component.
   * @see PList#PList(ListModel)
   */
  public PCheckList(ListModel model) {
    super(model);
  }

  /**
   * Initializes this list.
   */
  protected void initList() {
    super.initList();

    // Typed keys are handled by the "PList.Enter" default action registered next, so space toggles
    // the current item.
    setFireFlags(FIRE_CLICKED | FIRE_PRESSED);
    // space toggles the state of the current item
    registerDefaultAction("PList.Enter", KeyStroke.getKeyStroke(KeyEvent.M_VK_SPACE, 0));

    // The catch's return does not skip the finally block, so the fallback icons are built whether
    // the look-and-feel lookup returned null or threw.
    try {
      selectedIcon = LookAndFeel.getLFImage("PCheckBox.Selected");
      unselectedIcon = LookAndFeel.getLFImage("PCheckBox.Unselected");
    } catch (Throwable e) {
      return;
    } finally {
      if (selectedIcon == null) {
        // The fallback selected icon is a 10x10 image with a black 'V' drawn at baseline y=10,
        // which puts the glyph inside the image.
        selectedIcon = Env.getShared().createImage(10, 10);
        Graphics g = selectedIcon.getGraphics();
        g.setColor(Color.black);
        char[] d = {'V'};
        g.drawChars(d, 0, 1, 0, 10);
        g.dispose();
        Graphics.recycle(g);
      }
      if (unselectedIcon == null) {
        // The fallback unselected icon is a blank 10x10 image of the same size, so items keep one
        // height in either state.
        unselectedIcon = Env.getShared().createImage(10,10);
      }
    }
  }

  /**
   * Sets the items for this list from an array of objects.
   * @param listData An array of Objects.
   */
  public void setListData(Object[] listData) {
    // A non-null, zero-length array clears the list; null is passed to
    // the superclass unchanged.
    if (listData != null) {
      int length = listData.length;
      ObjectIcon[] array = new ObjectIcon[length];
      for (int i = 0; i < length; i++) {
        // Every item is wrapped with the unselected icon, so new data always starts with nothing
        // checked.
        array[i] = new ObjectIcon(listData[i], unselectedIcon);
      }

      super.setListData(array);
    } else {
      super.setListData(listData);
    }
  }

  /**
   * Sets the items for this list from a vector of objects.
   * @param listData The Vector containing the list of objects.
   */
  public void setListData(Vector listData) {
    // A null Vector throws here; its contents are copied, so later changes to the Vector do not
    // reach the list.
    Object[] array = new Object[listData.size()];
    listData.copyInto(array);
    setListData(array);
  }

  /**
    * Sets the state of the of given index.
    * @param index The index to set its state.
    * @param state The new state of the index.
    */
  public void setStateAt(int index, boolean state) {
    // Out-of-range indices and elements that are not ObjectIcon are ignored without an error.
    if (index >= 0 && index < dataModel.size()) {
      Object element = dataModel.elementAt(index);
      ObjectIcon objIcon = (element instanceof ObjectIcon) ?
                           (ObjectIcon)element : null;
      if (objIcon != null) {
        objIcon.setIcon(state ? selectedIcon : unselectedIcon);
        dataModel.setElementAt(objIcon, index);
      }
    }
  }

  /**
   * Returns the state of the item at the given index in the list.
   * @param index the index of item
   * @return the state of the item
   */
  public boolean getStateAt(int index) {
    Object element = index >= 0 && index < dataModel.size() ? dataModel.elementAt(index) : null;
    ObjectIcon objIcon = (element instanceof ObjectIcon) ? (ObjectIcon)element : null;
    // The state is the icon's identity: only an element whose icon is the same object as
    // selectedIcon counts as checked.
    return objIcon != null && objIcon.getIcon() == selectedIcon;
  }

  /**
   * Invoked when the user click on the object and changes its state.
   * Fires the registered <code>ActionListeners</code> with <code>ActionEvent</code>.
   * @param e The object to be fired
   */
  public void fireActionPerformed(ActionEvent e) {
    // Only events whose source is this list toggle an item, and the event ID is read as the item
    // index. The toggle happens before the superclass fires, so listeners already see the new
    // state.
    if (e.getSource() == this) {
      int index = e.getID();
      if (index >= 0 && index < dataModel.size()) {
        Object element = dataModel.elementAt(index);
        ObjectIcon objIcon = (element instanceof ObjectIcon) ? (ObjectIcon)element : null;
        setStateAt(index, objIcon != null && objIcon.getIcon() == unselectedIcon);
      }
    }

    super.fireActionPerformed(e);
  }

  /**
   * Gets the selected states of the objects.
   * @return array of int containing the indices that are
   * in selected state. If none are selected a zero-length
   * array will be returned.
   */
  public int[] getSelectedStateIndices() {
    // The first pass counts the checked items so the result array has exactly that length; an
    // empty model gives a zero-length array.
    int i = 0;
    int size = dataModel.size();
    for (int j = 0; j < size; j++) {
      Object element = dataModel.elementAt(j);
      ObjectIcon objIcon = (element instanceof ObjectIcon) ?
                           (ObjectIcon)element : null;
      i = (objIcon != null && objIcon.getIcon() == selectedIcon) ? i + 1 : i;
    }

    int[] array = new int[i];
    int k = 0;

    for (int j = 0; j < size; j++) {
      Object element = dataModel.elementAt(j);
      ObjectIcon objIcon = (element instanceof ObjectIcon) ?
                           (ObjectIcon)element : null;
      if (objIcon != null && objIcon.getIcon() == selectedIcon) {
        array[k++] = j;
      }
    }

    return array;
  }

  /**
   * Gets the selected state values of the objects.
   * @return array of objects containing the state values.
   * If none are selected a zero-length array will be
   * returned.
   */
  public Object[] getSelectedStateValues() {
    int[] indices = getSelectedStateIndices();
    int length = indices.length;
    Object[] values = new Object[length];
    if (length > 0) {
      for (int i = 0; i < length; i++) {
        // The indices point only at ObjectIcon elements, so the cast holds as long as the model
        // does not change between the two calls.
        values[i] = ((ObjectIcon)dataModel.elementAt(indices[i])).getObject();
      }
    }

    return values;
  }

  /**
   * Returns the value under the selection.
   * @return the selected value
   */
  public Object getSelectedValue() {
    Object selected = super.getSelectedValue();
    return selected instanceof ObjectIcon ? ((ObjectIcon)selected).getObject() :
           selected;
  }

  /**
   * Returns the values under the selection.
   * @return the selected values
   */
  public Object[] getSelectedValues() {
    Object[] selected = super.getSelectedValues();
    // result is the array returned by the superclass, so its entries are replaced in place with
    // the unwrapped objects.
    Object[] result = selected;
    for (int i = 0; i < selected.length; i++) {
      result[i] = selected[i] instanceof ObjectIcon ?
                  ((ObjectIcon)selected[i]).getObject() :
                  selected[i];
    }

    return result;
  }

  /**
   * Returns the element at the given index from the list.
   * @param index the index to get its value
   * @return the value at the given index
   */
  public Object elementAt(int index) {
    // An out-of-range index returns null instead of throwing, and unwrapped elements are returned
    // as they are.
    Object element = index >= 0 && index < dataModel.size() ? dataModel.elementAt(index) : null;
    ObjectIcon objIcon = (element instanceof ObjectIcon) ? (ObjectIcon)element : null;
    return objIcon != null ? objIcon.getObject() : element;
  }

  /**
   * Adds the object in the unselected state to the list.
   * @param obj The object to be added.
   */
  public void addElement(Object obj) {
    addElement(obj, false);
  }


  /**
   * Adds the object with defined state to the list.
   * @param obj The object to be added.
   * @param state the state ot the object (true means selected,
   * otherwise unselected)
   */
  public void addElement(Object obj, boolean state) {
    dataModel.addElement(new ObjectIcon(obj, state ? selectedIcon : unselectedIcon));
  }

  /**
   * Inserts the object in the unselected state at the given index from the list.
   * @param obj The object to be added.
   */
  public void insertElementAt(Object obj, int index) {
    insertElementAt(obj, false, index);

  }


  /**
   * Inserts the object with defined state at the given index from the list.
   * @param obj The object to be added.
   * @param state the state ot the object (true means selected,
   * otherwise unselected)
   * @param index index to insert the object at
   */
  public void insertElementAt(Object obj, boolean state, int index) {
    dataModel.insertElementAt(new ObjectIcon(obj, state ? selectedIcon : unselectedIcon),
                              index);

  }

  /**
   * Removes the given object from this list.
   * @param obj the object to be removed.
   */
  public void removeElement(Object obj) {
    // Elements are checked from the last for a wrapper holding obj, compared by identity; an empty
    // list does nothing.
    int i = dataModel.size() - 1;
    if (i >= 0) {
      for (; i >= 0; i--) {
        Object element = dataModel.elementAt(i);
        // remove the wrapping icon of the element that holds the object
        ObjectIcon objIcon = (element instanceof ObjectIcon) ?
                             (ObjectIcon)element : null;
        if (objIcon != null && objIcon.getObject() == obj) {
          obj = objIcon;
          break;
        }
      }
      dataModel.removeElement(obj);
    }
  }

  /**
   * Deletes all stored resources and disposes this
   * component.
   */
  public void dispose() {
    // Images reported as look-and-feel dependent are not disposed here; the others are released
    // before the superclass dispose.
    if (selectedIcon != null && !selectedIcon.isLFDependent()) {
      selectedIcon.dispose();
    }
    if (unselectedIcon != null && !unselectedIcon.isLFDependent()) {
      unselectedIcon.dispose();
    }

    super.dispose();
  }
}
