/*
 * Holds one line of editor text as a node of a doubly linked list, joined through the public
 * previous and next fields, along with its wrap data. The char array may be longer than the text:
 * length marks the used part, while charCount reports the whole array size.
 */
package com.zalnoren.mgui.text;

public class EditorLine
{
  private char[] textLine;
  private int length;
  private int wordwrap = 1;

  private int[] splitIndexes;
  static final int[] EMPTY_splitIndexes = new int[1];

  public EditorLine previous = null;
  public EditorLine next = null;

  public EditorLine()
  {
  }

  public EditorLine(char[] text, int length)
  {
    setText(text, length);
  }

  void setText(char[] text, int length) {
    this.textLine = text;
    this.length = length;
  }

  public char[] getChars() {
    return this.textLine;
  }

  public int charCount() {
    return this.textLine == null ? 0 : this.textLine.length;
  }

  public int length() {
    return this.length;
  }

  void setLength(int value) {
    this.length = value;
  }

  public int wordwrapSplit() {
    return this.wordwrap;
  }

  public void setWordwrapSplit(int value) {
    this.wordwrap = value;
  }

  public void setSplitIndexes(int[] indx) {
    this.splitIndexes = indx;
  }

  /**
   * When no indexes have been set, returns one shared array holding a single 0.
   */
  public int[] getSplitIndexes() {
    return this.splitIndexes == null ? EMPTY_splitIndexes : this.splitIndexes;
  }

  public String toString() {
    StringBuffer result = new StringBuffer("Editor Line");
    result.append(" Text = ").append(this.textLine == null ? "null" : new String(this.textLine, 0, this.length));
    return result.toString();
  }
}
