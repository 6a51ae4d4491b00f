/*
 * Holds editable text in a char array that grows on demand, with count marking how many leading
 * chars are in use. Every read and write except length and capacity runs under a private lock
 * object. Each mutator clears valueCacheValid, so getValue rebuilds its trimmed copy on the next
 * call. While the shared flag is set, mutators call copy to take a private array before writing.
 */
package com.zalnoren.mgui.text;

public class CharBuffer
{
  /**
   * Only the first count chars are text; the rest is spare capacity.
   */
  private char[] value;

  private int count;

  private boolean shared;

  /**
   * Trimmed copy handed out by getValue; it is valid only while valueCacheValid is true.
   */
  private char[] cache;

  public CharBuffer()
  {
    this(16);
  }

  public CharBuffer(int capacity) {
    this.value = new char[capacity];
    this.shared = false;
  }

  public int length() {
    return this.count;
  }

  public int capacity() {
    return this.value.length;
  }

  /**
   * Keeps the same capacity in a new array, so later writes no longer touch the array that was
   * shared.
   */
  private void copy() {
    char[] newValue = new char[this.value.length];
    System.arraycopy(this.value, 0, newValue, 0, this.count);
    this.value = newValue;
    this.shared = false;
  }

  /**
   * Clears the cache flag even when no growth is needed.
   */
  public void ensureCapacity(int minimumCapacity) {
    synchronized (this.lock) {
      if (minimumCapacity > this.value.length) {
        expandCapacity(minimumCapacity);
      }
      this.valueCacheValid = false;
    }
  }

  /**
   * Doubles the capacity plus two, or uses minimumCapacity when that is larger: from 16, a request
   * for 20 gives 34, while a request for 40 gives 40.
   */
  private void expandCapacity(int minimumCapacity) {
    int newCapacity = (this.value.length + 1) * 2;
    if (minimumCapacity > newCapacity) {
      newCapacity = minimumCapacity;
    }
    char[] newValue = new char[newCapacity];
    System.arraycopy(this.value, 0, newValue, 0, this.count);
    this.value = newValue;
    this.shared = false;
  }

  /**
   * Growing pads with '\0' chars, while shrinking only lowers count and leaves the old chars in
   * the array. A negative length throws before the lock is taken.
   */
  public synchronized void setLength(int newLength) {
    if (newLength < 0) {
      throw new StringIndexOutOfBoundsException(newLength);
    }
    synchronized (this.lock) {
      if (newLength > this.value.length) {
        expandCapacity(newLength);
      }
      if (this.count < newLength) {
        if (this.shared) {
          copy();
        }
        while (this.count < newLength) {
          this.value[(this.count++)] = '\0';
        }
      }
      else {
        this.count = newLength;
        if (this.shared) {
          copy();
        }
      }
      this.valueCacheValid = false;
    }
  }

  public char charAt(int index) {
    synchronized (this.lock) {
      if ((index < 0) || (index >= this.count)) {
        throw new StringIndexOutOfBoundsException(index);
      }
      return this.value[index];
    }
  }

  public void setCharAt(int index, char ch) {
    synchronized (this.lock) {
      this.valueCacheValid = false;
      if ((index < 0) || (index >= this.count)) {
        throw new StringIndexOutOfBoundsException(index);
      }
      if (this.shared) {
        copy();
      }
      this.value[index] = ch;
    }
  }

  /**
   * A null string is appended as the four characters of "null", since String.valueOf on a null
   * reference returns that text.
   */
  public void append(String str) {
    if (str == null) {
      str = String.valueOf(str);
    }
    int len = str.length();
    synchronized (this.lock) {
      this.valueCacheValid = false;
      int newCount = this.count + len;
      if (newCount > this.value.length) {
        expandCapacity(newCount);
      }
      str.getChars(0, len, this.value, this.count);
      this.count = newCount;
    }
  }

  public void append(char[] str) {
    int len = str.length;
    synchronized (this.lock) {
      this.valueCacheValid = false;
      int newCount = this.count + len;
      if (newCount > this.value.length) {
        expandCapacity(newCount);
      }
      System.arraycopy(str, 0, this.value, this.count, len);
      this.count = newCount;
    }
  }

  public void append(char ch) {
    synchronized (this.lock) {
      this.valueCacheValid = false;
      int newCount = this.count + 1;
      if (newCount > this.value.length) {
        expandCapacity(newCount);
      }
      this.value[(this.count++)] = ch;
    }
  }

  /**
   * end is clamped to count, while start must be non-negative and no greater than end. Example:
   * "abcdef" with delete(1, 3) moves "def" to index 1, giving "adef" with count 4.
   */
  public void delete(int start, int end) {
    if (start < 0) {
      throw new StringIndexOutOfBoundsException(start);
    }
    if (start > end) {
      throw new StringIndexOutOfBoundsException();
    }

    synchronized (this.lock) {
      this.valueCacheValid = false;
      if (end > this.count) {
        end = this.count;
      }
      int len = end - start;
      if (len > 0) {
        if (this.shared) {
          copy();
        }
        System.arraycopy(this.value, start + len, this.value, start, this.count - end);

        this.count -= len;
      }
    }
  }

  public void deleteCharAt(int index) {
    synchronized (this.lock) {
      if ((index < 0) || (index >= this.count)) {
        throw new StringIndexOutOfBoundsException();
      }
      this.valueCacheValid = false;
      if (this.shared) {
        copy();
      }
      System.arraycopy(this.value, index + 1, this.value, index, this.count - index - 1);

      this.count -= 1;
    }
  }

  /**
   * Example: "abcdef" with replace(1, 3, "XYZ") computes a new count of 6 + 3 - 2 = 7, moves "def"
   * from index 3 to index 4, then writes "XYZ" at index 1, giving "aXYZdef". The tail is moved
   * before the new text is written, so the new text does not overwrite the moved chars.
   */
  public void replace(int start, int end, String str) {
    if (start < 0) {
      throw new StringIndexOutOfBoundsException(start);
    }
    if (start > end) {
      throw new StringIndexOutOfBoundsException();
    }

    int len = str.length();
    synchronized (this.lock) {
      this.valueCacheValid = false;
      if (end > this.count) {
        end = this.count;
      }
      int newCount = this.count + len - (end - start);
      if (newCount > this.value.length) {
        expandCapacity(newCount);
      }
      else if (this.shared) {
        copy();
      }
      System.arraycopy(this.value, end, this.value, start + len, this.count - end);

      str.getChars(0, len, this.value, start);
      this.count = newCount;
    }
  }

  public String substring(int start) {
    return substring(start, this.count);
  }

  /**
   * Unlike delete, an end past count throws instead of being clamped; the returned array is a
   * fresh copy.
   */
  public char[] charsubstring(int start, int end) {
    if (start < 0) {
      throw new StringIndexOutOfBoundsException(start);
    }
    if (start > end) {
      throw new StringIndexOutOfBoundsException(end - start);
    }

    synchronized (this.lock) {
      if (end > this.count) {
        throw new StringIndexOutOfBoundsException(end);
      }
      char[] newArray = new char[end - start];
      System.arraycopy(this.value, start, newArray, 0, end - start);
      return newArray;
    }
  }

  public String substring(int start, int end) {
    if (start < 0) {
      throw new StringIndexOutOfBoundsException(start);
    }
    if (start > end) {
      throw new StringIndexOutOfBoundsException(end - start);
    }
    synchronized (this.lock) {
      if (end > this.count) {
        throw new StringIndexOutOfBoundsException(end);
      }
      return new String(this.value, start, end - start);
    }
  }

  /**
   * A null array inserts the four chars n, u, l, l; offsets from 0 to count are allowed, and count
   * appends.
   */
  public void insert(int offset, char[] str) {
    if (str == null) {
      str = new char[] { 'n', 'u', 'l', 'l' };
    }

    synchronized (this.lock) {
      this.valueCacheValid = false;
      if ((offset < 0) || (offset > this.count)) {
        throw new StringIndexOutOfBoundsException();
      }

      int len = str.length;
      int newCount = this.count + len;
      if (newCount > this.value.length) {
        expandCapacity(newCount);
      }
      else if (this.shared) {
        copy();
      }
      System.arraycopy(this.value, offset, this.value, offset + str.length, this.count - offset);

      System.arraycopy(str, 0, this.value, offset, str.length);

      this.count = newCount;
    }
  }

  /**
   * Shifts the tail right by one and writes ch at offset.
   */
  public void insert(int offset, char ch) {
    synchronized (this.lock) {
      this.valueCacheValid = false;
      int newCount = this.count + 1;
      if (newCount > this.value.length) {
        expandCapacity(newCount);
      }
      else if (this.shared) {
        copy();
      }
      System.arraycopy(this.value, offset, this.value, offset + 1, this.count - offset);

      this.value[offset] = ch;
      this.count = newCount;
    }
  }

  public int indexOf(char ch) {
    synchronized (this.lock) {
      for (int i = 0; i < this.count; i++) {
        if (this.value[i] == ch) {
          return i;
        }
      }
      return -1;
    }
  }

  public String toString() {
    synchronized (this.lock) {
      return new String(this.value, 0, this.count);
    }
  }

  private void setShared() {
    this.shared = true;
  }

  private boolean valueCacheValid = false;

  /**
   * Repeated calls return the same cached array until a mutator clears valueCacheValid, so a
   * caller that writes into it changes what later callers see; the array holds exactly count
   * chars.
   */
  public char[] getValue() {
    synchronized (this.lock) {
      if (this.valueCacheValid) {
        return this.cache;
      }
      char[] newvalue = new char[this.count];
      System.arraycopy(this.value, 0, newvalue, 0, this.count);
      this.cache = newvalue;
      this.valueCacheValid = true;
      return newvalue;
    }
  }

  /**
   * Monitor for all synchronized blocks; field initializers run before the constructor body, so it
   * exists before any method uses it.
   */
  private Object lock = new Object();
}
