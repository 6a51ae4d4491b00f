/*
 * Drives a real TimerImpl with sleeps. A one-shot notification must fire once with its event code,
 * a second registration for the same listener and event must replace the first, and a repeating
 * one must stop once removed. Each test gets a new timer, and close stops its thread after the
 * test.
 */
package com.zalnoren.util.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class TimerImplTest {

  private final TimerImpl timer = new TimerImpl();

  private static class Counter implements TimerListener {
    final AtomicInteger count = new AtomicInteger();
    volatile int lastEvent;

    public void timer(int event) {
      lastEvent = event;
      count.incrementAndGet();
    }
  }

  @After
  public void close() {
    timer.close();
  }

  @Test
  public void firesOnceWithItsEvent() throws Exception {
    Counter c = new Counter();
    timer.addNotifyListener(c, 5, Timer.NO_REPEAT, 30, 7);
    // 300 ms leaves ample slack for the 30 ms delay, and the test still expects exactly one call.
    Thread.sleep(300);
    assertEquals(1, c.count.get());
    assertEquals(7, c.lastEvent);
  }

  @Test
  public void registeringAgainReplacesThePendingNotification() throws Exception {
    Counter c = new Counter();
    timer.notifyAfterMillis(c, 100, 0);
    // The 100 ms entry is cancelled, so nothing fires by 200 ms and exactly one call has happened
    // by 700 ms.
    timer.notifyAfterMillis(c, 400, 0);
    Thread.sleep(200);
    assertEquals(0, c.count.get());
    Thread.sleep(500);
    assertEquals(1, c.count.get());
  }

  @Test
  public void firesPeriodicallyUntilRemoved() throws Exception {
    Counter c = new Counter();
    // A 20 ms period gives about 15 calls in 300 ms; only 3 are required.
    timer.addNotifyListener(c, 1, Timer.REPEAT, 20, 3);
    Thread.sleep(300);
    timer.removeListener(c, 3);
    Thread.sleep(50); // a call already under way when removed may still end
    int fired = c.count.get();
    assertTrue("fired " + fired, fired >= 3);
    Thread.sleep(200);
    // No calls may arrive in the 200 ms after removal.
    assertEquals(fired, c.count.get());
  }
}
