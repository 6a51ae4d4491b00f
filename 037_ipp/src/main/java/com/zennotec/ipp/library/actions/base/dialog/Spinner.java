/*
 * A composite that edits a slash-separated group address in a text field with up and down arrow
 * buttons, in a three-part (00/0/000), two-part (00/0000) or single-part form chosen by type.
 * Keystrokes pass through verify, which writes typed digits over a fixed template and clamps them;
 * the ignore flag keeps verify from reprocessing the class's own inserts. Arrow keys, buttons,
 * page keys and a repeat thread all step a value through getSelection and setSelection, which read
 * and replace only the part of the text that holds the caret. Holding a button starts
 * ButtonsPressedThread, which posts repeated steps to the display thread until the mouse is
 * released or a newer thread takes over.
 */
package com.zennotec.ipp.library.actions.base.dialog;

import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;

public class Spinner extends Composite implements KeyListener, MouseListener,
                                                  MouseTrackListener {

  /**
   * Type codes passed to the constructor; they select the text layout, part limits and
   * caret-to-part mapping in the parsing and formatting methods.
   */
  public static final int THREE_COMPONENT_GA = 0;
  public static final int TWO_COMPONENT_GA = 1;
  public static final int ONE_COMPONENT_GA = 2;

  // based on the type of spinner, changes the text string to represent
  // 3-component, 2-component or 1-component Group Address
  int type = THREE_COMPONENT_GA;

  Text text;
  Button up, down;
  int minimum, maximum, mainGrMax, middleGrMax;
  /**
   * Set while this class writes into the text itself, so the SWT.Verify handler returns at once
   * instead of reprocessing that write.
   */
  boolean ignore = false;
  /**
   * Shared with ButtonsPressedThread, hence volatile: mouseUp stops the repeat loop, and
   * repeatThread lets a thread see that a newer press has replaced it.
   */
  volatile boolean mouseUp = false;
  volatile ButtonsPressedThread repeatThread = null;
  /**
   * Which arrow button is held; buttonPressed steps only when exactly one of the two is set.
   */
  boolean upPressed = false, downPressed = false;

  private static final String defaultText = "00/00/00";

  /**
   * Fixed width given to the arrow column by resize and computeSize.
   */
  static final int BUTTON_WIDTH = 16;

  /**
   * Defaults to the three-part layout.
   */
  public Spinner(final Composite parent, final int style) {
    this(parent, style, THREE_COMPONENT_GA);
	}

  /**
   * Builds the text field and the two arrow buttons and wires every listener before setting
   * ranges. Only the three-part and two-part types set middleGrMax and maximum here; any other
   * type keeps maximum at 0 until setMaximum is called.
   */
  public Spinner(final Composite parent, final int style, final int type) {
    super(parent, style);
    this.type = type;

    text = new Text (this, style | SWT.SINGLE | SWT.BORDER);
    final GridData textGridData = new GridData(SWT.FILL, SWT.FILL,
                                               false, false);
    text.setLayoutData(textGridData);
    text.setLayoutData (new GridData (GridData.FILL_HORIZONTAL));
    text.setText(defaultText);
    // Eight characters is the length of the three-part layout 00/0/000; the two-part layout is
    // seven.
    text.setTextLimit(8);
    final Rectangle bounds = text.getBounds ();
    text.setSize (200, bounds.height);
    up = new Button (this, style | SWT.ARROW | SWT.UP);
    down = new Button (this, style | SWT.ARROW | SWT.DOWN);

    text.addKeyListener(this);
    text.addListener (SWT.Verify, new Listener () {
      public void handleEvent (Event e) {
        verify (e);
      }
    });
    // Traverse events are routed here so the arrow keys step the value instead of moving focus.
    text.addListener (SWT.Traverse, new Listener () {
      public void handleEvent (Event e) {
        traverse (e);
      }
    });
    up.addListener (SWT.Selection, new Listener () {
      public void handleEvent (Event e) {
        up ();
      }
    });
    up.addMouseListener(this);
    up.addMouseTrackListener(this);
    down.addListener (SWT.Selection, new Listener () {
      public void handleEvent (Event e) {
        down ();
      }
    });
    down.addMouseListener(this);
    down.addMouseTrackListener(this);
    // The children are positioned by hand in resize rather than by a layout manager.
    addListener (SWT.Resize, new Listener () {
      public void handleEvent (Event e) {
        resize ();
      }
    });
    addListener (SWT.FocusIn, new Listener () {
      public void handleEvent (Event e) {
        focusIn ();
      }
    });

    text.setFont(getFont());
    minimum = 0;
    mainGrMax = 15;
    if(type == THREE_COMPONENT_GA) {
      middleGrMax = 7;
      maximum = 255;
    }
    else
    if(type == TWO_COMPONENT_GA) {
      middleGrMax = 0;
      maximum = 2047;
    }
  }

  /**
   * Normalises txt to the layout of the type before showing it. In three-part form the first part
   * is padded or cut to two digits, the middle cut to one and the last padded or cut to three, so
   * "1/3/7" becomes "01/3/007" and "123/45/6789" becomes "12/4/678". In two-part form the parts
   * become two and four digits, so "5/12" becomes "05/0012". If a part is missing, or the type is
   * single-part, txt is shown as given; ignore keeps verify out of this write.
   */
  public void setText(String txt) {
    ignore = true;
    final StringTokenizer tokenizer = new StringTokenizer(txt, "/");
    String  mainStr = "", middleStr = "", adrsStr = "";

    if(type == THREE_COMPONENT_GA) {
      if(tokenizer.hasMoreTokens()) {
        mainStr = tokenizer.nextToken();
        int length = mainStr.length();
        if(length == 1) {
          mainStr = "0" + mainStr;
        }
        else
        if(length > 2) {
          mainStr = mainStr.substring(0, 2);
        }

        if(tokenizer.hasMoreTokens()) {
          middleStr = tokenizer.nextToken();
          length = middleStr.length();
          if(length > 1) {
            middleStr = middleStr.substring(0, 1);
          }

          if(tokenizer.hasMoreTokens()) {
            adrsStr = tokenizer.nextToken();
            length = adrsStr.length();
            if(length > 3) {
              adrsStr = adrsStr.substring(0, 3);
            }
            else
            if(length == 2) {
              adrsStr = "0" + adrsStr;
            }
            else
            if(length == 1) {
              adrsStr = "00" + adrsStr;
            }
          }
        }
      }
      if(!mainStr.equals("") && !middleStr.equals("") && !adrsStr.equals("")) {
        txt = mainStr + "/" + middleStr + "/" + adrsStr;
      }
    }
    else
    if(type == TWO_COMPONENT_GA) {
      if(tokenizer.hasMoreTokens()) {
        mainStr = tokenizer.nextToken();
        int length = mainStr.length();
        if(length == 1) {
          mainStr = "0" + mainStr;
        }
        else
        if(length > 2) {
          mainStr = mainStr.substring(0, 2);
        }

        if(tokenizer.hasMoreTokens()) {
          adrsStr = tokenizer.nextToken();
          length = adrsStr.length();
          if(length > 4) {
            adrsStr = adrsStr.substring(0, 4);
          }
          else
          if(length == 3) {
            adrsStr = "0" + adrsStr;
          }
          else
          if(length == 2) {
            adrsStr = "00" + adrsStr;
          }
          else
          if(length == 1) {
            adrsStr = "000" + adrsStr;
          }
        }
      }
      if(!mainStr.equals("") && !adrsStr.equals("")) {
        txt = mainStr + "/" + adrsStr;
      }
    }

    text.setText(txt);
    ignore = false;
  }

  /**
   * Handles each SWT.Verify event on the text. Operator and slash characters are refused,
   * deletions are rewritten as zero filling, and digits are written over a template at their
   * position with separator positions skipped. The last step clears doit if the part under the
   * caret no longer parses as an integer.
   */
  void verify (Event e) {
    if (ignore) return;
    if ((e.start > 9) || (e.end > 10)) {
      return;
    }

    final StringBuffer buffer = new StringBuffer (e.text);
    char ch = e.character;
    // A deletion carries empty text with start below end; mapping it to backspace sends the Delete
    // key down the same path.
    if (e.text.length() == 0 && e.start < e.end) ch = '\b';
    switch (ch) {
      case '+':
      case '-':
      case '=':
      case '*':
      case '/': {//VK_ADD VK_SUBTRACT VK_EQUALS
        e.doit = false;
        return;
      }
      // Each deleted position is replaced by '0' and each separator position (2 and 4 in
      // three-part, 2 in two-part) by '/', so the text keeps its length and layout. Deleting only
      // the slash at 2 (start 2, end 3) writes "0/" from index 1, zeroing the digit before it.
      case '\b': {//backspace
        for (int i = e.start; i < e.end; i++) {

          if(type == THREE_COMPONENT_GA) {
            switch (i) {
              case 2:
              case 4: {
                if((e.start + 1) == e.end) {
                  buffer.append(new char[] {'0', '/'});
                  e.start--;
                }
                else {
                  buffer.append('/');
                }
                break;
              }
              default:
                buffer.append('0');
            }
          }
          else
          if(type == TWO_COMPONENT_GA) {
            switch (i) {
              case 2: {
                if((e.start + 1) == e.end) {
                  buffer.append(new char[] {'0', '/'});
                  e.start--;
                }
                else {
                  buffer.append('/');
                }
                break;
              }
              default:
                buffer.append('0');
            }
          }
          else {
            buffer.append('0');
          }
        }
        // Selecting from start over the length of the replacement makes the insert overwrite
        // exactly the removed span.
        text.setSelection(e.start, (e.start + buffer.length()));
        ignore = true;
        text.insert(buffer.toString());
        ignore = false;
        // When the range still begins at a separator, the caret is placed one step left so it
        // stays in the preceding part.
        if(type == THREE_COMPONENT_GA &&
            (e.start == 4 || e.start == 2)) {
          e.start--;
        }
        else
        if(type == TWO_COMPONENT_GA && e.start == 2) {
          e.start--;
        }

        text.setSelection(e.start , e.start);

        // e.text is empty for a deletion, so getTextFieldValue returns an empty string and
        // parseInt always fails here; doit is cleared and only the zero-filled insert above
        // changes the text.
        try {
          String txt = getTextFieldValue(e.text);
          Integer.parseInt(txt);
        }
        catch (NumberFormatException ex) {
          e.doit = false;
        }
        return;
      }
    }

    // Typed digits are copied into this template at their index, and only the slice they cover is
    // inserted into the text.
    String defText = "00/00/00";
    if(type == THREE_COMPONENT_GA) {
      defText = "00/0/000";
    }
    else
    if(type == TWO_COMPONENT_GA) {
      defText = "00/0000";
    }
    else {
      defText = "00";
    }

    StringBuffer newText = new StringBuffer(defText);
    // index starts one before e.start and advances once per typed character. Meeting a separator
    // position with a non-slash character skips it, so typing 5 at index 2 in three-part form
    // lands at index 3.
    if ('0' <= ch && ch <= '9') {
      final char[] chars = e.text.toCharArray();
      int index = e.start - 1;
      if(type == THREE_COMPONENT_GA) {
        for (int i=0; i<e.text.length(); i++) {
          switch (++index) {
            case 2:
            case 4: {
              if(chars[i] != '/') {
                index++;
              } else {
                break;
              }
            }
            default: {
            	// Past the end of the template the method returns before the final parse check,
            	// leaving the edit as SWT applies it.
            	if (index >= newText.length())
            	  return;
              switch(index) {
                case 0: {
                  // The first digit of the first part is limited to 0 or 1.
                  if (ch != '0' && ch != '1') chars[i] = '0';
                  break;
                }
                case 1: {
                  // With a leading 1, a second digit of 6 to 9 becomes 5, capping the first part
                  // at 15.
                  if(text.getText().startsWith("1") && ('6' <= ch && ch <= '9')){
                    chars[i] = '5';
                  }
                  break;
                }
                case 3: {
                  // The one-digit middle part is capped at 7.
                  if ('8' <= ch && ch <= '9') chars[i] = '7';
                  break;
                }
                // The hundreds digit of the last part is capped at 2. If typed text runs to seven
                // or more characters, its characters 6 and 7 are lowered to 5 when above 5 and
                // written into the template. When the digit ends up as 2, existing tens and units
                // above 55 are replaced by a direct insert of "55", so typing 3 where the text
                // ends in /199 leaves /255.
                case 5: {
                  if (ch > '2') {
                    chars[i] = '2';
                    if(chars.length >= 7) {
                      if(chars[6] > '5'){
                        chars[6] = '5';
                        newText.setCharAt((index + 1), chars[6]);
                      }
                      if(chars.length >= 8) {
                        if(chars[6] == '5' && chars[7] > '5') {
                          chars[7] = '5';
                          newText.setCharAt((index + 2), chars[7]);
                        }
                      }
                    }
                  }
                  String txt = text.getText();
                  if(chars[i] == '2' && txt.length() == 8 && txt.substring(6).compareTo("55") > 0) {
                    ignore = true;
                    text.setSelection(6, 8);
                    text.insert("55");
                    ignore = false;
                  }
                  break;
                }
                // In full-length text, a tens digit above 5 becomes 5 when the hundreds digit
                // already present is 2 or more, keeping the part within 25x.
                case 6: {
                  String txt = text.getText();
                  int length = txt.length();
                  if(ch > '5') {
                    if(length == 7) {
                      String substring = txt.substring(4, 5);
                      int newInt = 0;
                      try
                      {
                        newInt = Integer.parseInt(substring);
                      }
                      catch(final NumberFormatException nfe) {
                        newInt = 0;
                      }
                      if(newInt > 2) {
                        newInt = 2;
                        String newSetText = txt.substring(0, 5) + "2";
                      }
                    }
                    else
                    if(length == 8) {
                      String substring = txt.substring(5, 6);
                      int newInt = 0;
                      try
                      {
                        newInt = Integer.parseInt(substring);
                      }
                      catch(final NumberFormatException nfe) {
                        newInt = 0;
                      }
                      if(newInt > 2) {
                        newInt = 2;
                        String newSetText = txt.substring(0, 5) + "2";
                      }
                      if(newInt == 2) {
                        chars[i] = '5';
                      }
                      if(newInt == 2 && chars[i] == '5') {
                        String strPrev = newText.substring(0,index);
                        newText.replace(index, index + 1, "5");
                      }
                      String newSetText = txt.substring(0, 6)+ "2";
                    }
                  }
                  break;
                }
                // In full-length text, a units digit above 5 becomes 5 when the hundreds and tens
                // digits read 25 or more, so 25 followed by 9 gives 255.
                case 7: {
                  String txt = text.getText();
                  int length = txt.length();
                  if(ch > '5') {
                    if(length == 8) {
                      String substring = txt.substring(5, 7);
                      int newInt = 0;
                      try
                      {
                        newInt = Integer.parseInt(substring);
                      }
                      catch(final NumberFormatException nfe) {
                        newInt = 0;
                      }
                      if(newInt > 25) {
                        newInt = 25;
                        String newSetText = txt.substring(0, 5) + newInt;
                      }
                      if(newInt == 25) {
                        chars[i] = '5';
                      }
                      String newSetText = txt.substring(0, 6)+ "2";
                    }
                  }
                  break;
                }
              }
              // The possibly clamped character replaces the template character at its position.
              newText.setCharAt(index, chars[i]);
            }
          }
        }
      }
      else
      if(type == TWO_COMPONENT_GA) {
        // Two-part digits are only placed around the separator at 2; no digit clamping happens in
        // this branch.
        for (int i=0; i<e.text.length(); i++) {
          switch (++index) {
            case 2: {
              if(chars[i] != '/') {
                index++;
              } else {
                break;
              }
            }
            default: {
              if (index >= newText.length())
                return;
              newText.setCharAt(index, chars[i]);
            }
          }
        }
      }

      // For a replaced selection, the rewrite happens only when the typed text ends exactly at the
      // selection end; otherwise the edit is left to SWT without the parse check.
      if(e.start < e.end && (index + 1) != e.end){
        return;
      }
      // Selects from start through the last written index and replaces it with the same template
      // slice, so typed digits overwrite characters instead of lengthening the text.
      text.setSelection(e.start, (index + 1));
      ignore = true;
      text.insert(newText.substring(e.start, index + 1));
      ignore = false;
    }
    // For non-digit input the proposed text is built by splicing e.text into the current text; for
    // digits the text already rewritten above is checked.
    try {
      String txt = text.getText();
      if (ch < '0' || ch > '9') {
        txt = txt.substring(0, e.start) + e.text + txt.substring(e.end);
      }
      txt = getTextFieldValue(txt);
      Integer.parseInt(txt);
    }
    catch (NumberFormatException ex) {
      e.doit = false;
      return;
    }
  }

  /**
   * Up and down arrow traversals are turned into TRAVERSE_NONE so focus stays, and the current
   * part is stepped instead.
   */
  void traverse (final Event e) {
    switch (e.detail) {
      case SWT.TRAVERSE_ARROW_PREVIOUS: {
        /* Up Arrow */
        if (e.keyCode == SWT.ARROW_UP) {
          e.doit = true;
          e.detail = SWT.TRAVERSE_NONE;
          up ();
        }
        break;
      }
      case SWT.TRAVERSE_ARROW_NEXT: {
        /* Down Arrow */
        if (e.keyCode == SWT.ARROW_DOWN) {
          e.doit = true;
          e.detail = SWT.TRAVERSE_NONE;
          down ();
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Steps the part under the caret by one through setSelection, then fires SWT.Selection to
   * listeners added with addSelectionListener.
   */
  void up() {
    setSelection(getSelection() + 1);
    notifyListeners(SWT.Selection, new Event());
  }

  void down() {
    setSelection(getSelection() - 1);
    notifyListeners(SWT.Selection, new Event());
  }

  void focusIn() {
    text.setFocus ();
  }

  public void setFont(final Font font) {
    super.setFont(font);
    text.setFont(font);
  }

  /**
   * Replaces only the part that holds the caret with s, clamped to minimum and a per-part maximum.
   * For the two multi-part types the maximum field is overwritten here from the caret (15 for the
   * first part, 7 for the middle, 255 or 2047 for the last), so a value from setMaximum holds only
   * until the next step. With the caret at 6 in "01/2/099" and s = 100, the text becomes
   * "01/2/100" with indices 5 to 8 selected.
   */
  public void setSelection(final int s) {
    String txt = text.getText();

    int maxCharSize = 2;
    int caretPos = getCaretPosInText();
    if(type == THREE_COMPONENT_GA) {
      maxCharSize = 8;
      // Caret 0 to 2 lies in or just after the first part, 3 or 4 at the middle digit, and 5 to 7
      // in the last part.
      if(0 <= caretPos && caretPos <= 2) {
        maximum = 15;
      }
      else
      if((caretPos == 3) || (caretPos == 4)) {
        maximum = 7;
      }
      else {
        maximum = 255;
      }
    }
    else
    if(type == TWO_COMPONENT_GA) {
      maxCharSize = 7;
      if(0 <= caretPos && caretPos <= 2) {
        maximum = 15;
      }
      else {
        maximum = 2047;
      }
    }

    int selection = s;
    // Values below minimum, such as stepping down from 0, are held at minimum rather than
    // wrapping.
    if (selection < minimum) {
      selection = minimum;
    }
    else
    if (selection > maximum) {
      selection = maximum;
    }

    String parseTxt = txt;

    String selValue = String.valueOf(selection);
    int  start = 0, end = 1;
    // The value is zero-padded to the width of its part: two digits for the first, three or four
    // for the last; the middle digit needs none.
    if (type == THREE_COMPONENT_GA) {
      int length = selValue.length();
      if(0 <= caretPos && caretPos <= 2) {
        if(length == 1) {
          selValue = "0" + selValue;
        }
      }
      else
      if(caretPos > 4) {
        if(length == 1) {
          selValue = "00" + selValue;
        }
        else
        if(length == 2) {
          selValue = "0" + selValue;
        }
      }
    }
    else
    if (type == TWO_COMPONENT_GA) {
      int length = selValue.length();
      if(0 <= caretPos && caretPos <= 2) {
        if(length == 1) {
          selValue = "0" + selValue;
        }
      }
      else {
        if(length == 1) {
          selValue = "000" + selValue;
        }
        else
        if(length == 2) {
          selValue = "00" + selValue;
        }
        else
        if(length == 3) {
          selValue = "0" + selValue;
        }
      }

    }
    else
    if(selValue.length() == 1) {
      selValue = "0" + selValue;
    }

    if(type == THREE_COMPONENT_GA) {
      switch (caretPos) {
        case 0: {
          parseTxt = selValue + txt.substring(2);
          start = 0;
          end = 2;
          break;
        }
        case 1:
        case 2: {
          parseTxt = selValue + txt.substring(2);
          start = 0;
          end = 2;
          break;
        }
        case 3:
        case 4: {
          parseTxt = txt.substring(0, 3) + selValue + txt.substring(4);
          start = 3;
          end = 4;
          break;
        }
        case 5:
        case 6:
        case 7: {
          parseTxt = txt.substring(0, 5) + selValue;
          start = 5;
          end = 8;
          break;
        }
      }
    }
    else
    if(type == TWO_COMPONENT_GA) {
      switch (caretPos) {
        case 0: {
          parseTxt = selValue + txt.substring(2);
          start = 0;
          end = 2;
          break;
        }
        case 1:
        case 2: {
          parseTxt = selValue + txt.substring(2);
          start = 0;
          end = 2;
          break;
        }
        case 3:
        case 4:
        case 5:
        case 6: {
          parseTxt = txt.substring(0, 3) + selValue;
          start = 3;
          end = 7;
          break;
        }
      }
    }
    else {
      parseTxt = selValue;
    }

    text.setText(parseTxt);

    // Selecting the edited part lets the next step or keystroke act on it directly.
    text.setSelection(start, end);
    text.setFocus ();
  }

  /**
   * Returns the numeric value of the part under the caret via getTextFieldValue; a part that does
   * not parse throws NumberFormatException.
   */
  public int getSelection() {
    String txt = text.getText();
    String parseTxt = getTextFieldValue(txt);
    return Integer.parseInt(parseTxt);
  }

  /**
   * Maps the caret into the layout, clamping -1 and any larger position to the last index (7, 6 or
   * 1).
   */
  private int  getCaretPosInText() {
    int caretPos = text.getCaretPosition();
    if(type == THREE_COMPONENT_GA) {
      if(caretPos == -1 || caretPos > 7) {
        caretPos = 7;
      }
    }
    else
    if(type == TWO_COMPONENT_GA) {
      if(caretPos == -1 || caretPos > 6) {
        caretPos = 6;
      }
    }
    else {
      if(caretPos == -1 || caretPos > 1) {
        caretPos = 1;
      }
    }
    return caretPos;
  }


  /**
   * Extracts the part of txt at the caret of the live widget and strips leading zeros. Text cut to
   * the layout length is split by caret position; shorter text is used whole, so an empty string
   * stays empty. Stripping always leaves at least one digit for two- to four-character strings:
   * "007" gives "7", "000" gives "0", "0100" gives "100".
   */
  public String getTextFieldValue(String txt) {
    int maxCharSize = 2;
    if(type == THREE_COMPONENT_GA) {
      maxCharSize = 8;
    }
    else
    if(type == TWO_COMPONENT_GA) {
      maxCharSize = 7;
    }

    int caretPos = getCaretPosInText();
    String parseTxt = txt;
    if(txt.length() > maxCharSize) {
      txt = txt.substring(0, maxCharSize);
    }

    if(txt.length() == maxCharSize) {
      if(caretPos > txt.length()) {
        caretPos = 0;
      }

      if(type == THREE_COMPONENT_GA) {
        switch (caretPos) {
          case 0: {
            parseTxt = txt.substring(0, 2);
            break;
          }
          case 1:
          case 2: {
            parseTxt = txt.substring(0, 2);
            break;
          }
          case 3:
          case 4: {
            parseTxt = txt.substring(3, 4);
            break;
          }
          case 5:
          case 6:
          case 7: {
            parseTxt = txt.substring(5);
            break;
          }
        }
      }
      else
      if(type == TWO_COMPONENT_GA) {
        switch (caretPos) {
          case 0: {
            parseTxt = txt.substring(0, 2);
            break;
          }
          case 1:
          case 2: {
            parseTxt = txt.substring(0, 2);
            break;
          }
          case 3:
          case 4:
          case 5:
          case 6: {
            parseTxt = txt.substring(3);
            break;
          }
        }
      }
    }

    if(parseTxt.startsWith("0")) {
      if(parseTxt.length() == 2) {
        parseTxt = parseTxt.substring(1);
      }
      else
      if(parseTxt.length() == 3) {
        if(parseTxt.startsWith("00")) {
          parseTxt = parseTxt.substring(2);
        }
        else
        {
          parseTxt = parseTxt.substring(1);
        }
      }
      else
      if(parseTxt.length() == 4) {
        if(parseTxt.startsWith("000")) {
          parseTxt = parseTxt.substring(3);
        }
        else
        if(parseTxt.startsWith("00")) {
          parseTxt = parseTxt.substring(2);
        }
        else {
          parseTxt = parseTxt.substring(1);
        }
      }
    }
    return parseTxt;
  }

  /**
   * maximum also sets the width, because computeSize measures the digits of maximum, so the
   * children are laid out again.
   */
  public void setMaximum (int value) {
    checkWidget ();
    maximum = value;
    resize();
  }

  public int getMaximum () {
    return maximum;
  }

  /**
   * Within this class the stored value only feeds its getter; resize does not depend on it.
   */
  public void setMainGrMax (int value) {
    checkWidget ();
    mainGrMax = value;
    resize();
  }

  public int getMainGrMax() {
    return mainGrMax;
  }

  public void setMiddleGrMax(int value) {
    checkWidget ();
    middleGrMax = value;
    resize();
  }

  public int getMiddleGrMax() {
    return middleGrMax;
  }

  /**
   * Only stored; setSelection uses it as the lower clamp.
   */
  public void setMinimum(int value) {
    minimum = value;
  }

  public int getMinimum() {
    return minimum;

  }

  /**
   * The text gets the full height and all width but BUTTON_WIDTH, and the two buttons split the
   * height at the right edge: a height of 25 gives buttons 12 high at y 0 and y 13.
   */
  void resize() {
    Point pt = computeSize(SWT.DEFAULT, SWT.DEFAULT);
    int textWidth = pt.x - BUTTON_WIDTH;
    int buttonHeight = pt.y / 2;
    text.setBounds (0, 0, textWidth, pt.y);
    up.setBounds (textWidth, 0, BUTTON_WIDTH, buttonHeight);
    down.setBounds (textWidth, pt.y - buttonHeight, BUTTON_WIDTH, buttonHeight);
  }

  /**
   * Width is the text's preferred size for the digits of maximum plus 50 pixels and the button
   * column; explicit hints override each dimension, and changed is ignored.
   */
  public Point computeSize(int wHint, int hHint, boolean changed) {
    GC gc = new GC(text);
    Point textExtent = gc.textExtent(String.valueOf(maximum));
    gc.dispose();
    Point pt = text.computeSize(textExtent.x, textExtent.y);
    int width = pt.x + 50 + BUTTON_WIDTH;
    int height = pt.y;
    if (wHint != SWT.DEFAULT) width = wHint;
    if (hHint != SWT.DEFAULT) height = hHint;
    return new Point (width, height);
  }

  /**
   * Wraps the typed listener so SWT.Selection events from up, down and the page keys reach it; a
   * null listener raises SWTError.
   */
  public void addSelectionListener (final SelectionListener listener) {
    if (listener == null) throw new SWTError (SWT.ERROR_NULL_ARGUMENT);
    addListener (SWT.Selection,new TypedListener(listener));
  }

  /**
   * Page keys step the current part by 10, clamped in setSelection. Left and right arrows are
   * cancelled when the move would cross a '/', so the arrows never carry the caret out of its
   * part.
   */
  @Override
	public void keyPressed(final KeyEvent e) {
    int keyCode = e.keyCode;
    if(keyCode == SWT.PAGE_UP) {
      setSelection(getSelection() + 10);
      notifyListeners(SWT.Selection, new Event());
    }
    else
    if(keyCode == SWT.PAGE_DOWN) {
      setSelection(getSelection() - 10);
      notifyListeners(SWT.Selection, new Event());
    }
    else
    if(keyCode == SWT.ARROW_RIGHT) {
      int position = text.getCaretPosition();
      int lineNum = text.getCaretLineNumber();
      String selText = text.getSelectionText();
      String txt = text.getText();
      if(position < txt.length()) {
        char ch = txt.charAt(position);

        if(ch == '/') {
          e.doit = false;
        }
      }
    }
    else
    if(keyCode == SWT.ARROW_LEFT) {
      int position = text.getCaretPosition();
      int lineNum = text.getCaretLineNumber();
      String selText = text.getSelectionText();
      String txt = text.getText();
      if(position >= 1) {
        char ch = txt.charAt(position - 1);
        if(ch == '/') {
          e.doit = false;
        }
      }
    }
  }

  @Override
	public void keyReleased(final KeyEvent e) {
	}

  @Override
	public void mouseDoubleClick(final MouseEvent e) {
	}

  /**
   * Records which button is held and starts a fresh repeat thread; assigning repeatThread makes
   * any earlier thread exit at its next check.
   */
  @Override
	public void mouseDown(final MouseEvent e) {
    Object source = e.getSource();
    mouseUp = false;
    if(source instanceof Button) {
      if(source == up) {
        upPressed = true;
        downPressed = false;
      }
      else
      if(source == down) {
        upPressed = false;
        downPressed = true;
      }

      ButtonsPressedThread buttonsThread = new ButtonsPressedThread(this);
      repeatThread = buttonsThread;
      buttonsThread.start();
    }
	}

  @Override
	public void mouseUp(final MouseEvent e) {
    terminateNumberMoved();
	}

  private void terminateNumberMoved() {
    mouseUp = true;
    upPressed = false;
    downPressed = false;
  }

  /**
   * Runs on the display thread, posted by the repeat thread, and steps once in the held direction.
   */
  public void buttonPressed() {
    if(upPressed && !downPressed) {
       up();
       up.setSelection(true);
    } else if(!upPressed && downPressed) {
      down();
      down.setSelection(true);
    }
  }

  /**
   * Repeats the held button: waits 500 ms before the first repeat, then every 50 ms. mouseUp and
   * ownership are checked again after each sleep, so a release during the wait posts no extra
   * step; the press itself already stepped once through the Selection listener.
   */
  class ButtonsPressedThread extends Thread {
    Spinner spinner = null;

    public ButtonsPressedThread(final Spinner spinner) {
      this.spinner = spinner;
    }

    @Override
		public void run() {
      int clickTime = 50;
      int firstTime = 500;
      boolean firsTimePress = true;
      try {
        while(!spinner.mouseUp && spinner.repeatThread == this) {
          if(firsTimePress) {
            firsTimePress = false;
            sleep(firstTime);
          }
          else {
            sleep(clickTime);
          }
          if(spinner.mouseUp || spinner.repeatThread != this) {
            break;
          }

          // Widgets may only be touched on the UI thread, so each step is queued with asyncExec
          // instead of being run here.
          Display.getDefault().asyncExec(new Runnable() {
             @Override
							public void run() {
              spinner.buttonPressed();
             }
          });
        }
      }
      catch (final InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
	public void mouseEnter(final MouseEvent e) {
  }

  /**
   * Leaving the held button stops repeating as a release would, since its mouseUp may never
   * arrive.
   */
  @Override
	public void mouseExit(final MouseEvent e) {
    Object source = e.getSource();
    if((source == up && upPressed)
        || (source == down && downPressed)) {
      terminateNumberMoved();
    }
  }

  @Override
	public void mouseHover(final MouseEvent e) {
  }
}
