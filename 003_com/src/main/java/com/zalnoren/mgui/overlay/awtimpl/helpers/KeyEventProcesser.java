package com.zalnoren.mgui.overlay.awtimpl.helpers;

import java.awt.event.KeyEvent;

/**
 * Interface that provides method for processing KeyEvents.
 */
public interface KeyEventProcesser {
  /**
   * Process the key event.
   * @param e KeyEvent to dispatch
   */
  public void processKeyEvent(KeyEvent e);
}
