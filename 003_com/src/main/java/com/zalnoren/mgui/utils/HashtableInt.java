package com.zalnoren.mgui.utils;

/**
 * Open addressing with links in next. -1 marks an empty slot. 0..length-1 marks a live slot
 * linking to the next slot of its chain. Values of length or more mark a deleted slot whose link
 * plus length is kept, so chains through it survive.
 */
public class HashtableInt {
   /**
    * This reprecents the load factor of this table - the percent of its use.
    */
   static final float LOAD_FACTOR = 0.75f;

   private int VALUE_INVALID = -1;
   public int[] keys;
   public int[] values;

   public int[] next;

   /**
    * The count of elements at which the table is rehashed.
    */
   private int limit;


   /**
    * This reprecents the load factor of this table - the percent of its use.
    */
   private double loadFactor;

   /**
    * This reprecents the count of the elements of this table.
    */
   private int count = 0;

   /**
    * This reprecents the step of the forward looking for vacant elements.
    */
   private int step = 499979;

   public HashtableInt(int initialCapacity) {
      this(initialCapacity, LOAD_FACTOR, -1);
   }

   public HashtableInt(int initialCapacity, int invalidValue) {
      this(initialCapacity, LOAD_FACTOR, invalidValue);
   }

   public HashtableInt(int initialCapacity, double loadFactor, int invalidValue) {
      if (initialCapacity < 0) {
         throw new IllegalArgumentException("Invalid hashtable capacity: " + initialCapacity + ".");
      }

      this.VALUE_INVALID = invalidValue;

      // A zero capacity means 101.
      initialCapacity = initialCapacity == 0 ? 101 : initialCapacity;

      if (loadFactor < 0) {
         throw new IllegalArgumentException("Invalid load factor: " + loadFactor + ".");
      } else if (loadFactor > 1) {
        loadFactor = 1;
      }

      this.loadFactor = loadFactor;

      // 101 slots at 0.75 give a limit of 75 entries.
      this.limit = (int) (initialCapacity * loadFactor);
      this.count = 0;

      this.keys = new int[initialCapacity];
      this.values = new int[initialCapacity];
      this.next = new int[initialCapacity];

      for (int i = 0; i < initialCapacity; i++) {
         keys[i] = 0;//strict define the empty slots
         next[i] = -1;
      }
   }

   public synchronized void put(int key, int value) {
      // The invalid value is what get() and remove() return for a missing key, so it cannot be
      // stored.
      if (value == VALUE_INVALID) {
         throw new IllegalArgumentException("Trying to put an invalid value:" + value);
      }

      // The rehash runs before the insert, so the new entry lands in the grown table.
      if (count >= limit) {
         rehash();
      }

      if (_put(key, value)) {
         count++;
      }
   }

   public synchronized int get(int key) {
      int pos = find(key);
      return pos == -1 ? VALUE_INVALID : values[pos];
   }

   public synchronized int remove(int key) {
      int idx = find(key);
      if (idx == -1) {
         return VALUE_INVALID;
      }

      // With 101 slots, a link of 7 becomes 108. find() then skips this key but still follows the
      // chain to 7.
      next[idx] += next.length; // mark the slot as deleted while keeping the chain for searching
      count--;
      int result = values[idx];
      values[idx] = VALUE_INVALID;
      return result;
   }

   public synchronized void removeAll() {
      for (int i = 0; i < values.length; i++) {
         values[i] = VALUE_INVALID;
         keys[i] = 0;
         next[i] = -1;
      }
      count = 0;
   }

   public void rehash() {
       int oldKeys[] = keys;
       int oldValues[] = values;
       int oldNext[] = next;

       // 101 slots grow to 203.
       int newCapacity = keys.length * 2 + 1;
       int newKeys[] = new int[newCapacity];
       int newValues[] = new int[newCapacity];
       int newNext[] = new int[newCapacity];

       for (int i = 0; i < newNext.length; i++) {
         newNext[i] = -1;
       }

       keys = newKeys;
       values = newValues;
       next = newNext;

       for (int i = 0; i < oldNext.length; i++) {
          // Only live slots are carried over. Deleted and empty slots are dropped, along with
          // their chains.
          if (oldNext[i] < 0 || oldNext[i] >= oldNext.length) {
            continue;
          }

          _put(oldKeys[i], oldValues[i]);
       }
       limit = (int) (newCapacity * loadFactor);
   }

   public synchronized int size() {
       return count;
   }

   private int find(int key) {
      // Clearing the sign bit keeps the index non-negative for negative keys.
      int i = (key & 0x7FFFFFFF) % keys.length;
      int j = 0; // overflow control

      while (next[i] >= 0) {
         if (keys[i] == key && next[i] < next.length) {
            return i;
         }

         i = next[i];
         if (i >= next.length) {
            i -= next.length; // the slot was deleted, follow its chain
         }

         j++;
         // Stops after length hops, so a table with no empty slot cannot loop forever.
         if (j > next.length) {
            return -1; // Loop due to the absence of empty places
         }
      }

      return -1;
   }

   private boolean _put(int key, int value) {
      int index = find(key);
      if (index != -1) {
         values[index] = value;
         return false;
      }

      index = (key & 0x7FFFFFFF) % keys.length;

      // Walks to the first slot that is empty or deleted along the chain.
      while (next[index] >= 0 && next[index] < next.length) {
         index = next[index];
      }

      keys[index] = key;
      values[index] = value;

      if (next[index] < 0) {
         next[index] = (index + step) % next.length;
      } else {
         // Reusing a deleted slot: subtracting length restores its old link, keeping the chain
         // through it intact.
         next[index] -= next.length; // A deleted was here cancel it and adjust
      }

      return true;
   }
}
