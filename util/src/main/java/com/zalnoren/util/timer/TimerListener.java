package com.zalnoren.util.timer;

/**
 * Receives the notifications of a {@link Timer}.
 */
public interface TimerListener {

  /**
   * Called by the timer thread when a notification is due.
   *
   * @param event the event code the listener was registered with
   */
  public void timer(int event);
}
