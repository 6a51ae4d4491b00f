/*
 * Keeps pending notifications in a queue ordered by due tick, and maps each listener-and-event key
 * to its one live entry. A new registration or a removal marks the old entry cancelled instead of
 * searching the queue. The daemon thread started in the constructor sleeps until the head is due,
 * discards cancelled heads, requeues periodic entries and calls each listener outside the lock.
 * Every shared field is guarded by lock, and close nulls thread to end the loop.
 */
package com.zalnoren.util.timer;

import com.zalnoren.util.time.Time;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * The {@link Timer} service: one thread calls the listeners in the order their notifications
 * fall due, each with the priority it was registered with.
 */
public class TimerImpl implements Timer, Runnable {

  private final Object lock = new Object();
  private final PriorityQueue<Entry> queue = new PriorityQueue<Entry>();
  /**
   * A cancelled entry leaves this map at once but stays in the queue until it reaches the head.
   */
  private final Map<Key, Entry> entries = new HashMap<Key, Entry>();
  private Thread thread;
  /**
   * Ticks up on each enqueue, so entries with the same due tick run in the order they were queued.
   */
  private long seq;

  public TimerImpl() {
    thread = new Thread(this, "Timer");
    thread.setDaemon(true);
    thread.start();
  }

  public void addNotifyListener(TimerListener listener, int priority, int timeType, long time,
      int event) {
    // Thread.setPriority throws for values outside 1 to 10, so a priority of 0, for example,
    // becomes 5 here.
    if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
      priority = Thread.NORM_PRIORITY;
    }
    // A period of 0 or less makes the entry fire once, so REPEAT with time 0 also fires only once.
    Entry e = new Entry(new Key(listener, event), priority, timeType == REPEAT ? time : 0);
    synchronized (lock) {
      Entry old = entries.put(e.key, e);
      if (old != null) {
        // The replaced entry stays queued, but run discards it unrun once it reaches the head.
        old.cancelled = true;
      }
      // With a tick of 1000 and a time of 30, the entry falls due at 1030.
      e.due = Time.getTick() + time;
      e.seq = seq++;
      queue.add(e);
      // Wakes the thread so it recomputes its wait if the new entry is now the head.
      lock.notifyAll();
    }
  }

  public void notifyAfter(TimerListener listener, int seconds, int event) {
    // The long multiply keeps large counts from overflowing int; 3000000 seconds would exceed its
    // range.
    addNotifyListener(listener, Thread.NORM_PRIORITY, NO_REPEAT, seconds * 1000L, event);
  }

  public void notifyAfterMillis(TimerListener listener, long millis, int event) {
    addNotifyListener(listener, Thread.NORM_PRIORITY, NO_REPEAT, millis, event);
  }

  public void removeListener(TimerListener listener, int event) {
    synchronized (lock) {
      Entry old = entries.remove(new Key(listener, event));
      if (old != null) {
        old.cancelled = true;
      }
    }
  }

  /**
   * Stops the timer thread; pending notifications are dropped.
   */
  public void close() {
    synchronized (lock) {
      thread = null;
      entries.clear();
      queue.clear();
      lock.notifyAll();
    }
  }

  public void run() {
    Thread self = Thread.currentThread();
    while (true) {
      Entry e;
      synchronized (lock) {
        e = queue.peek();
        // Checked on each pass, including after every wait, so close stops the loop even while
        // entries are pending.
        if (thread != self) {
          return;
        }
        if (e == null || e.cancelled) {
          if (e != null) {
            queue.poll();
            continue;
          }
          try {
            lock.wait();
          } catch (InterruptedException ie) {
            return;
          }
          continue;
        }
        // A wait can end early through notifyAll or spuriously, so the loop re-examines the head
        // each time.
        long wait = e.due - Time.getTick();
        if (wait > 0) {
          try {
            lock.wait(wait);
          } catch (InterruptedException ie) {
            return;
          }
          continue;
        }
        queue.poll();
        if (e.period > 0) {
          // The next due tick counts from the previous one, not from now: due 1030 with period 20
          // gives 1050 even if the call ran at 1035.
          e.due += e.period;
          e.seq = seq++;
          queue.add(e);
        } else {
          // The entry is not cancelled and the lock is held, so the key still maps to this entry.
          entries.remove(e.key);
        }
      }
      // The same thread runs every listener, each at the priority it was registered with.
      self.setPriority(e.priority);
      try {
        // The call happens outside the lock, so a listener may add or remove notifications. A slow
        // listener delays every later one.
        e.key.listener.timer(e.key.event);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /** A listener and its event code; listeners are told apart by identity. */
  private static final class Key {
    final TimerListener listener;
    final int event;

    Key(TimerListener listener, int event) {
      this.listener = listener;
      this.event = event;
    }

    public int hashCode() {
      // Identity hashing matches the == test in equals, so listeners that are equal by equals()
      // still get separate keys.
      return System.identityHashCode(listener) * 31 + event;
    }

    public boolean equals(Object o) {
      return o instanceof Key && ((Key) o).listener == listener && ((Key) o).event == event;
    }
  }

  private static final class Entry implements Comparable<Entry> {
    final Key key;
    final int priority;
    final long period;
    long due;
    long seq;
    boolean cancelled;

    Entry(Key key, int priority, long period) {
      this.key = key;
      this.priority = priority;
      this.period = period;
    }

    public int compareTo(Entry o) {
      if (due != o.due) {
        return due < o.due ? -1 : 1;
      }
      // Equal only for the same entry, since every enqueue draws a new seq.
      return seq < o.seq ? -1 : (seq == o.seq ? 0 : 1);
    }
  }
}
