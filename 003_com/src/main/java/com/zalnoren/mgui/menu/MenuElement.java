package com.zalnoren.mgui.menu;

import com.zalnoren.mgui.Action;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Image;

import java.util.Vector;

/**
 * The interface that shall be implemented by all elements that may compose
 * menu trees structures for the PPopupMenus - PMenu and PMenuItem classes.
 * Some methods of this interface may be not supported by all classes
 * that implement it. This is specified in the documentation for the method.
 * Unsupproted methods have empty implementation and do not throw exception. 
 * 
 */
public interface MenuElement {

  /**
   * Appends the specified element to the end of this menu.
   * Inserted element's parent menu will be set.
   * It is not supported by PMenuItem class
   * @param me element to be appended to this menu
   */
  public void addMenu(MenuElement me);

  /**
   * Inserts the specified element at the specified position into
   * this menu element's submenus list.
   * This element's subitems (if any) and their subitems will be 
   * maitained. All insert options are supported for
   * this element, including no new parent menu, no new container,
   * but existing action. 
   * It is not supported by PMenuItem class
   * @param me the element to insert
   * @param index the index of the element which will be replaced
   */
  public void insertMenu(MenuElement me, int index);

  /**
   * Removes the specified element from this menu element's 
   * submenu list.
   * All menu elements are supported.
   * It is not supported by PMenuItem class
   * @param me the element to remove
   * @return <code>true</code> if this element was removed,
   * <code>false</code> otherwise
   */
  public boolean removeMenu(MenuElement me);

  /**
   * Removes the submenu element at the specified position 
   * from this menu element's submenu list.
   * All menu elements are supported.
   * It is not supported by PMenuItem class
   * @param index the index of the element to remove
   * @return <code>true</code> if this element was removed,
   * <code>false</code> otherwise
   */
  public boolean removeMenu(int index);

  /**
   * Gets the element with specified index from the submenu 
   * list.
   * All menu elements are supported.
   * It is not supported by PMenuItem class
   * @param index the position of the element in the list
   * @return the element with specified position in the submenu
   *         list
   */
  public MenuElement getMenu(int index);

  /**
   * Gets the index of the specified element in the submenu list.
   * All menu elements are supported.
   * It is not supported by PMenuItem class
   * @param me the element to find its index
   * @return the index of the specified element if found, 
   * -1 otherwise
   */
  public int getMenuIndex(MenuElement me);

  /**
   * Gets the number of elements in the submenus list.
   * All menu elements are supported.
   * It is not supported by PMenuItem class
   * @return the number of elements in the submenus list
   */
  public int getMenuCount();

  /**
   * Returns this element's parent submenu.
   * All menu elements are supported.
   * It is not supported by PMenuItem class
   * @return the parent submenu element
   */
  public MenuElement getParentMenu();

  /**
   * Sets this element's new parent submenu.
   * All menu elements are supported.
   * It is not supported by PMenuItem class
   * @param pmn the new parent submenu element
   */
  public void setParentMenu(MenuElement pmn);

  /**
   * Returns whether the given element is ancestor of this element or is it the root.
   * @param pm the element to be checked
   */
  public boolean isAncestorMenuOf(MenuElement pm);

  /**
   * Returns the monitor that this menu element uses when doing any structure changes to its sublist.
   * @return the monitor that this menu element uses when doing any structure changes to its sublist
   */
  public Object getMenuLock();

  /**
   * Returns the level of nesting of this element in the menu trees hierarchy.
   * @return the level of nesting of this element in the menu trees hierarchy
   */
  public int getMenuLevel();

  /**
   * Returns this element's root menu.
   * All menu elements are supported.
   * It is not supported by PMenuItem class
   * @return this element's root menu
   */
  public MenuElement getMenuRoot();

  /**
   * Returns the container component of this element.
   * All menu elements are supported.
   * @return the container component for this element
   */
  public PComponent getContainer();

  /**
   * Sets new container component for this element.
   * Some changes in this and sub elements property values
   * may be needed in order to ensure that changing
   * container component state will be possible and correct.
   * All menu elements are supported.
   * @param comp the new container component
   */
  public void setContainer(PComponent comp);

  /**
   * Returns the submenu that represents this component.
   * Never null for PMenu. Always null for PMenuItem.
   * All menu elements are supported.
   * It is not supported by PMenuItem class
   * @return the submenu that represents this component
   */
  public PPopupMenu getSubPopup();

  /**
   * Returns true if this element is a menu element and has
   * submenu.
   * All menu elements are supported. Return always false in a PMenuItem class. 
   * It is not supported by PMenuItem class
   * @return true if this element is menu; false otherwise.
   */
  public boolean isMenu();


  /**
   * Returns true if this menu item is actually a separator.
   * All menu elements are supported. Return always false in a
   * PMenu class.
   * This method always has empty implementation in PMenu class.
   * @return true if this is a separator; false otherwise.
   */
  public boolean isSeparator();

  /**
   * Get the current text of this element.
   * All menu elements are supported.
   * @return the current text for this element
   */
  public String getText();

  /**
   * Sets new text for this element.
   * All menu elements are supported.
   * @param text the new text for this element
   */
  public void setText(String text);

  /**
   * Returns the current icon of this element.
   * All menu elements are supported.
   * @return the current icon for this element
   */
  public Image getIcon();

  /**
   * Sets the new icon of this element.
   * All menu elements are supported.
   * @param ico the new icon for this element
   */
  public void setIcon(Image ico);

  /**
   * Returns the dataobject that was set to this element.
   * All menu elements are supported.
   * @return the dataobject that was set to this element
   */
  public Object getData();

  /**
   * Sets new dataobject to this element. Could have some
   * use if the engine must associate this element with
   * some other externally visible class.
   * All menu elements are supported.
   * @param data the new dataobject for this element
   */
  public void setData(Object data);

  /**
   * Gets the action that is associated to this menu element.
   * All menu elements are supported.
   * @return the set action
   */
  public Action getAction();

  /**
   * Sets new action that will represent this element instance.
   * Association is tight. If then some action event procedure is dispatched
   * to the action object it will send notifications to this menu elements too.
   * Thus the menu elements may observe the action state.
   * All menu elements are supported.
   * @param tracer the action to be put instead of the old one for this element
   */
  public void setAction(Action tracer);

  /**
   * Adds an action listener interested in menu element action
   * events to the action listeners list.
   * All menu elements are supported.
   * @param listener the listener
   */
  public void addActionListener(ActionListener listener);

  /**
   * Removes an action listener interested in menu element action
   * events to the action listeners list.
   * All menu elements are supported.
   * @param listener the listener
   */
  public void removeActionListener(ActionListener listener);

  /**
   * Performs the action of this element.
   * All menu elements are supported.
   */
  public void perform();

  /**
   * Indicates whether this element is enabled - can be
   * traversed and selected.
   * All menu elements are supported.
   * @return <code>true</code> if this element is enabled,
   * <code>false</code> otherwise
   */
  public boolean isEnabled();

  /**
   * Enables or disables this element.
   * All menu elements are supported.
   * @param state sets the state of enabled to <code>true</code> or
   * <code>false</code>
   */
  public void setEnabled(boolean state);

  /**
   * Returns Vector containing all sub menu elements (all elements
   * in the whole menu hierarchy tree).
   * All menus are supported.
   * It is not supported by PMenuItem class
   * @return Vector containing all sub menu elements
   */
  public Vector getAllMenus();

  /**
   * Removes any other elements from this element's submenu.
   * All menu elements are supported.
   * It is not supported by PMenuItem class
   */
  public void removeAllMenus();

  /**
   * Gets the first menu item that has the same text.
   * All menu elements are supported.
   * It is not supported by PMenuItem class
   * @param name first menu item's specified text
   */
  public MenuElement getMenu(String name);

  /**
   * Gets the first menu item that has the same icon.
   * All menu elements are supported.
   * It is not supported by PMenuItem class
   * @param img first menu item's specified icon
   */
  public MenuElement getMenu(Image img);

  /**
   * Gets the first menu item that has the same associated action.
   * All menu elements are supported.
   * It is not supported by PMenuItem class
   * @param act first menu item's specified action
   */
  public MenuElement getMenu(Action act);

  /**
   * All the resources of this elements are gracefully removed,
   * all array fields are nulled.
   * All menu elements are supported.
   */
  public void dispose();

  /**
   * Tells all sub menu elements in this' subtree that they should
   * create their containers at renderers requests.
   * All menu elements are supported. 
   */
  public void createSubPopup();
}
