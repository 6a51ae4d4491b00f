/*
 * A text field that, while masked, measures all text geometry as character count times echoWidth,
 * the width of the echo character in the current font. Setting the echo character to '\0' clears
 * isTextMasked, and cursor placement, selection, width, cut and copy then fall back to PTextField.
 * echoWidth has to be recomputed whenever the font or echo character changes, which the
 * constructor, setEchoChar and setFont do.
 */
package com.zalnoren.mgui.text;

import com.zalnoren.mgui.gfx.Font;

public class PPasswordField extends PTextField
{
  public static final String ECHO_CHAR = "echoChar";
  public static final String PASSWORD = "password";
  protected char echoChar;
  private int echoWidth;
  private CharBuffer echoString = new CharBuffer();

  protected boolean isTextMasked = true;

  public PPasswordField()
  {
    this(null, 20);
  }

  public PPasswordField(String text)
  {
    this(text, 20);
  }

  public PPasswordField(int columns)
  {
    this(null, columns);
  }

  /**
   * echoWidth is measured here, after the superclass constructor has set up the font.
   */
  public PPasswordField(String text, int columns)
  {
    super(text, columns);
    this.echoChar = '*';
    this.echoWidth = getFont().getCharWidth(this.echoChar);
  }

  public char getEchoChar()
  {
    return this.echoChar;
  }

  /**
   * Setting the same char returns early with no event; after a change the field revalidates and
   * repaints.
   */
  public void setEchoChar(char c)
  {
    if (this.echoChar == c) {
      return;
    }
    char oldChar = this.echoChar;
    this.echoChar = c;
    this.echoWidth = getFont().getCharWidth(this.echoChar);
    this.isTextMasked = (this.echoChar != 0);
    firePropertyChange("echoChar", oldChar, c);

    revalidate();
    repaint();
  }

  /**
   * Cut and copy do nothing while masked, so these two calls cannot move masked text out of the
   * field.
   */
  public void cut()
  {
    if (!this.isTextMasked)
      super.cut();
  }

  public void copy()
  {
    if (!this.isTextMasked)
      super.copy();
  }

  public char[] getPasswordAsChars()
  {
    String pass = getText();
    return pass != null ? pass.toCharArray() : null;
  }

  public String getPassword()
  {
    return super.getText();
  }

  /**
   * The property event carries both the old and the new text.
   */
  public void setPassword(String pass) {
    String oldPass = getPassword();

    super.setText(pass);
    firePropertyChange("password", oldPass, pass);
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer(getClass().getName());

    result.append("[");

    result.append("echoChar=").append(this.echoChar);

    result.append("]");

    return result.toString();
  }

  public String getUIKey() {
    if (this.uiKey == null) {
      this.uiKey = "PasswordFieldUI";
    }
    return this.uiKey;
  }

  /**
   * Ignores the characters themselves: a negative len gives 0, otherwise len echo widths, such as
   * 40 for 5 chars at width 8.
   */
  public int getTabbedTextWidth(char[] sub, int len)
  {
    if (!this.isTextMasked) {
      return super.getTabbedTextWidth(sub, len);
    }
    int offset = 0;

    if (len < 0) {
      return 0;
    }
    return len * this.echoWidth;
  }

  /**
   * Left to right, x is echoWidth times the cursor offset. Right to left, the text is
   * right-aligned, so x is the width minus the echo widths after the cursor: width 100, echoWidth
   * 8, 5 chars and cursor at 2 give 100 - 8 * 3 = 76.
   */
  public int getCursorX()
  {
    if (!this.isTextMasked) {
      return super.getCursorX();
    }
    return this.rightToLeft ? 
      getWidth() - this.echoWidth * (this.workingLine.length() - this.text.getCursorOffset()) : 
      this.echoWidth * this.text.getCursorOffset();
  }

  /**
   * The first call anchors a new selection at the cursor, and later calls move only its end. When
   * the end comes back to the start, the selection is cleared. A selection-changed event fires
   * only if the character end offset moved.
   */
  public void select()
  {
    if (!this.isTextMasked) {
      super.select();
      return;
    }

    int endEch = this.text.getSelectionCharEndOffset();
    int endx = getCursorX();
    int endOffset = this.text.getCursorOffset();

    if (!isSelecting()) {
      this.text.setSelecting(true);

      this.text.setSelectionCharStartOffset(endOffset);

      this.text.setSelectionCharEndOffset(endOffset);

      this.text.setSelectionStartOffset(endx);

      this.text.setSelectionEndOffset(endx);

      this.text.setSelectionStart(0);

      this.text.setSelectionEnd(0);
    }
    else {
      this.text.setSelectionEndOffset(endx);
      this.text.setSelectionCharEndOffset(endOffset);

      if (this.text.getSelectionCharStartOffset() == this.text.getSelectionCharEndOffset()) {
        boolean fireEvent = endEch != this.text.getSelectionCharEndOffset();
        this.text.setSelecting(false);

        this.text.setSelectionStartOffset(0);
        this.text.setSelectionEndOffset(0);
        this.text.setSelectionCharStartOffset(0);
        this.text.setSelectionCharEndOffset(0);
        if (fireEvent)
          fireTextSelectionChangedEvent();
      }
      else if (endEch != this.text.getSelectionCharEndOffset()) {
        fireTextSelectionChangedEvent();
      }
    }
  }

  public void selectAll()
  {
    if (!this.isTextMasked) {
      super.selectAll();
      return;
    }
    // In right-to-left mode the echo string must hold one echo char per character, because its
    // width fixes the selection start; it is rebuilt when its first char differs from the echo
    // char or it is shorter than the line.
    if ((this.rightToLeft) && (((this.echoString.length() > 0) && (this.echoChar != this.echoString.charAt(0))) || (this.echoString.length() < this.workingLine.length())))
    {
      this.echoString.delete(0, this.echoString.length());
      int l = this.workingLine.length();

      for (int i = this.echoString.length(); i < l; i++) {
        this.echoString.insert(i, this.echoChar);
      }
    }
    int oldOffset = this.text.getCursorOffset();
    int cursorOffset = this.workingLine.length();

    this.text.setCursorOffset(this.rightToLeft ? 0 : cursorOffset);

    this.text.setSelecting(true);

    this.text.setSelectionCharStartOffset(0);

    int endX = getWidth();
    this.text.setSelectionStartOffset(this.rightToLeft ? endX - this.text.getTabbedTextWidth(this.echoString.getValue(), this.workingLine.length()) : 0);

    this.text.setSelectionStart(0);

    this.text.setSelectionEndOffset(this.rightToLeft ? endX : getCursorX());

    this.text.setSelectionCharEndOffset(cursorOffset);

    this.text.setSelectionEnd(0);

    repaint();

    fireTextSelectionChangedEvent();
    if (this.text.getCursorOffset() != oldOffset)
      fireCursorMove(0, oldOffset, 0, this.text.getCursorOffset());
  }

  /**
   * Maps pointerX to a character index by stepping one echoWidth at a time and stopping when the
   * next midpoint is not left of the pointer, which rounds to the nearest boundary. Example: with
   * echoWidth 8 and pointerX 13 the loop passes midpoints 4 and 12 and stops at 20, giving offset
   * 2.
   */
  public void mouseAction(int pointerX, int pointerY, boolean startingSelection)
  {
    if (!this.isTextMasked) {
      super.mouseAction(pointerX, pointerY, startingSelection);
      return;
    }
    this.mouseFlag = true;

    if (startingSelection)
      select();
    else {
      deselect();
    }
    if (!isInViewport()) {
      pointerX += this.xOffset;
    }
    int oldOffset = this.text.getCursorOffset();
    int counter = 0;

    int length = this.workingLine.length();
    int currentX = 0;

    if (length > 0) {
      currentX += (this.rightToLeft ? getWidth() - this.workingLine.length() * this.echoWidth : 0);
      while (currentX + this.echoWidth / 2 < pointerX)
      {
        counter++;
        if (counter >= length) {
          counter = length;

          break;
        }
        currentX += this.echoWidth;
      }
    }

    this.text.setCursorOffset(counter);
    if (startingSelection) {
      select();
    }

    if (oldOffset != counter) {
      fireCursorMove(0, oldOffset, 0, counter);
      cursorVisibleCheck(false);
    }
  }

  public boolean isTextMasked()
  {
    return this.isTextMasked;
  }

  public void setFont(Font f) {
    super.setFont(f);
    this.echoWidth = getFont().getCharWidth(this.echoChar);
  }
}
