package com.zalnoren.util.hash;

/**
 * A hash table from int keys to objects, not synchronized. The slots are the public arrays
 * {@link #keys} and {@link #values}; a slot whose value is null is empty, so a scan of
 * <code>values</code> skipping nulls visits every stored value. Null values are not stored.
 */
public class HashIntObjNS {

  /** The keys of the slots; valid where the value is not null. */
  public int[] keys;
  /** The values of the slots; null marks an empty slot. */
  public Object[] values;

  private int size;
  private int threshold;
  private final float loadFactor;

  public HashIntObjNS(int capacity) {
    this(capacity, 0.75f);
  }

  public HashIntObjNS(int capacity, float loadFactor) {
    this.loadFactor = loadFactor > 0 && loadFactor <= 1 ? loadFactor : 0.75f;
    int length = 2;
    while (threshold(length) < capacity) {
      length <<= 1;
    }
    init(length);
  }

  private int threshold(int length) {
    return Math.min((int) (length * loadFactor), length - 1);
  }

  private void init(int length) {
    keys = new int[length];
    values = new Object[length];
    threshold = threshold(length);
  }

  private int slot(int key) {
    int h = key * 0x9E3779B9;
    return (h ^ (h >>> 16)) & (values.length - 1);
  }

  private int find(int key) {
    int mask = values.length - 1;
    for (int i = slot(key); values[i] != null; i = (i + 1) & mask) {
      if (keys[i] == key) {
        return i;
      }
    }
    return -1;
  }

  public Object get(int key) {
    int i = find(key);
    return i < 0 ? null : values[i];
  }

  /**
   * Stores the value under the key; a null value removes the key.
   *
   * @return the value that was stored under the key before, or null
   */
  public Object put(int key, Object value) {
    if (value == null) {
      return remove(key);
    }
    int mask = values.length - 1;
    int i = slot(key);
    for (; values[i] != null; i = (i + 1) & mask) {
      if (keys[i] == key) {
        Object old = values[i];
        values[i] = value;
        return old;
      }
    }
    keys[i] = key;
    values[i] = value;
    if (++size > threshold) {
      rehash();
    }
    return null;
  }

  /**
   * @return the value removed, or null when the key was not stored
   */
  public Object remove(int key) {
    int i = find(key);
    if (i < 0) {
      return null;
    }
    Object old = values[i];
    values[i] = null;
    size--;
    // move the following entries of the probe run back, so no run is broken by the hole
    int mask = values.length - 1;
    for (int j = (i + 1) & mask; values[j] != null; j = (j + 1) & mask) {
      int home = slot(keys[j]);
      boolean stays = i <= j ? (home > i && home <= j) : (home > i || home <= j);
      if (!stays) {
        keys[i] = keys[j];
        values[i] = values[j];
        values[j] = null;
        i = j;
      }
    }
    return old;
  }

  public int size() {
    return size;
  }

  public void clear() {
    for (int i = 0; i < values.length; i++) {
      values[i] = null;
    }
    size = 0;
  }

  private void rehash() {
    int[] oldKeys = keys;
    Object[] oldValues = values;
    init(oldValues.length << 1);
    size = 0;
    for (int i = 0; i < oldValues.length; i++) {
      if (oldValues[i] != null) {
        put(oldKeys[i], oldValues[i]);
      }
    }
  }
}
