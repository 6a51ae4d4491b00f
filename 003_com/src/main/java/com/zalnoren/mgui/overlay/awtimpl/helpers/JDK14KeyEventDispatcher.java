package com.zalnoren.mgui.overlay.awtimpl.helpers;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

/**
 * This is implementation of interface <code>java.awt.KeyEventDispatcher</code>
 * in JDK1.4.
 */
public class JDK14KeyEventDispatcher implements KeyEventDispatcher {
  KeyEventProcesser keyEventProcess;

  /**
   * Constructs an instance of this class.
   * @param process the instance of class that implements interface
   * <code>KeyEventProcesser</code>.
   */
  public JDK14KeyEventDispatcher(KeyEventProcesser process) {
    if (process == null) {
      // can not process key events if process instance is null
      throw new IllegalArgumentException("keyEventProcess can not be null");
    }
    keyEventProcess = process;
  }

  /**
   * Processes the KeyEvent.
   * @param e KeyEvent to dispatch
   * @return consumption state of the event. If event were consumed,
   * <code>true</code> is returned. <code>false</code> otherwise.
   */
  public boolean dispatchKeyEvent(KeyEvent e) {
    // process key event
    keyEventProcess.processKeyEvent(e);
    // Returning true tells the focus manager the event is finished and stops further dispatching,
    // so this is true only when the processor consumed the event.
    return e.isConsumed();
  }
}
