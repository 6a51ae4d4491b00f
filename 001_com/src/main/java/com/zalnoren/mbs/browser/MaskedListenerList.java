package com.zalnoren.mbs.browser;

/**
 * Listeners are stored as (class, listener) pairs in one flat array. maskList holds one int per
 * pair, so the mask of the pair at slot i is at index i / 2. add and remove always build new
 * arrays instead of shifting elements in place.
 */
class MaskedListenerList {
  // An empty list we can use, to avoid instantiating extra objects.
  private final static Object[] EmptyList = new Object[0];
  /** An array of (class, listener) pairs */
  protected transient Object[] listenerList = EmptyList;
  protected transient int[] maskList = null; // the mask of each (class, listener) pair


  public Object[] getListenerList(){return listenerList;}
  public int[] getMaskList(){return maskList;}
  /**
   * Each listener uses two slots, so an array of length 6 holds 3 listeners.
   */
  public int getListenerCount(){return listenerList.length / 2;}

/**
 * counts the number of listeners of a specified class.
 *
 * @param listener Class
 * @return int
 */
  public int getListenerCount(Class listener) {
    int count = 0;
    Object[] list = listenerList;
   // Stepping by 2 visits only the class slots. Matching is by identity, so listeners registered
   // under a subclass are not counted.
   for (int i = 0; i < list.length; i+=2) {
      if (listener == (Class)list[i]) {
        count++;
      }
    }
    return count;
  }

/**
 * Adds a listener of the given class together with its mask.
 *
 * @param t Class
 * @param l Object
 * @param mask int
 */
  public synchronized boolean add(Class t, Object l, int mask) {
    // A null listener is refused with false, while a listener of the wrong class throws.
    if (l == null) {
      // In an ideal world, we would do an assertion here
      // to help developers know they are probably doing
      // something wrong
      return false;
    }
    if (!t.isInstance(l)) {
      throw new IllegalArgumentException("Listener "+l+" is not instance of "+t);
    }

    // Identity with the shared empty array marks the first add; maskList is still null at that
    // point.
    if (listenerList == EmptyList) {
      // if this is the first listener added,
      // initialize the lists
      listenerList = new Object[] { t, l };
      maskList = new int[]{mask};
    } else {
      // Otherwise copy the array and add the new listener
      int i = listenerList.length;
      // With 2 pairs (length 4), the new pair goes to slots 4 and 5 and its mask to index 2,
      // keeping both arrays aligned.
      Object[] tmp = new Object[i+2];
      System.arraycopy(listenerList, 0, tmp, 0, i);

      tmp[i] = t;
      tmp[i+1] = l;

      i = maskList.length;
      int tmpMask[] = new int[i+1];
      System.arraycopy(maskList, 0, tmpMask, 0, maskList.length);
      tmpMask[i] = mask;
      // Both fields are assigned only after the new arrays are complete.
      listenerList = tmp;
      maskList = tmpMask;
    }
    return true;
  }

/**
 * remove is synchronized to avoid conflict with add and
 * other remove methods.
 *
 * @param t Class
 * @param l Object
 */
  public synchronized boolean remove(Class t, Object l) {
    if (l ==null) {
      // In an ideal world, we would do an assertion here
      // to help developers know they are probably doing
      // something wrong
      return false;
    }
    if (!t.isInstance(l)) {
      throw new IllegalArgumentException("Listener "+l+" is not instance of "+t);
    }

    // Is l on the list?
    int index = -1;
    // Searching from the end removes the most recently added match first when duplicates exist.
    // The class must be identical and the listener equal by equals.
    for (int i = listenerList.length - 2; i >= 0; i-=2) {
      if ( (listenerList[i] == t) &&
          (listenerList[i+1].equals(l) == true)) {
        index = i;
        break;
      }
    }
    // If so,  remove it
    if (index != -1) {
      Object[] tmp = new Object[listenerList.length-2];
      // Copy the list up to index
      System.arraycopy(listenerList, 0, tmp, 0, index);
      // Copy from two past the index, up to
      // the end of tmp (which is two elements
      // shorter than the old list)
      if (index < tmp.length) {
        // Example: length 6 and index 2 give tmp length 4, and slots 4..5 move to 2..3. This is
        // skipped when the removed pair was last.
        System.arraycopy(listenerList, index+2, tmp, index, 
        tmp.length - index);
      }
      // set the listener array to the new array or the empty list
      listenerList = (tmp.length == 0) ? EmptyList : tmp;
      
      
      // Removing the last pair restores the initial state (shared empty array, null masks), so the
      // next add takes the first-listener branch.
      if(listenerList == EmptyList)
       maskList = null;
      else
      {
       int[] temp = new int[maskList.length - 1];
       // The pair at slot 4 has its mask at index 2.
       int splitIndex = index / 2;
       System.arraycopy(maskList, 0, temp, 0, splitIndex);
       if(splitIndex < maskList.length -1)
       {
        System.arraycopy(maskList, splitIndex +1, temp, splitIndex, 
        temp.length - splitIndex);
       }
       maskList = temp;
      }
       
      return true;
    }
    return false;
  }
  
  public synchronized void removeAllListeners()
  {
      for(int i=0; i< listenerList.length; i++)
          listenerList[i] = null;
      
      // The old array's slots are cleared first, so anyone still holding that array sees nulls.
      listenerList = EmptyList;

  }




}
