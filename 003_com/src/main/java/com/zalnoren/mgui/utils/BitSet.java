package com.zalnoren.mgui.utils;

/**
 * Bits live in 64-bit long units. Only the first unitsInUse units are read as data. Every method
 * keeps units at or past that count at zero, because set() raises the count without clearing them.
 */
public class BitSet implements Cloneable {

  /**
   * The number of bits stored in one unit of the <code>bits</code> array.
   */
  private static final int BITS_PER_UNIT = 1 << 6;

  /**
   * The shift that converts a bit index into a unit index.
   */
  private static final int ADDRESS_BITS_PER_UNIT = 6;

  /**
   * The mask that extracts the bit position inside a unit from a bit index.
   */
  private static final int BIT_INDEX_MASK = BITS_PER_UNIT - 1;

  /**
   * This field is the set of bits recorded as an array of longs, 64 bits per unit.
   * The initial size can be defined by creation with a special constructor.
   * The index of first bit is always 0.
   *
   * @see #BITS_PER_UNIT
   * @see #ADDRESS_BITS_PER_UNIT
   * @see #BIT_INDEX_MASK
   */
  private long[] bits;

  /**
   * This field reprecents the quantity of the <code>bits</code> units that are
   * actually in use. This field defines the position after the last effectively
   * used bit in this set - in other words - its length.
   */
  private transient int unitsInUse = 0;

  /**
   * Creates the BitSet with default length of 64 bits.
   */
  public BitSet() {
    this(BITS_PER_UNIT);
  }

  /**
   * Creation of a set for bits with predefined length.
   *
   * @param nbits - the length of the set in bits.
   */
  public BitSet(int nbits) {
    // A zero nbits is accepted: unitIndex(-1) is -1, so the array has 0 units. 64 bits give 1 unit
    // and 65 give 2.
    if (nbits < 0) {
      throw new NegativeArraySizeException(Integer.toString(nbits));
    }

    // Round up nbits / BITS_PER_UNIT for the number of units required as bits
    // array size and initialize the bits.
    bits = new long[unitIndex(nbits - 1) + 1];
  }

  /**
   * In most cases the size of the array is greater than the 
   * length of the set. The method returns the number 
   * of bits from 0-index to the last non-zero one.
   *
   * Returns the "logical size" of this BitSet: the index of the
   * highest set bit in the BitSet plus one. Returns zero if the
   * BitSet contains no set bits.
   *
   * @return the number of bits to store without a loss
   */
  public int length() {
    if (unitsInUse == 0) {
      return 0;
    }

    // Counts the shifts that empty the top unit. For unit 1 holding 0x5 this gives 64 + 3 = 67.
    // The unsigned shift lets bit 63 count: the first shift makes a negative word positive.
    int len = (unitsInUse - 1) * BITS_PER_UNIT;
    long word = bits[unitsInUse - 1];
    do {
      word >>>= 1;
      len++;
    } while (word > 0);
    return len;
  }

  /**
   * Checks if a given bit is set or not.
   *
   * @param bitIndex - index of a bit to check.
   * @return <code>true</code> if the given bit is set and
   * <code>false</code> otherwise.
   */
  public boolean get(int bitIndex) {
    if (bitIndex < 0) {
      throw new IndexOutOfBoundsException(Integer.toString(bitIndex));
    }

    int unitIndex = unitIndex(bitIndex);
    // Units past unitsInUse read as false without touching the array, so indexes past size() do
    // not throw.
    return (unitIndex < unitsInUse ? (bits[unitIndex] & bitMaskFor(bitIndex)) != 0 : false);
  }

  /**
   * Sets the bit with the given index.
   *
   * @param bitIndex - index of a bit to set.
   * @see #BIT_INDEX_MASK
   */
  public void set(int bitIndex) {
    if (bitIndex < 0) {
      throw new IndexOutOfBoundsException(Integer.toString(bitIndex));
    }

    int unitIndex = unitIndex(bitIndex);
    // Grows the array and raises unitsInUse before the write, so the written unit is counted as in
    // use.
    checkForIncrease(unitIndex + 1);

    bits[unitIndex] |= bitMaskFor(bitIndex);
  }

  /**
   * Clears the bit with the given index.
   *
   * @param bitIndex - index of a bit to set to zero.
   */
  public void clear(int bitIndex) {
    if (bitIndex < 0) {
      throw new IndexOutOfBoundsException(Integer.toString(bitIndex));
    }

    int unitIndex = unitIndex(bitIndex);
    // Bits past the units in use are already clear, so there is nothing to change or trim.
    if (unitIndex >= unitsInUse) {
      return;
    }

    bits[unitIndex] &= ~bitMaskFor(bitIndex);

    // Estimate the new length after this operation.
    if (bits[unitsInUse - 1] == 0) {
      // Only a top unit that became zero can shorten the set. Zero units lower down do not affect
      // unitsInUse.
      estimateUnitsInUse();
    }
  }  

  /**
   * Clears in this bit set all the bits that are set in the
   * given <code>bitSet</code>. It updates this 
   * BitSet's current results thus : 
   *    bit = bit & !set.bit
   * 
   * @param BitSet - another bit set.
   * 
   */
  public void andNot(BitSet set) {
    // Only the units both sets use can lose bits. Units of this set past the other's count stay as
    // they are.
    int min = Math.min(unitsInUse, set.unitsInUse);

    for (int i = 0; i < min; i++) {
      bits[i] &= ~set.bits[i];
    }

    //Estimate new length
    estimateUnitsInUse();
  }

  /**
   * Performs the logical AND operation on this bit set
   * and the given <code>bitSet</code>. It updates this 
   * BitSet's current results thus : 
   *    bit = bit & set.bit,
   * RES.NEW_LEN <= min (RES.LEN, SET.LEN)
   * 
   * @param BitSet - another bit set.
   * 
   */
  public void and(BitSet set) {
    // x & x is x.
    if (this == set) {
      return;
    }

    // Units between the new and the old count are zeroed below. Otherwise a later set() could
    // bring their old bits back.
    int oldunitsInUse = unitsInUse;
    unitsInUse = Math.min(unitsInUse, set.unitsInUse);

    int i = 0;
    for(; i < unitsInUse; i++) {
      bits[i] &= set.bits[i];
    }

    //Clear previous bits
    for(; i < oldunitsInUse; i++) {
      bits[i] = 0;
    }

    // Estimate new length
    if ((unitsInUse > 0) && (bits[unitsInUse - 1] == 0)) {
      estimateUnitsInUse();
    }
  }

  /**
   * Performs the logical OR operation on this bit set.
   * It updates this BitSet's current results thus : 
   *    bit = bit | set.bit,
   * RES.NEW_LEN = max (RES.LEN, SET.LEN)
   * 
   * @param BitSet - another bit set.
   * 
   */
  public void or(BitSet set) {
    // x | x is x.
    if (this == set) {
      return;
    }

    // Only the array grows here. unitsInUse rises at the end, so min below still uses this set's
    // old count.
    ensureCapacity(set.unitsInUse);

    int min = Math.min(unitsInUse, set.unitsInUse);
    int i = 0;

    for(; i < min; i++) {
      bits[i] |= set.bits[i];
    }

    for(; i < set.unitsInUse; i++) {
      bits[i] = set.bits[i];
    }

    //Estimate new length
    if (unitsInUse < set.unitsInUse) {
      unitsInUse = set.unitsInUse;
    }
  }

  /**
   * Performs the logical XOR operation on this bit set
   * and the given <code>bitSet</code>.
   * 
   * @param BitSet - another bit set.
   * 
   */
  public void xor(BitSet set) {
    // min is taken from the counts before the growth. Units past it were zero in this set, so they
    // are copied rather than XORed. Passing this set itself clears every bit.
    int min = (unitsInUse >= set.unitsInUse) ? set.unitsInUse : unitsInUse;

    checkForIncrease(set.unitsInUse);
    int i = 0;

    for(; i < min; i++) {
      bits[i] ^= set.bits[i];
    }

    for(; i < set.unitsInUse; i++) {
      bits[i] = set.bits[i];
    }

    // Estimate new length
    estimateUnitsInUse();
  }

  /**
   * Returns the number of bits of space actually in use by the this BitSet to
   * represent bit values. <br>
   * The <code>length</code> method is more precise in giving an account of
   * the quantity - the size of the array is in many cases bigger and length
   * is the last non-zero bit + 1.
   *
   * @return the number of bits currently in this bit set
   * 
   * @see #length()
   */
  public int size() {
    // Allocated capacity, not content: 3 units give 192.
    return bits.length << ADDRESS_BITS_PER_UNIT;
  }

  /**
   * Compares this object with given <code>Object</code>. <br>
   * The <code>BitSet</code> instances that have the same set-bits are
   * <i>equal</i>.
   *
   * @return the <code>true</code> value if the specified object is of type
   * <code>BitSet</code> and have the same set-bits.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof BitSet)) {
      return false;
    }

    if (this == obj) {
      return true;
    }

    BitSet set = (BitSet) obj;
    int min = Math.min(unitsInUse, set.unitsInUse);

    for (int i = 0; i < min; i++) {
      if (bits[i] != set.bits[i]) {
        return false;
      }
    }

    // Capacity and trailing zero units never affect equality.
    BitSet longer = (unitsInUse > min) ? this : set;
    for (int i = min; i < longer.unitsInUse; i++) {
      if (longer.bits[i] != 0) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns a hash code that depends only on the set-bits, so that equal
   * <code>BitSet</code> instances have the same hash code.
   *
   * @return the hash code of this <code>BitSet</code>.
   */
  public int hashCode() {
    // Zero units add nothing, so trailing zero units do not change the result.
    long h = 1234;
    for (int i = unitsInUse; --i >= 0;) {
      h ^= bits[i] * (i + 1);
    }
    return (int) ((h >> 32) ^ h);
  }

  /**
   * Creates a clone of this <code>BitSet</code> - a new created one has
   * the same set-bits and the same size of the set.
   *
   * @return the copy of this <code>BitSet</code>.
   */
  public Object clone() {
    BitSet set = null;
    try {
      set = (BitSet) super.clone();
    } catch (CloneNotSupportedException e) {
      // Cannot happen while this class implements Cloneable.
      throw new InternalError();
    }

    // The clone gets its own array of the same capacity. Only units in use are copied, and the
    // rest stay zero.
    set.bits = new long[bits.length];
    System.arraycopy(bits, 0, set.bits, 0, unitsInUse);
    return set;
  }

  /**
   * Returns a string representation of this <code>BitSet</code>. It is
   * represented as a sequence of decimal numbers that describe the set-bits in
   * it, separated by commas, with surrounding braces.
   *
   * @return the <code>String</code> representation of a bit set.
   */
  public String toString() {
    // Every bit of the units in use is tested: 2 units mean 128 calls to get().
    int bitCount = unitsInUse << ADDRESS_BITS_PER_UNIT;
    StringBuffer buffer = new StringBuffer(8 * bitCount + 2);
    String separator = "";

    buffer.append('{');
    for (int i = 0; i < bitCount; i++) {
      if (get(i)) {
        buffer.append(separator);
        separator = ", ";
        buffer.append(i);
      }
    }

    buffer.append('}');
    return buffer.toString();
  }

  /**
   * Given a bit index, return unit index containing it
   *
   * @param int bitIndex - index of bit to convert
   * @return int array index adequate for given bit index
   */
  private static int unitIndex(int bitIndex) {
    // Arithmetic shift: bit 130 lies in unit 2.
    return bitIndex >> ADDRESS_BITS_PER_UNIT;
  }

  /**
   * Maps a given bit index to a corresponding bit mask inside its unit.
   *
   * @param int bitIndex - base bit index
   * @return long bit mask for given bit index
   */
  private static long bitMaskFor(int bitIndex) {
    // 130 & 63 = 2, giving mask 1L << 2. A long is needed so that positions up to 63 fit.
    return 1L << (bitIndex & BIT_INDEX_MASK);
  }

  /**
   * In most cases the size of the array is greater than the 
   * current number of units in use. 
   * This method calculates the actual number of the units 
   * that are effectively used by this set. 
   * 
   * @see #size
   */
  private void estimateUnitsInUse() {
    // Calculate the new unitsInUse to find the correct state
    int i = unitsInUse - 1;
    while ((i >= 0) && (bits[i] == 0)) {
      i--;
    }

    unitsInUse = i + 1; // The new size is i + 1
  }

  /**
   * Ensures enough space for storing the minimal amount of data <code> unitsRequired.</code>.
   *
   * @param int unitsRequired - the minimal amount for storing new units into this bit set.
   */
  private void ensureCapacity(int unitsRequired) {
    if (bits.length < unitsRequired) {
      // Grows to at least double the size: 2 units with 5 required give max(4, 5) = 5. Only units
      // in use are copied.
      long[] newbits = new long[Math.max((bits.length << 1), unitsRequired)];
      System.arraycopy(bits, 0, newbits, 0, unitsInUse);
      bits = newbits;
    }
  }

  /**
   * Checks for capacity and expands it if needed.
   *
   * @param int unitsRequired - the minimal amount for storing new units into this bit set.
   * @see #ensureCapacity
   */
  private void checkForIncrease(int unitsRequired) {
    // Only ever raises unitsInUse, never lowers it.
    if (unitsInUse < unitsRequired) {
      ensureCapacity(unitsRequired);
      unitsInUse = unitsRequired;
    }
  }
}
