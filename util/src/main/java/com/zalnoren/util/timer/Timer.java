package com.zalnoren.util.timer;

/**
 * Timer service: notifies {@link TimerListener}s after a delay, once or periodically. A listener
 * holds at most one notification per event code; registering it again for the same event
 * replaces the pending one.
 */
public interface Timer {

  /** Time type: the listener is notified once. */
  public static final int NO_REPEAT = 0;

  /** Time type: the listener is notified every <code>time</code> milliseconds until removed. */
  public static final int REPEAT = 1;

  /**
   * Registers a listener.
   *
   * @param listener the listener to notify
   * @param priority the thread priority (1-10) the listener is called with
   * @param timeType {@link #NO_REPEAT} or {@link #REPEAT}
   * @param time the delay, and for {@link #REPEAT} the period, in milliseconds
   * @param event the event code passed to the listener
   */
  public void addNotifyListener(TimerListener listener, int priority, int timeType, long time,
      int event);

  /**
   * Notifies the listener once after the given number of seconds.
   */
  public void notifyAfter(TimerListener listener, int seconds, int event);

  /**
   * Notifies the listener once after the given number of milliseconds.
   */
  public void notifyAfterMillis(TimerListener listener, long millis, int event);

  /**
   * Removes the pending notification of the listener for the event code.
   */
  public void removeListener(TimerListener listener, int event);
}
