package com.zalnoren.mbs.impl.browser.core.render;

/**
 * Ident stack implementation. Used to hold pixel offsets from element borders.
 */
public class IdentStack {
  // local offset - represents child elements which has own coordinates
  public static final int IDENT_LOCAL = 0;
  // inherited offset from parent top border
  public static final int IDENT_INHERITED = 1;

  /** ident/coordinates data */
  private int[] offsets;
  /** data by element height */
  private int[] heights;
  /** (local | inherited) offsets */
  private int[] types;
  /** stack pointer */
  private int iPointer = -1;
  /** active array grow step */
  private int iGrowStep = -1;

  /**
   * All three arrays share one index, so entry i is the offset, height and type of the same level.
   * iGrowStep must be at least 1, or push cannot store a value once the initial capacity is used.
   */
  public IdentStack(int iInitialSize, int iGrowStep) {
    offsets = new int[iInitialSize];
    heights = new int[iInitialSize];
    types = new int[iInitialSize];
    this.iGrowStep = iGrowStep;
  }

  /**
   * Stack reset shortcut - equivalent to resetTo(-1).
   */
  public synchronized void reset() {
    iPointer = -1;
  }

  /**
   * Reset stack position to specified position (shortcut).
   */
  public synchronized void resetTo(int iPosition) {
    // No range check is made, and entries above the new position keep their old values. Moving the
    // pointer upward exposes whatever was last written there.
    iPointer = iPosition;
  }

  /**
   * Checks if stack is empty.
   * 
   * @return result of the checking
   */
  public synchronized boolean empty() {
    return (iPointer == -1) ? true : false;
  }

  /**
   * Get current stack size.
   */
  public synchronized int size() {
    return iPointer + 1;
  }

  /**
   * Get stack capacity.
   */
  public synchronized int capacity() {
    return offsets.length;
  }

  /**
   * Push data to the stack.
   * 
   * @param iOffset
   *          offset value
   * @param iHeight
   *          height value
   * @param iType
   *          ident type (local | inherited)
   */
  public synchronized void push(int iOffset, int iHeight, int iType) {
    // check if stack array capacity is enough
    iPointer++;
    // Grows only when the pointer reaches the array length, and by one grow step each time. For
    // example, capacity 4 with step 2 becomes 6, then 8.
    if (iPointer == offsets.length) {
      // not enough - enlarge it one grow step

      // --- expand offsets array
      int[] newOffsets = new int[offsets.length + iGrowStep];
      // Existing entries keep their indexes, so stored positions remain valid after growth.
      System.arraycopy(offsets, 0, newOffsets, 0, offsets.length);
      offsets = newOffsets;

      // --- expand heights array
      int[] newHeights = new int[heights.length + iGrowStep];
      System.arraycopy(heights, 0, newHeights, 0, heights.length);
      heights = newHeights;

      // --- expand types array
      int[] newTypes = new int[types.length + iGrowStep];
      System.arraycopy(types, 0, newTypes, 0, types.length);
      types = newTypes;
    }
    // save value
    offsets[iPointer] = iOffset;
    heights[iPointer] = iHeight;
    types[iPointer] = iType;
  }

  /**
   * Shrink stack size.
   */
  public synchronized void pop() {
    // Popping an empty stack does nothing, so the pointer never goes below -1.
    if (iPointer > -1) {
      iPointer--;
    }
  }

  /**
   * Set offset value to specified stack position
   */
  public synchronized void setOffset(int iPosition, int iValue) {
    // The position is checked only against capacity, not size, so slots above the pointer can be
    // written.
    offsets[iPosition] = iValue;
  }

  /**
   * Set height value to specified stack position
   */
  public synchronized void setHeight(int iPosition, int iValue) {
    heights[iPosition] = iValue;
  }

  /**
   * Set type value to specified stack position
   */
  public synchronized void setType(int iPosition, int iValue) {
    types[iPosition] = iValue;
  }

  /**
   * Get offset value from specified stack position
   */
  public synchronized int getOffset(int iPosition) {
    return offsets[iPosition];
  }

  /**
   * Get height value from specified stack position
   */
  public synchronized int getHeight(int iPosition) {
    return heights[iPosition];
  }

  /**
   * Get type value from specified stack position
   */
  public synchronized int getType(int iPosition) {
    return types[iPosition];
  }

  /**
   * Get last offset value
   */
  public synchronized int getLastOffset() {
    // The stack must not be empty. With the pointer at -1, the array access throws.
    return offsets[iPointer];
  }

  /**
   * Get last height value
   */
  public synchronized int getLastHeight() {
    return heights[iPointer];
  }

  /**
   * Get last type value
   */
  public synchronized int getLastType() {
    return types[iPointer];
  }
}
