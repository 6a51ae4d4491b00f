/*
 * A multi-line text component built on Editor that takes its UI delegate from the look and feel
 * under the key "TextAreaUI" and never paints a border.
 */
package com.zalnoren.mgui.text;

import com.zalnoren.mgui.LookAndFeel;

public class PTextArea extends Editor
{
  public PTextArea()
  {
    this(false, 20);
  }

  public PTextArea(String text) {
    this(false, 20);
    setText(text);
    setCursorLine(0, 0);
  }

  public PTextArea(boolean wordwrap, int maximumCharsPerLine) {
    this(wordwrap, 5, maximumCharsPerLine);
  }

  public PTextArea(boolean wordwrap, int visibleLines, int maximumCharsPerLine) {
    this(wordwrap, visibleLines, maximumCharsPerLine, true);
  }

  /**
   * The shorter constructors default to no word wrap, 5 visible lines, 20 chars per line and
   * editable text.
   */
  public PTextArea(boolean wordwrap, int visibleLines, int maximumCharsPerLine, boolean editable) {
    super(editable, wordwrap, visibleLines, maximumCharsPerLine);
    updateUI();
  }

  public void updateUI() {
    super.updateUI();
    setUI(LookAndFeel.getLFUI(this));
  }

  public String getUIKey() {
    if (this.uiKey == null) {
      this.uiKey = "TextAreaUI";
    }
    return this.uiKey;
  }

  public final boolean isBorderPainted() {
    return false;
  }
}
