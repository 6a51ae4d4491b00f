package com.zalnoren.mgui.io;

import java.util.Vector;

/**
  This class represents a section in the ini file representation.
  It contains more then one key-value pairs of attributes.
 */
public class IniSection {

  /**
   * The string marking the key comment.
   */
  public static final String KEY_COMMENT_STRING = "//";

  /**
   * The string marking the comment.
   */
  public static final String COMMENT_STRING = "##";


  /** Keys */
  protected Vector keys;

  /** Values */
  protected Vector values;

  /** The name of the section. */
  protected String sectionName;

  /**
   * Creates a new IniSection with the specified name
   * @param name the name of the section
   */
  public IniSection(String name) {

    sectionName = name;
    // keys and values are parallel lists: the entry at index i is keys[i] with values[i]. Every
    // add, insert and delete must touch both lists at the same index.
    keys = new Vector(17, 10);
    values = new Vector(17, 10);
  }

  /**
   * Inserts a pair of a key, and value to the end of the list of keys
   * @param key the key of this entry
   * @param value the value of this entry
   */
  public void addKey(String key, String value) {

    // Duplicate keys are not rejected. Lookups by key use equals and find only the first one.
    keys.addElement(key);
    values.addElement(value);
  }

  /**
   * Check if this section contains the specified key
   * @param key the key to be checked
   * @return true if the key belongs to this section
   */
  public boolean containsKey(String key) {
    return keys.contains(key);
  }

  /**
   * Deletes a given key and its value
   * @param index the index of the key
   */
  public void deleteKey(int index) {

    // Only -1 is checked here. Other negative indices reach removeElementAt, which throws.
    if (index == -1 || index > (getKeyCount() - 1)) {
      return;
    } else {
      keys.removeElementAt(index);
      values.removeElementAt(index);
    }
  }

  /**
   * Removes the specified key and its value from this section
   * @param key the key
   */
  public void deleteKey(String key) {

    int result = keys.indexOf(key);

    if (result != -1) {
      keys.removeElementAt(result);
      values.removeElementAt(result);
    }
  }

  /**
   * Gets a specified key index of this <code>IniSection</code>.
   * @param aKey represents a specified keys
   * @return key index
   */
  public int getKeyIndex(String aKey) {
    return keys.indexOf(aKey);
  }

  /**
   * Returns a string with the key of an entry at the specified index,
   * or null if the index is invalid
   * @param index the index of the entry
   * @return the entry key, or null for invalid index
   */
  public String getKey(int index) {
    if (index == -1 || index > (getKeyCount() - 1)) {
      return null;
    } else {
      return(String)keys.elementAt(index);
    }
  }

  /**
   * Gets a key count for this section
   * @return number of key-value pairs
   */
  public int getKeyCount() {
    return keys.size();
  }

  /**
   * Gets a value for a specified key
   * @param key
   * @return the value of the key, can be null
   */
  public String getValue(String key) {
    int i = keys.indexOf(key);
    if (i != -1) {
      return(String)values.elementAt(i);
    } else {
      return null;
    }
  }

  /**
   * Gets a value for a specified key
   * @param key For checking.
   * @param ignoreCase Whether the key comparison ignores case.
   * @return the value of the key, can be null
   */
  public String getValue(String key, boolean ignoreCase) {
    if (!ignoreCase) {
      return getValue(key);
    }

    for (int i = 0; i < keys.size(); i++) {
      if (key.equalsIgnoreCase((String)keys.elementAt(i))) {
        return(String)values.elementAt(i);
      }
    }
    return null;
  }

  /**
   * Gets a value at a index
   * @param index represents a index
   * @return  value pairs 
   */
  public String getValue(int index) {

    if (index == -1 || index > (getKeyCount() - 1)) {
      return null;

    } else {
      return(String)values.elementAt(index);
    }
  }

  /**
   * Returns the section name
   * @return the section name
   */
  public String getName() {
    return sectionName;
  }

  /**
   * Inserts a pair of keys, and values at a given index.
   * @param index represents a index
   * @param key represents a given key
   * @param value represents a given value
   */
  public void insertKey(int index, String key, String value) {

    keys.insertElementAt(key, index);
    values.insertElementAt(value, index);
  }

  /**
   * Sets a name of this <code>IniSection</code>.
   * @param aName represents a name of this <code>IniSection</code>
   */
  public void setName(String aName) {
    sectionName = aName;
  }

  /**
   * Sets a pair of specific value and key.
   * @param key represents a given key
   * @param value represents a given value
   */
  public void setValue(String key, String value) {

    if (keys.indexOf(key) == -1) {
      addKey(key, value);
    } else {
      // Replaces the value of the first matching key; if the key is absent, the pair is appended
      // at the end.
      values.setElementAt(value, keys.indexOf(key));
    }
  }

  /**
   * Marks a specified key as commented.
   * @param aKey represents a specified key
   */
  public void commentKey(String aKey) {

    int keyIndex = getKeyIndex(aKey);

    // Test if key exists
    if (keyIndex == -1) {
      return;
    }

    if (!isCommentedKey(keyIndex)) {
      // Commenting a key prefixes it with KEY_COMMENT_STRING, and the value stays stored. For
      // example "name" becomes "//name".
      keys.setElementAt(KEY_COMMENT_STRING + (String)keys.elementAt(keyIndex),
                        keyIndex);
    }
  }

  /**
   * Marks a specified key as commented.
   * @param anIndex represents a specified index
   */
  public void commentKey(int anIndex) {

    // check if key exists
    if (anIndex == -1) {
      return;
    }

    // The index must be in range. Indices above the last one are seen as not commented and then
    // fail in elementAt.
    if (!isCommentedKey(anIndex)) {
      keys.setElementAt(KEY_COMMENT_STRING + (String)keys.elementAt(anIndex),
                        anIndex);
    }
  }

  /**
   * Marks a specified key as not commented
   * @param aKey represents a specified key
   */
  public void uncommentKey(String aKey) {

    // Pass the bare key; it is looked up in its prefixed form. For example "name" finds "//name".
    int keyIndex = getKeyIndex(KEY_COMMENT_STRING + aKey);
    // test if key exists
    if (keyIndex == -1) {
      return;
    }
    if (isCommentedKey(keyIndex)) {
      String helpKey = (((String)keys.elementAt(keyIndex)).substring(
          KEY_COMMENT_STRING.length())).intern();
      // Trimming drops any space left after the prefix, so "// name" also becomes "name".
      keys.setElementAt(helpKey.trim(), keyIndex);
    }
  }

  /**
   * Marks the specified key as not commented.
   * @param anIndex represents an index of uncommented key
   */
  public void uncommentKey(int anIndex) {

    // Check if key exists
    if (anIndex == -1) {
      return;
    }

    if (isCommentedKey(anIndex)) {
      String helpKey = (((String)keys.elementAt(anIndex)).substring(
          KEY_COMMENT_STRING.length())).intern();
      keys.setElementAt(helpKey.trim(), anIndex);
    }
  }

  /**
   * Removes all keys marked as commented.
   */
  public void removeCommentedKeys() {

    // Walks backwards so removing an entry does not shift the indices still to be visited.
    for (int i = keys.size() - 1; i >= 0; i--) {
      if (((String)keys.elementAt(i)).startsWith(KEY_COMMENT_STRING)) {
        deleteKey(i);
      }
    }
  }

  /**
   * Checks whether a specified key is marked as commented.
   * @param anIndex represents a specified key index
   * @return <i>boolean</i> value that indicates whether a specified key is
   *         marked as commented
   */
  public boolean isCommentedKey(int anIndex) {

    if (anIndex == -1 || anIndex > (getKeyCount() - 1)) {
      return false;
    }

    return((String)keys.elementAt(anIndex)).startsWith(KEY_COMMENT_STRING);
  }

  /**
   * Checks whether a specified key is marked as commented.
   * @param aKey represents a specified key
   * @return <i>boolean</i> value that indicates whether a specified key is
   *         marked as commented
   */
  public boolean isCommentedKey(String aKey) {

    int keyIndex = getKeyIndex(KEY_COMMENT_STRING + aKey);
    if (keyIndex == -1) {
      keyIndex = getKeyIndex(aKey);
    }
    if (keyIndex == -1) {
      return false;
    }

    return((String)keys.elementAt(keyIndex)).startsWith(KEY_COMMENT_STRING);
  }

  /**
   * Adds a comment at the end of list of keys.
   * @param aComment a given comment
   */
  public void addComment(String aComment) {
    String comment = aComment;
    if (comment == null || !comment.startsWith(COMMENT_STRING)) {
      // A missing prefix is added, and a null comment becomes the prefix followed by the text
      // "null".
      comment = COMMENT_STRING + comment;
    }

    // A comment is stored as a key with an empty value, so it takes an index like any entry.
    addKey(comment, "");
  }

  /**
   * Inserts a comment into the list of keys.
   * @param anIndex represents index of a comment
   * @param aComment represents a comment to be inserted
   */
  public void insertComment(int anIndex, String aComment) {
    String comment = aComment;
    if (comment == null || !comment.startsWith(COMMENT_STRING)) {
      comment = COMMENT_STRING + comment;
    }

    // The index is passed to insertElementAt unchecked, so it must be within 0 to the key count.
    insertKey(anIndex, comment, "");
  }

  /**
   * Removes all keys marked as comments.
   */
  public void removeComments() {

    for (int i = keys.size() - 1; i >= 0; i--) {
      if (((String)keys.elementAt(i)).startsWith(COMMENT_STRING)) {
        deleteKey(i);
      }
    }
  }

  /**
   * Checks whether a specified key is marked as a comment.
   * @param anIndex represents an index of a comment
   * @return <i>boolean</i> value that indicates whether a specified key is
   *         marked as a comment
   */
  public boolean isComment(int anIndex) {

    if (anIndex == -1 || anIndex > (getKeyCount() - 1)) {
      return false;
    }

    return((String)keys.elementAt(anIndex)).startsWith(COMMENT_STRING);
  }

  /**
   * Converts the key-value pair specified by index into a string
   * callable for ini output.
   * @param index the index of the key-value pair
   * @return a string to be saved in ini file
   */
  public String indexToString(int index) {

    if (index == -1 || index > (getKeyCount() - 1)) {
      return null;
    } else {
      String result = (String)keys.elementAt(index);

      // Comments are written alone. Other entries, including commented keys, are written as key, "
      // = ", value, so "a" with "b" gives "a = b".
      if (result != null && (!result.startsWith(COMMENT_STRING)) ) {
        result += " = " + values.elementAt(index);
      }

      return result;
    }
  }

  /**
   * Adds a comment or key-value pair to this <i>IniSection</i>.
   * @param aLine represents a key-value pair or comment
   */
  public void addString(String aLine) {

    if (aLine == null || aLine == "") {
      return;
    }

    String line = aLine;

    // Comment lines are kept word for word as a key.
    if (line.startsWith(COMMENT_STRING)) {
      addComment(line);

    } else {
      // Only the first separator splits the line, so later separators remain part of the value.
      // Lines with no separator, blank lines included, are dropped.
      int index = line.indexOf(61); // SEPARATOR position between key and
      // value

      if (index == -1) {
          return;
      }

      String helpLine;

      // A key may be empty when the line starts with the separator. Both halves are trimmed in any
      // case. For example, in an 11-character line with the separator at index 4, the key comes
      // from 0 to 3 and the value from index 6 on.
      if ((index > 0) && (line.charAt(index - 1) == ' ')
          ) {
        // delete SPACE before SEPARATOR
        helpLine = line.substring(0, index - 1).trim().intern();

      } else {
        helpLine = line.substring(0, index).trim().intern();
      }
      String key = helpLine; // gets the key

      if ((index + 2 < line.length()) && (line.charAt(index + 1) == ' ')
          ) {
        // delete SPACE behind SEPARATOR
        helpLine = line.substring(index + 2, line.length()).trim().intern();
      } else {
        helpLine = line.substring(index + 1, line.length()).trim().intern();
      }

      String value = helpLine; // gets the value

      addKey(key, value);
    }
  }

  /**
   * Creates a deep copy of this <i>IniSection</i>.
   * @return deep copy of this <i>IniSection</i>
   */
  public synchronized IniSection duplicate() {

    // Strings are immutable, so sharing the same key and value objects still gives a copy that is
    // independent of this section.
    IniSection clone = new IniSection(sectionName);

    for (int i = 0; i < keys.size(); i++) {

      clone.keys.addElement(keys.elementAt(i));
      clone.values.addElement(values.elementAt(i));
    } // for

    return clone;
  } // duplicate()

  /**
   * A string representation.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append('[').append(getName()).append(']').append('\n');
    int keyCnt = getKeyCount();
    for (int i = 0; i < keyCnt; i++) {
      // This debug form joins key and value without spaces and shows comments with a separator, so
      // it differs from the saved layout in indexToString.
      buffer.append(getKey(i)).append('=').append(getValue(i)).append('\n');
    }
    return buffer.toString();
  }

} // class IniSection
