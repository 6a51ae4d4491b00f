package com.zalnoren.mgui.utils;

import com.zalnoren.mgui.Recyclable;
import com.zalnoren.mgui.Recycler;

/**
 * Class Queue represents the simple model of a collection, a queue. It is easy new empty queue to be instantiated
 * and elements to be put into queue.
 * It is growing the queue automatically while it is necessary.
 * This class has been extended by instances recycling mechanism and usings some ways to extracting of the elements away from the queue.
 */
public class Queue implements Recyclable {

  /**
   * The fast-access array with the elements of this queue.
   *
   * @see #CUR_MAX
   */
  public Object[] queue = null;

  /**
   * The position where the next element is appended at the head.
   */
  public int head = 0;

  /**
   * The position of the first element to be removed.
   */
  public int tail = 0;

  /**
   * The number of elements in this queue.
   */
  public int length = 0;

  /**
   * The current size of the array of elements of this queue.
   */
  public int CUR_MAX = START_MAX_DATA;
 /**
   * This is the start default size of the fast-access array of elements for this queue.
   *
   * The default is 50 and can be changed with the "mgui.queue.initmax" system property
   * (change of default may cause more memory usage).
   */
  public static final int START_MAX_DATA = Integer.getInteger("mgui.queue.initmax", 50);

  /**
   * Ring buffer: tail is the first element, head is the next slot for append at head, and head ==
   * tail means empty. remove(Object) can leave null holes, which length does not count.
   */
  public Queue() {
    this(-1);
  }

  /**
   * Constructs a Queue without any elements.
   *
   * @param maxSize - <code>int</code> the number of elements the queue can hold before growing,
   * or a non-positive value for the default size.
   */
  public Queue(int maxSize) {
    changeMax(maxSize);
  }

  private Queue changeMax(int maxSize) {
    if (maxSize > 0) {
      // One spare slot: a maxSize of 10 gives 11 slots.
      CUR_MAX = (maxSize) + 1;
    } else {
      CUR_MAX = START_MAX_DATA;
    }

    queue = new Object[CUR_MAX];
    return this;
  }

  public static final Queue getNewQueue(int max) {
    Queue queue = (Queue) Recycler.getRecycled(Queue.queueClass == null ? (Queue.queueClass = loadClass("com.zalnoren.mgui.utils.Queue")) : Queue.queueClass);
    // A pooled queue gets a new array of the asked size from changeMax().
    return (queue == null ? new Queue(max) : queue.changeMax(max));
  }

  public static final Queue getNewQueue() {
    return getNewQueue(-1);
  }

  /**
   * Clears the elements of this queue.
   */
  public void clear() {
    if(tail != head) {
      // When the contents wrap past the array end, two runs are nulled: 0..head and tail..end.
      if (tail < head) {
        fillArray(queue, tail, head - tail, null);
      } else {
        fillArray(queue, 0, head, null);
        fillArray(queue, tail, CUR_MAX - tail, null);
      }
    }

    head = 0;
    tail = 0;
    length = 0;
  }

  /**
   * Resets the positions without clearing the array elements.
   */
  public void justEmpty() { // just empty
    head = 0;
    tail = 0;
    length = 0;
  }

  /**
   * Makes fast filling of the array elements with one-value object.
   * All elements in the given range will be set to the same value.
   *
   * @param array - Object[]
   * @param start - int
   * @param length - int
   * @param value - Object
   */

  public static void fillArray(Object[] array, int start, int length, Object value) {
    // array[start] is written even when length is 0.
    array[start] = value;
    // On each iteration the length is doubled
    // with time algorithm o(log N)
    for (int len = 1; len < length;) {
      int len2 = 2 * len;
      // Do not need more then length - remember last copied
      len2 = (len2 > length)
              ? length
              : len2;
      // Each copy doubles the filled prefix. For length 10 it copies 1, 2, 4, then 3 elements.
      System.arraycopy(array, start, array, start + len, len2 - len);
      len = len2;
    }
  }
  
  /**
   * Appends data into this queue.
   *
   * @param o - Object
   * @param atHead - boolean <code>true</code> to append at the head,
   * <code>false</code> to put the element before the tail.
   */
  public void append(Object o, boolean atHead) {

    // The queue should be there if not recycled
    if (queue == null) {
      // The array is null after recycling, so it is made again here.
      queue = new Object[CUR_MAX];
    }

    if (atHead) {
      queue[head++] = o;

      head = head >= CUR_MAX ? 0 : head;
    } else {
      // Inserting before tail wraps 0 to CUR_MAX - 1.
      tail = --tail == -1 ? CUR_MAX - 1 : tail;
      queue[tail] = o;
    }

    length++;

    // After an append, head meeting tail means no slot is free. Head == tail would read as empty,
    // so the array must grow or be compacted now.
    if (head == tail) {
      expandQueue();
    }
  }

  /**
   * Looks for the first element of this queue without removing it.
   * The element is not removed from this queue - the queue is unchanged.
   *
   * @return the first Object into the Queue, or <code>null</code> if it is empty.
   * @see #remove
   */
  public Object peek() {
    // A null hole left at tail is returned as it is.
    return (tail == head) ? null : queue[tail];
  }

  /**
   * Removes the first element of this queue.
   *
   * @return the removed element, or <code>null</code> if the queue is empty.
   */

  public Object remove() {

    if (tail == head) {
      return null;
    }

    while (queue[tail] == null) {
      tail++;
      tail = tail >= CUR_MAX ? 0 : tail;
      if (tail == head) {
        return null;
      }
    }

    Object o = queue[tail];
    queue[tail] = null;

    tail++;

    tail = tail >= CUR_MAX ? 0 : tail;

    length--;

    return o;
  }

  /**
   * Makes  check over this queue whether it contains the given Object-element.
   *
   * @return true or false whether the given element is into the queue.
   * @param t Object the element for searching after.
   */
  public boolean contains(Object t) {
    if(t == null) {
      return false;
    }

    // Matches by identity, not equals().
    for (int i = tail; i != head; i = (i == CUR_MAX - 1) ? 0 : i + 1) {
      if (t == queue[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Makes iteration over the queue and collects its non-null elements.
   *
   * @return the array with the elements of this queue with length = length
   */
  public Object[] getElements() {
    // Sized by length, so null holes are skipped.
    Object[] results = new Object[length];
    int count = 0;

    for (int i = tail; i != head; i = (i == CUR_MAX - 1) ? 0 : i + 1) {
      Object q = queue[i];

      if(q != null) {
        results[count++] = q;
      }
    }

    return results;
  }

  /**
   * Makes iteration over the queue and remove the given object t.
   *
   * @return true or false (if removed)
   * @param t the element for searching for.
   */
  public boolean remove(Object t) {
    if(t == null) {
      return false;
    }

    for (int i = tail; i != head; i = i == CUR_MAX - 1 ? 0 : i + 1) {
      if (t == queue[i]) {
        queue[i] = null;

        // Only removing the tail element moves tail. Any other removal leaves a hole between tail
        // and head.
        if (i == tail) {
          tail++;
          tail = tail >= CUR_MAX ? 0 : tail;
        }

        length--;
        return true;
      }
    }

    return false;
  }

  public boolean isEmpty() {
    return tail == head;
  }

  /**
   * Removes the element placed at the given array index of this Queue.
   *
   * @param index int the array index of the element that needs to be removed from this Queue.
   */
  public void removeRealAt(int index) {
    if (tail == head) {
      return;
    }

    queue[index] = null;

    if (index == tail) {
      tail++;
      tail = tail >= CUR_MAX ? 0 : tail;
    }

    length--;
  }

  /**
   * Expands the queue when it is almost full, otherwise removes the holes in it.
   */
  private void expandQueue() {
    // Grows when free slots are at most a tenth. With 50 slots all used, 0 <= 5, so the array
    // grows to 50 + 2 * 16 = 82. Otherwise the only gaps are holes, which get compacted.
    if ((CUR_MAX - length) <= (CUR_MAX / 10)) {
      int newlen = CUR_MAX + Math.max(2 * (CUR_MAX / 3), 1);
      Object[] newPool = new Object[newlen];

      int newTail = 0;
      int newHead = 0;

      if (tail != 0) {
        // Wrapped contents: tail..end moves to the end of the new array and 0..head stays in
        // place. With tail 20 and 50 slots, newTail is 82 - 30 = 52.
        newTail = newlen - (CUR_MAX - tail);
        System.arraycopy(queue, tail, newPool, newTail, CUR_MAX - tail);
        System.arraycopy(queue, 0, newPool, 0, tail);
        newHead = head;
      } else {
        System.arraycopy(queue, 0, newPool, 0, CUR_MAX);
        // A tail of 0 means head wrapped to 0, so the whole array is copied in order and head
        // becomes 50.
        newHead = CUR_MAX;
      }

      CUR_MAX = newlen;
      queue = newPool;
      tail = newTail;
      head = newHead;
    } else {
      minimizeQueue();
    }
  }

  /**
   * Gets rid of all the holes into the queue
   */
  public void minimizeQueue() {
    // minimizing the queue by extract the blanks
    if (0 == length) {
      return;
    }

    // The slot at tail stays put. Later non-null entries slide back to close holes, and head ends
    // just past the last one.
    int startNewQueue = tail + 1;
    int current = startNewQueue >= CUR_MAX ? 0 : startNewQueue; // come to the zero
    for (int i = current; i != head; // make the one-direction
                  i = (i == CUR_MAX - 1) ? 0 : i + 1) {
      if (queue[i] != null) {
        if (i != current) {
          queue[current] = queue[i];
          queue[i] = null; // mark good for gc
        }

        current++;
        current = current >= CUR_MAX ? 0 : current;
    }
  }

    // the new queue ends here
    head=current;
  }

  public Object clone() {
    Queue queue = getNewQueue(CUR_MAX - 1);

    if (tail == head) {
      return queue;
    }

    if (tail < this.head) {
      // The live run or runs are copied to the same indexes, and the positions are copied after.
      System.arraycopy(this.queue, tail, queue.queue, tail, this.head - tail);
    } else {
      System.arraycopy(this.queue, 0, queue.queue, 0, this.head);
      System.arraycopy(this.queue, tail, queue.queue, tail, CUR_MAX - tail);
    }

    queue.tail = this.tail;
    queue.head = this.head;
    queue.length = this.length;

    return queue;
  }

  /**
   * The array is dropped here, and append() makes it again at START_MAX_DATA.
   */
  public void initCycle() {
    queue = null;
    head = 0;
    tail = 0;
    length = 0;
    CUR_MAX = START_MAX_DATA;
  }

  /**
   * The slots are nulled first, so a pooled queue holds no references to its old elements.
   */
  public void recycle() {
    // blank the all used elements
    clear();

    // just empty the queue reference
    this.queue = null;
  }

  public boolean disableRecycle() {
    return false;
  }

  /**
   * Cached class of this type, used as the recycling key.
   */
  static Class queueClass;

  /**
   * Loads the given class by his name.
   * @param String name the name of the class for loading.
   */
  static Class loadClass(String name) {
    //EXCLUDE:START
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cce) {
      throw new NoClassDefFoundError(cce.getMessage());
    }
    //EXCLUDE:END
  }
}
