package com.zalnoren.mgui.menu;

import com.zalnoren.mgui.PLabel;

/**
 * This class shall be subclassed in order to create a custom
 * representation for the PMenuBars.
 * Custom representations are set to it via setRenderer
 * method  of the PMenuBar component
 * This may be useful in extreme cases like if the menu
 * items shall pe presented in some animated way.
 * In simple cases the representing object may be an image or a 
 * string.
 * @see PMenuBar
 */
public abstract class MenuBarRenderer extends PLabel {

  /**
   * Sets the selected state.
   * @param sel <code>true</code> to set the state to selected,
   * <code>false</code> otherwise
   */
  public abstract void setSelected(boolean sel);

  /**
   * Gets the selected state.
   * @return <code>true</code> if this component is selected,
   * <code>false</code> otherwise
   */
  public abstract boolean isSelected();

  /**
   * Gets the represented MenuElement.
   * @return the menu element that is being represented
   */
  public abstract MenuElement getMenuElement();
}
