package com.zalnoren.mgui.text;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.gfx.Insets;

/**
 * A text field is a simple one-line editor that allows the user to enter and modify a single
 * line of text.
 * <P>
 * The following sample shows how to create a text field with a particular specified initial value:
 * <PRE>
 *   PTextField titleField = new PTextField("Button");
 *   
 * </PRE>
 * <P>
 * The above code creates a text field that will be initialized with the text Button. If a
 * value is not specified no initial text is set. 
 * <P>
 * A text field will fire an action event, to all registered listeners, if the "enter" key 
 * is pressed (if the {@link #getCapturesEnter() capture enter} flag is set) or the "escape"
 * key is pressed (if the {@link #getCapturesEscape() capture escape} flag is set).
 * An action event is also fired when the text field loses focus.
 * By default both the capture enter flag and the capture escape flag are set to
 * <CODE>false</CODE>.
 * <P>
 * <B><FONT COLOR=RED>Note:</FONT></B> When the {@link #getText() <CODE>getText()</CODE>} method
 * of this class is called, the current text is copied into a new <CODE>String</CODE> and then
 * returned. Therefore if it is possible avoid frequent usage of the
 * {@link #getText() <CODE>getText()</CODE>} method and handle the
 * changes in the <CODE>PTextField</CODE> via events.
 * <P>
 * Here is an example of making a <CODE>PTextField</CODE> and putting it into a
 * content pane:
 * <PRE>
 *   PContainer contentPane = window.getContentPane();
 *   PTextField textField = new PTextField("Title");
 *   textField.addActionListener(new ActionListener() {
 *      public void actionPerformed(ActionEvent e) {
 *          //handle the changes action events from the text editor.
 *      }
 *   });
 *   contentPane.add(textField, "included");
 *   
 * </PRE>
 */
public class PTextField extends Editor {

  /**
   * Capture escape flag. If the flag is set to <CODE>true</CODE> and an
   * "escape" key is pressed while this component has focus an action event
   * will be fired. Otherwise no action will be performed. The default value for
   * this field is <CODE>false</CODE>.
   */
  protected boolean capturesEscape = false;

  /**
   * Capture enter flag. If the value is set to <CODE>true</CODE> and an
   * "enter" key is pressed while this component has focus an action event
   * will be fired. Otherwise no action will be performed. The default value for
   * this field is <CODE>false</CODE>.
   */
  protected boolean capturesEnter = false;

  protected boolean mouseFlag = false;

  /**
   * Temporary insets.
   */
  Insets tempInsets = Insets.getInsets(0, 0, 0, 0);

  /**
   * Creates a new text field. Use {@link #setText(String) <CODE>setText()</CODE>}
   * method to set a new text.
   */
  public PTextField() {
    this(null, -1);
  }

  /**
   * Creates a new text field with the specified initial text.
   * 
   * @param str
   *            the initial text.
   */
  public PTextField(String str) {
    this(str, -1);
  }

  /**
   * Creates a new text field with the specified number of columns. If the number of columns
   * is less than 1, 10 columns are used.
   * 
   * @param cols the number of columns.
   * @see Editor#getColumns() Editor.getColumns()
   */
  public PTextField(int cols) {
    this(null, cols);
  }

  /**
   * Creates a new text field with the specified initial text and number of columns. If the
   * number of columns is less than 1, 10 columns are used.
   * 
   * @param str the initial text.
   * @param cols the number of columns.
   * @see Editor#getColumns() Editor.getColumns()
   */
  public PTextField(String str, int cols) {
    // The base editor is given -1 columns here; the real column count is set on the next line.
    super(false, false, -1, cols);
    // Column counts below 1 fall back to 10, so PTextField() and PTextField(0) both get 10
    // columns.
    setColumns(cols < 1 ? 10 : cols);
    updateUI();
    // Tab, up, down, page down and page up, plain and with modifier 1
    unregisterKeyboardAction(KeyStroke.getKeyStroke(9, 0));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(9, KeyEvent.SHIFT_MASK));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, 0));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, KeyEvent.SHIFT_MASK));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, 0));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, KeyEvent.SHIFT_MASK));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(34, 0));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(34, KeyEvent.SHIFT_MASK));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(33, 0));
    unregisterKeyboardAction(KeyStroke.getKeyStroke(33, KeyEvent.SHIFT_MASK));
    // A null initial text leaves the field with whatever content the base editor starts with.
    if (str != null) {
      super.setText(str);
    }
    limitLength = -1;
    // On by default, so moving into the field with the keyboard selects its whole text (see
    // processFocusEvent).
    setSelectAllOnFocus(true);
  }

  /**
   * Only key-pressed events are inspected. Enter and Escape are consumed only when their capture
   * flag is set. Tab is always consumed after moving focus. The event is passed on to the editor
   * in every case, consumed or not.
   */
  protected void processComponentKeyEvent(KeyEvent e) {
    boolean consumed = false;
    if (e.getID() == KeyEvent.KEY_PRESSED) {
      // Handle the enter, escape and tab keys.
      switch (e.getKeyCode()) {
        case KeyEvent.M_VK_ENTER:
          if (getCapturesEnter()) {
            fireActionEvent("ACTION_ENTER");
            consumed = true;
          }
          break;
        case KeyEvent.M_VK_ESCAPE:
          if (getCapturesEscape()) {
            fireActionEvent("ACTION_ESCAPE");
            consumed = true;
          }
          break;
        case 9:
          // Shift+Tab moves focus backwards; plain Tab moves it forwards.
          boolean forward = !e.isShiftDown();
          if (forward) {
            FocusManager.getShared().focusNextComponent(this);
          } else {
            FocusManager.getShared().focusPreviousComponent(this);
          }
          consumed = true;
          break;

      }
    }
    // Consuming marks the event as handled before the editor sees it; the super call below still
    // runs.
    if (consumed) {
      e.consume();
    }
    super.processComponentKeyEvent(e);
  }

  /**
   * The base class handles the event first. Every focus loss fires an action event, whatever the
   * capture flags say. With select-all on, a focus gain selects everything unless mouseAction ran
   * first. In that case the caret placement is kept and mouseFlag is cleared. A focus loss drops
   * the selection.
   */
  protected void processFocusEvent(FocusEvent e) {
    super.processFocusEvent(e);
    int id = e.getID();
    if (id == FocusEvent.FOCUS_LOST) {
      // The command is ACTION_TAB for any focus loss, not only one caused by the Tab key.
      fireActionEvent("ACTION_TAB");
    }
    if (selectAllOnFocus) {
      if (id == FocusEvent.FOCUS_GAINED && mouseFlag == false) {
        selectAll();
      } else {
        if (id == FocusEvent.FOCUS_LOST) {
          deselect();
        }
        mouseFlag = false;
        repaint();
      }
    } else {
      repaint();
    }
  }

  /**
   * Gets the select all on focus flag.
   *  @return The select all on focus flag.
   */
  public boolean getSelectAllOnFocus() {
    return selectAllOnFocus;
  }

  /**
   * Sets the select all on focus flag.
   * @param selectAll The new select all on focus flag to set. 
   */
  public void setSelectAllOnFocus(boolean selectAll) {
    selectAllOnFocus = selectAll;
  }

  /**
   * Register an <CODE>ActionListener</CODE>.
   * @param l The action listener to be registered. 
   */
  public void addActionListener(ActionListener l) {
    // The listener type is resolved by name once and cached in the static field. add, remove and
    // fireActionEvent must use the same Class object, because fireActionEvent matches it by
    // identity.
    listenerList.add(actionListenerClass == null
        ? (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener"))
        : actionListenerClass, l);
  }

  /**
   * Remove an <CODE>ActionListener</CODE>.
   * @param l The action listener to unregister. 
   */
  public void removeActionListener(ActionListener l) {
    listenerList.remove(actionListenerClass == null
        ? (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener"))
        : actionListenerClass, l);
  }

  /**
   * Default class used by <CODE>addActionListener()</CODE>
   * <CODE>removeActionListener()</CODE> methods.
   */
  static Class actionListenerClass;

  /**
   * Listeners are stored as (type, listener) pairs, so the loop steps by 2 from the end and
   * later-added listeners are notified first. A Throwable from one listener is swallowed, and
   * logged only when Env.DEBUG is set, so the remaining listeners still run.
   */
  protected void fireActionEvent(String command) {
    ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
        command, getActionID(), 0);
    Object[] listeners = listenerList.getListenerList();
    // Index i holds the type and i + 1 the listener. For example, 3 pairs give an array of length
    // 6 and i runs 4, 2, 0.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] != null) {
        if (listeners[i] == (actionListenerClass == null
                             ? (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener"))
                             : actionListenerClass)) {
          try {
            ((ActionListener)listeners[i + 1]).actionPerformed(evt);
          } catch (Throwable t) {
            if (Env.DEBUG) {
              PGUIUtilities.log(1, "", t);
            }
          }
        }
      }
    }
  }

  public void updateUI() {
    super.updateUI();
    setUI(LookAndFeel.getLFUI(this));
  }

  public String getUIKey() {
    // Cached on first call; later calls return the stored key.
    return ((uiKey == null) ? (uiKey = ("TextFieldUI")) : uiKey);
  }

  /**
   * Gets the flag whether the 'enter' key should be used to
   * cause an action in the text field. If the value is <CODE>true</CODE> and an
   * "enter" key is pressed while this component has focus an action event
   * is fired. Otherwise no action is performed. The default value is <CODE>false</CODE>.
   * @return The flag value.
   */
  public boolean getCapturesEnter() {
    return capturesEnter;
  }

  /**
   * Sets the flag whether the 'enter' key should be used to cause an action in the text field. If
   * the value is <CODE>true</CODE> and an "enter" key is pressed while this component has focus
   * an action event is fired. Otherwise no action is performed.
   * 
   * @param used the new value to be set.
   */
  public void setCapturesEnter(boolean used) {
    capturesEnter = used;
  }

  /**
   * Gets the flag indicating whether an 'escape' keyevent should cause firing
   * of an action event. The default value is <CODE>false</CODE>.
   * @return The escape capture flag value.
   */
  public boolean getCapturesEscape() {
    return capturesEscape;
  }

  /**
   * Sets the flag indicating whether an 'escape' keyevent should cause firing
   * of an action event.
   * @param used The escape capture flag to be set. 
   */
  public void setCapturesEscape(boolean used) {
    capturesEscape = used;
  }

  /**
   * Moves and resizes this component. The new location of the top-left corner is specified by x
   * and y, and the new size is specified by width and height. <br>
   * If the visible part of the text is narrower than the new width, the horizontal shift of the
   * text is recalculated so that as much of the text as possible is shown.
   * 
   * @param x
   *            The new x-coordinate of this component.
   * @param y
   *            The new y-coordinate of this component.
   * @param width
   *            The new width of this component.
   * @param height
   *            The new height of this component.
   * @see com.zalnoren.mgui.PComponent#setBounds() PComponent.setBounds()
   */
  public void setBounds(int x, int y, int width, int height) {
    tryToscroll = false;

    super.setBounds(x, y, width, height);

    // Only line 0 is measured, since the field holds a single line.
    char[] chars = text.getLineChars(0);
    int width1 = text.getTabbedTextWidth(chars, chars.length);
    // If the text to the right of the scroll offset is narrower than the new width, the offset is
    // pulled back so the text end meets the right inner edge. For example, with text 300 wide,
    // width 200 and insets 2 + 2, xOffset = max(0, 300 - 200 + 4 + 1) = 105. Text narrower than
    // the field gives 0.
    if (width1 - xOffset < width) {
      // tempInsets is passed in and reused on every call, so no new Insets is requested per
      // resize.
      Insets insets = getInsets(tempInsets);
      xOffset = Math.max(0, width1 - width + insets.left + insets.right + 1);
    }
  }

  /**
   * Gets the text of the text field.<br>
   * <B><FONT COLOR=RED>Note:</FONT></B> This method builds a copy of the current text field text
   * and therefore reduces the performance of the editor. Avoid using this method frequently.
   * 
   * @return the text of the editor.
   * @see TextComponent#setText(String) TextComponent.setText()
   */
  public String getText() {
    // A new String is built from line 0 on every call.
    char[] chars = text.getLineChars(0);
    return new String(chars);
  }

  public void mouseAction(int x, int y, boolean drag) {
    // Set before the base handling, so the focus gain that follows a click does not select all
    // text.
    mouseFlag = true;
    super.mouseAction(x, y, drag);
  }

  /* 
   * @see com.zalnoren.mgui.text.Editor#dispose()
   */
  public void dispose() {
    // tempInsets goes back to the Recycler but the field is not cleared, so setBounds must not run
    // after dispose.
    if (tempInsets != null) {
      Recycler.recycle(tempInsets);
    }
    super.dispose();
  }

  /**
   * Helper method to handle ClassNotFoundException.
   * 
   * @param className
   *            the name of the class to find.
   */
  static Class classForName(String className) {
    try {
      // A missing class becomes NoClassDefFoundError, an unchecked error, so the listener methods
      // that use this helper need no try block.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
