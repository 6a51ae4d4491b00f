package com.zalnoren.mgui.menu;

import com.zalnoren.mgui.Action;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.ButtonBorder;
import com.zalnoren.mgui.border.ColorBorder;
import com.zalnoren.mgui.border.CompoundBorder;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;

/**
 * Default MenuBarRenderer implementation.
 * It changes its border to a different type of border, depending on
 * whether the renderer is selected or unselected and on whether
 * 3D is enabled in the look and feel.
 *
 */
public class MenuBarRendererImpl extends MenuBarRenderer implements ActionListener {

  /**
   * The selected border.
   */
  protected AbstractBorder SELECTED_BORDER = null;

  /**
   * The unselected border.
   */
  protected AbstractBorder UNSELECTED_BORDER = null;

  /**
   * The represented selected state of this component.
   */
  protected boolean selected;

  /**
   * The represented menu element.
   */
  protected MenuElement me;

  /**
   * The parent bar component. 
   */
  protected PMenuBar parentBar;
  /**
   * Tick count of the last selected-to-unselected change; mouse events use it to ignore presses
   * that come just after it.
   */
  private long lastDeselectTime = 0;

  /**
   * Constructs a new instance of MenuBarRendererImpl.
   * @param bar The parent menu bar.
   * @param me The represented menu element.
   */
  public MenuBarRendererImpl(PMenuBar bar, MenuElement me) {
    this.parentBar = bar;
    this.me = me;
    Action a = me.getAction();
    setLinkedAction(a);
    // The element must have a non-null action. This renderer becomes its listener, so
    // actionPerformed runs when the action fires.
    a.addActionListener(this);

    boolean Is3d = LookAndFeel.getLFBoolean("Defaults", "3DEnabled");
    if (!Is3d) {
      int s = bar.getOrientation();
      // Orientations 1 and 3 give rev 1; rev chooses which alternating pair of the four
      // ColorBorder sides gets the foreground color.
      int rev = (s == 3 || s == 1) ? 1 : 0;
      // Is3d is false in this branch, so c is always the foreground color.
      Color c = Is3d ? null : LookAndFeel.getLFColor("Defaults", "Foreground");
      SELECTED_BORDER = new ColorBorder(rev == 0 ? c : null, rev == 1 ? c : null, rev == 0 ? c : null, rev == 1 ? c : null);
      UNSELECTED_BORDER = new EmptyBorder(1, 1, 1, 1);
    } else {
      SELECTED_BORDER = new CompoundBorder(new ButtonBorder(1), new EmptyBorder(2, 2, 2, 2));
      UNSELECTED_BORDER = new EmptyBorder(3, 3, 3, 3);
    }

    setBorder(UNSELECTED_BORDER);
    setBackgroundImage(null);
    setDragMaintained(false);
  }

  /**
   * Gets the selected state.
   * @return <code>true</code> if this component is selected,
   * <code>false</code> otherwise
   */
  public boolean isSelected() {
    return selected;
  }

  /**
   * Sets the selected state.
   * @param sel <code>true</code> to set the state to selected,
   * <code>false</code> otherwise
   */
  public void setSelected(boolean sel) {
    if (selected != sel) {
      // The time is recorded only when an item goes from selected to unselected.
      lastDeselectTime = selected ? PGUIUtilities.getTickCount() : lastDeselectTime;
      selected = sel;
      setBorder(selected ? SELECTED_BORDER : UNSELECTED_BORDER);
      if (selected) {
        // Performing the action reaches this renderer's actionPerformed, registered in the
        // constructor, which asks the parent bar to show the popup.
        me.getAction().perform();
        maintainListsKeyListener(true);
      } else {
        maintainListsKeyListener(false);
      }
    }
  }

  /**
   * Redirects the input of the lists of this element's popup and its
   * submenus' popups to the parent bar, or stops redirecting it.
   * @param sel <code>true</code> to redirect the input to the parent bar,
   * <code>false</code> to stop redirecting
   */
  private void maintainListsKeyListener(boolean sel) {
    if (me != null) {
      PPopupMenu pop = me.getSubPopup();
      if (pop != null) {
        PComponent list = pop.getList();
        if (list != null) {
          list.setRedirectDispatch(sel);
          list.setRedirectInput(sel ? parentBar : null);

          // Only the direct submenus of this element are redirected, not deeper levels, and only
          // when this element's own popup has a list.
          for (int i = me.getMenuCount() - 1; i >= 0; i--) {
            PPopupMenu pSubMenu = me.getMenu(i).getSubPopup();
            if (pSubMenu != null) {
              PComponent subList = pSubMenu.getList();
              if (subList != null) {
                subList.setRedirectDispatch(sel);
                subList.setRedirectInput(sel ? parentBar : null);
              }
            }
          }
        }
      }
    }
  }

  protected void processMouseEvent(MouseEvent event) {
    super.processMouseEvent(event);
    int evID = event.getID();
    switch (evID) {
      case MouseEvent.MOUSE_PRESSED: {
        // ignore events arriving shortly after this renderer was deselected
        if (PGUIUtilities.getTickCount() - lastDeselectTime >= 250) {
          // A press within 250 ticks of the last deselection leaves the state unchanged and is not
          // consumed.
          setSelected(!selected);
          event.consume(); // keep other components from receiving this event
        }
        break;
      }
      case MouseEvent.MOUSE_ENTERED: {
        // Only switches to this renderer when the bar already has a selected renderer and this one
        // is not selected.
        if (parentBar.getSelected() != null && !selected) {
          setSelected(true);
          event.consume(); // keep other components from receiving this event
        }
        break;
      }
    }
  }

  /**
   * Gets the represented MenuElement.
   * @return the menu element that is being represented
   */
  public MenuElement getMenuElement() {
    return me;
  }

  /**
   * Notified when teh action of this renderers' MenuElement was performed.
   */
  public void actionPerformed(ActionEvent e) {
    parentBar.showPopup(this);
  }

  /**
   * Deletes all stored resources and disposes this
   * component.
   */
  public void dispose() {
    // Repeat calls do nothing; the listener is removed before me is cleared, and
    // maintainListsKeyListener checks for a null me.
    if (!isDisposed()) {
      setLinkedAction(null);
      if (me.getAction() != null)
        me.getAction().removeActionListener(this);

      me = null;
      parentBar = null;
      SELECTED_BORDER = null;
      UNSELECTED_BORDER = null;

      super.dispose();
    }
  }

  /**
   * Indicates whether this component should be rendered 
   * from right to left, as the parent bar is.
   * @return <code>true</code> if the text should be displayed from
   * right to left, <code>false</code> otherwise
   */
  public boolean isRightToLeft() {
    return parentBar.isRightToLeft();
  }
}
