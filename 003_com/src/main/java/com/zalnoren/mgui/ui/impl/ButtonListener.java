/*
 * Turns mouse, focus and mnemonic-key input into armed and pressed changes on one AbstractButton's
 * ButtonModel, and repaints the button on model and focus changes. A left press inside an enabled
 * button arms and presses it and requests focus, dragging toggles armed as the pointer leaves or
 * re-enters, and release clears both. Mnemonic keystrokes registered for the focused window do the
 * same through actionPerformed, and they are re-registered when the mnemonic property changes.
 * avoidRepaint and avoidFocusLost suppress stateChanged repaints and focusLost resets while the
 * listener itself is changing state.
 */
package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.ButtonModel;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;

/**
 * Listener for AbstractButton's commands, mouse events and property changes.
 */

public class ButtonListener implements FocusListener, MouseListener, MouseMotionListener,
    ChangeListener, PropertyChangeListener, ActionListener {

  /**
   * Kept so uninstallKeyboardActions can unregister exactly the keystrokes that were registered.
   */
  KeyStroke altPressed;
  KeyStroke altReleased;
  KeyStroke nonAltReleased;
  AbstractButton button;
  boolean avoidRepaint = false;
  boolean avoidFocusLost = false;

  /**
   * actionPerformed compares commands with ==, so it matches only events carrying these same
   * String instances, as registered in installKeyboardActions.
   */
  final static String PRESSED_CMD = "ButtonListener.ButtonPressed";
  final static String RELEASED_CMD = "ButtonListener.ButtonReleased";

  public ButtonListener(AbstractButton button) {
    this.button = button;
  }

  protected void checkOpacity(AbstractButton c) {
    // Opacity follows contentAreaFilled, so an unfilled button is painted as transparent.
    c.setOpaque(c.isContentAreaFilled());
  }

  public void installKeyboardActions(PComponent c) {
    int m = button.getMnemonic();
    // A mnemonic of 0 means none and registers nothing; Alt+key press presses, while Alt+key
    // release and plain key release both release.
    if (m != 0) {
      altPressed = KeyStroke.getKeyStroke(m, KeyEvent.ALT_MASK, false);
      altReleased = KeyStroke.getKeyStroke(m, KeyEvent.ALT_MASK, true);
      nonAltReleased = KeyStroke.getKeyStroke(m, 0, true);

      button.registerKeyboardAction(this, PRESSED_CMD, altPressed, PComponent.WHEN_IN_FOCUSED_WINDOW);
      button.registerKeyboardAction(this, RELEASED_CMD, altReleased, PComponent.WHEN_IN_FOCUSED_WINDOW);
      button.registerKeyboardAction(this, RELEASED_CMD, nonAltReleased, PComponent.WHEN_IN_FOCUSED_WINDOW);
    }
  }

  public void uninstallKeyboardActions(PComponent c) {
    // Each keystroke is unregistered only if set, so calling this twice, or before any install,
    // does nothing.
    if (nonAltReleased != null) {
      button.unregisterKeyboardAction(nonAltReleased);
      nonAltReleased = null;
    }
    if (altPressed != null) {
      button.unregisterKeyboardAction(altPressed);
      altPressed = null;
    }
    if (altReleased != null) {
      button.unregisterKeyboardAction(altReleased);
      altReleased = null;
    }
  }

  // ButtonModel listener

  public void stateChanged(ChangeEvent e) {
    AbstractButton b = (AbstractButton) e.getSource();
    // Set by mouseReleased while it clears a press that was dragged off, where the button already
    // looks unarmed.
    if (!avoidRepaint) {
      b.repaint();
    }
  }

  // FocusListener's methods
  public void focusGained(FocusEvent e) {
    AbstractButton button = (AbstractButton) e.getSource();
    button.repaint();
  }

  public void focusLost(FocusEvent e) {
    // Skipped while mousePressed requests focus, so a focus-lost event during that request cannot
    // undo the press just set.
    if (!avoidFocusLost) {
      AbstractButton button = (AbstractButton) e.getSource();
      ButtonModel model = button.getModel();
      if (model.isPressed() || model.isArmed()) {
        model.setArmed(false);
        model.setPressed(false);
      }
      button.repaint();
    }
  }



  // MouseMotionListener's methods
  public void mouseMoved(MouseEvent me) {
  }

  public void mouseDragged(MouseEvent me) {
    if (me.isConsumed()) {
      return;
    }
    AbstractButton b = (AbstractButton) me.getSource();
    ButtonModel m = b.getModel();
    // Only an active press tracks the pointer: dragging out disarms and dragging back in rearms,
    // changing the model only when the state differs.
    if (m.isPressed()) {
      boolean inside = b.contains(me.getPoint());
      if (m.isArmed() != inside) {
        m.setArmed(inside);
      }
    }
  }

  // MouseListener's methods
  public void mouseClicked(MouseEvent me) {
  }

  public void mousePressed(MouseEvent me) {
    if (me.isConsumed()) {
      return;
    }
    if (PGUIUtilities.isLeftMouseButton(me)) {
      AbstractButton b = (AbstractButton) me.getSource();
      // Presses outside the button's bounds are ignored.
      if (!b.contains(me.getPoint())) {
        return;
      }

      ButtonModel m = b.getModel();
      if (!m.isEnabled()) {
        // disabled button isn't affected by mouse
        return;
      }
      m.setArmed(true);
      m.setPressed(true);
      // request focus unless the button already has it and re-requesting is disabled
      if (PComponent.FOCUS_REREQUEST_ENABLED || !b.hasFocus()) {
        avoidFocusLost = true;
        try {
          b.requestFocus(false, PComponent.FOCUS_REREQUEST_ENABLED);
        } finally {
          avoidFocusLost = false;
        }
      }
    }
  }

  public void mouseReleased(MouseEvent me) {
    if (me.isConsumed()) {
      return;
    }
    AbstractButton b = (AbstractButton) me.getSource();
    ButtonModel m = b.getModel();
    // Pressed but not armed means the pointer was released off the button; the repaints from
    // clearing that state are skipped.
    avoidRepaint = m.isPressed() && !m.isArmed();
    m.setPressed(false);
    m.setArmed(false);
    avoidRepaint = false;
  }

  public void mouseEntered(MouseEvent me) {
  }

  public void mouseExited(MouseEvent me) {
  }

  public void propertyChange(PropertyChangeEvent e) {
    String propertyName = e.getPropertyName();

    if (propertyName.equals("mnemonic")) {
      // Old keystrokes are removed before the new mnemonic's are registered, so no stale binding
      // stays.
      uninstallKeyboardActions((AbstractButton) e.getSource());
      installKeyboardActions((AbstractButton) e.getSource());
    }
    if (propertyName.equals("contentAreaFilled")) {
      checkOpacity((AbstractButton) e.getSource());
    }
  }

  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();

    if (cmd == PRESSED_CMD || cmd == RELEASED_CMD) {
      ButtonModel m = button.getModel();
      if (cmd == PRESSED_CMD) {
        // Do nothing if the button is disabled.
        if (!m.isEnabled()) {
          return;
        }

        // A repeated press command while already pressed is ignored.
        if (m.isPressed()) {
          return;
        }

        // Simulate a press
        m.setArmed(true);
        m.setPressed(true);

        // request focus unless the button already has it and re-requesting is disabled
        if (PComponent.FOCUS_REREQUEST_ENABLED || !button.hasFocus()) {
          button.requestFocus(false, PComponent.FOCUS_REREQUEST_ENABLED);
        }
      } else { // Cmd == RELEASED_CMD
        // Do nothing if the button is disabled.
        if (!m.isEnabled()) {
          return;
        }

        // A release without a matching press is ignored.
        if (!m.isPressed()) {
          return;
        }
        m.setPressed(false);
        m.setArmed(false);
      }
    }
  }
}
