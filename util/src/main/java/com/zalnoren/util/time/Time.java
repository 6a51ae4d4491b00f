package com.zalnoren.util.time;

/**
 * Native time stamps: a monotonic millisecond tick count that does not jump when the
 * wall clock is set.
 */
public final class Time {

  private Time() {
  }

  /**
   * Returns the tick count in milliseconds from an arbitrary fixed origin.
   */
  public static long getTick() {
    return System.nanoTime() / 1000000L;
  }
}
