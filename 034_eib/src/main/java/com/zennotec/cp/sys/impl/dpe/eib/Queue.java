package com.zennotec.cp.sys.impl.dpe.eib;

import java.util.LinkedList;

/**
 * The frame queue of the {@link GroupAddressFilter}: frames are taken from the head, service
 * frames go in at the head. A null element is kept like any other and wakes a waiting taker.
 */
public class Queue {

  private final LinkedList list = new LinkedList();

  /**
   * Appends the element, which may be null.
   */
  public synchronized void enqueue(Object o) {
    list.addLast(o);
    notifyAll();
  }

  /**
   * Puts the element at the head, ahead of the others.
   */
  public synchronized void insert(Object o) {
    list.addFirst(o);
    notifyAll();
  }

  /**
   * Takes the head, waiting for one while the queue is empty.
   *
   * @param timeout the longest wait in milliseconds
   * @return the head, or null after the timeout or an interrupt
   */
  public synchronized Object dequeue(int timeout) {
    long end = System.currentTimeMillis() + timeout;
    while (list.isEmpty()) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) {
        return null;
      }
      try {
        wait(left);
      } catch (InterruptedException e) {
        return null;
      }
    }
    return list.removeFirst();
  }

  /**
   * Takes the head without waiting.
   *
   * @return the head, or null when the queue is empty
   */
  public synchronized Object getNextElement() {
    return list.isEmpty() ? null : list.removeFirst();
  }
}
