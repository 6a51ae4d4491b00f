package com.zalnoren.mgui.utils;

import com.zalnoren.mgui.Recyclable;
import com.zalnoren.mgui.Recycler;

/**
 * This class is an utility for generating the hash-code for the data passed as int, String or other
 * Object. Offers an Object recycling mechanism.
 *
 * The hash-code is changed on each <code>add</code> method call with any
 * passed part of data. When the same data is added in the same order
 * it generates the same code.
 *
 * It's class provides the static method available for use
 * that compute hash-code from a <code>String.</code>.
 *
 */
public class DataHasher implements Recyclable {

  /**
   * This internal field is use for computing the hash-code from a given data.
   * It is changed dynamically on each <code>add()</code> performing.
   */
  protected int hashCode;

  /**
   * Multiplier used when mixing each new part of data into the hash-code.
   */
  private static final int SHIFT = 0x001F;

  /**
   * Returns a recycled instance of this class.
   *
   */
  public static DataHasher getDataHasher() {
    // The class object is looked up on first use and kept in dataHasherClass. A null from the
    // recycler means none is pooled, so a new one is made.
    DataHasher o = (DataHasher)Recycler.getRecycled((dataHasherClass == null) ? (dataHasherClass = loadClass("com.zalnoren.mgui.utils.DataHasher")) : dataHasherClass);

    if (o == null) {
      // No recycled
      o = new DataHasher();
    }

    return o;
  }

  /**
   * Makes free into the recycling mechanism this instance of <code>DataHasher</code>.
   *
   * @param DataHasher o - the instance that will be free for another using.
   * @see Recycler#recycle
   */
  public static void recycle(DataHasher o) {
    Recycler.recycle(o);
  }

  /**
   * Resets the hash code and computes it from the two given Strings.
   *
   * @param key - the first String for generating the hash code.
   * @param value - the second String for generating the hash code.
   * @return Object <code>DataHasher</code> as Object for proper chain-calling.
   */
  public Object setData(final String key, final String value) {
    // The reset keeps a recycled or reused instance's earlier state out of the new code.
    hashCode = 0;
    addData(key);
    addData(value);
    return this;
  }

  /**
   * Resets the hash code and computes it from the given String and two ints.
   *
   * @param key - the String for generating the hash code.
   * @param value - the first int for generating the hash code.
   * @param value2 - the second int for generating the hash code.
   * @return Object <code>DataHasher</code> as Object for proper chain-calling.
   */
  public Object setData(final String key, final int value, final int value2) {
    hashCode = 0;
    addData(key);
    addData(value);
    addData(value2);
    return this;
  }

  /**
   * Method for adding and using the String code in order to compute
   * a hash code for this <code>DataHasher</code>.
   *
   * @param str - the code as String for generating the hash code.
   * @return Object <code>DataHasher</code> as Object for proper chaining calling.
   */
  public Object addData(String str) {
    if (str != null) {
      final int length = str.length();
      for (int i = 0; i < length; i++) {
        // Each char folds in as 31 * code + char, with silent int overflow. "ab" gives 31 * 97 +
        // 98 = 3105.
        hashCode = SHIFT * hashCode + str.charAt(i);
      }
    }

    return this;
  }

  /**
   * Method for adding and using the <code>Object</code> code in order to compute
   * a hash code for this <code>DataHasher</code>.
   *
   * @param obj - the <code>Object</code> to get the hashCode() of as int for generating the hash code.
   * @return Object <code>DataHasher</code> as Object for proper chaining calling.
   */
  public Object addData(final Object obj) {
    if (obj != null) {
      // A null object adds nothing, the same as an object whose hashCode() is 0.
      addData(obj.hashCode());
    }
    return this;
  }

  /**
   * Method for adding and using the <code>int</code> code in order to compute
   * a hash code for this <code>DataHasher</code>.
   *
   * @param hash - the code as int for generating the hash code.
   * @return Object <code>DataHasher</code> as Object for proper chaining calling.
   */
  public Object addData(final int hash) {
    // Zero ints are skipped, so order around them is lost: setData("k", 0, 5) equals setData("k",
    // 5, 0).
    if (hash != 0) {
      hashCode = SHIFT * hashCode + hash;
    }
    return this;
  }

  /**
   * Method for geting the resulting hash-code - the current state of
   * the hash-code memory.
   *
   * @return the int dynamically computed hash-code for this instance.
   */
  public int hashCode() {
    return hashCode;
  }

  /**
   * Clears the hash-code result.
   */
  public void clear() {
    hashCode = 0;
  }

  /**
   * Determines if some another object is equals to this.
   *
   * @param Object obj - another object for comparing with this <code>DataHasher</code>
   * @return boolean true or false - the result from the comparing.
   * 
   */
  public boolean equals(Object obj) {
    // Equality rests on the hash value alone. Any object with the same hashCode(), of any class,
    // counts as equal.
    return ((obj == this) || (obj != null && obj.hashCode() == this.hashCode()));
  }

  /**
   * This method compute a hash-code from a given <code>String</code>
   * data. The method can be used to make hash-code from a simple <code>String</code> or
   * to compare 2 data by computing and compare their codes.
   *
   * @param  String str - the data for computing the hash-code.
   * @return int newly computed hash-code for a data passed.
   */
  public static int hashCode(String str) {
    int code = 0;

    if (str != null) {
      final int length = str.length();
      for (int i = 0; i < length; i++) {
        // Same formula as String.hashCode(), so this matches str.hashCode(), and null gives 0.
        code = SHIFT * code + str.charAt(i);
      }

    }

    return code;
  }

  /**
   * Nothing to initialize when taken from the recycler.
   */
  public void initCycle() {
  }

  /**
   * Clears this <code>DataHasher</code> in order to make
   * possible to use it again for computing hash-code from another kind of data.
   *
   * @see #clear()
   */
  public void recycle() {
    // Same reset as clear(), so a pooled instance starts from 0.
    hashCode = 0;
  }

  /**
   * Recycling is never disabled for this class.
   *
   * @return boolean false - it is recyclable
   * @see #recycle()
   */
  public boolean disableRecycle() {
    return false;
  }

  static Class dataHasherClass;

  /**
   * Loads the class with the given name.
   */
  static Class loadClass(final String name) {
    //EXCLUDE:START
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cce) {
      throw new NoClassDefFoundError(cce.getMessage());
    }
    //EXCLUDE:END
  }
}
