package com.zalnoren.util.hash;

/**
 * The synchronized variant of {@link HashIntObjNS}. Scans of the public slot arrays must hold
 * the lock of the table to see a consistent state.
 */
public class HashIntObjS extends HashIntObjNS {

  public HashIntObjS(int capacity) {
    super(capacity);
  }

  public synchronized Object get(int key) {
    return super.get(key);
  }

  public synchronized Object put(int key, Object value) {
    return super.put(key, value);
  }

  public synchronized Object remove(int key) {
    return super.remove(key);
  }

  public synchronized int size() {
    return super.size();
  }

  public synchronized void clear() {
    super.clear();
  }
}
