package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.ButtonModel;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.LFObject;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ButtonUI;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;

public class ButtonUIImpl2 extends ComponentUIImpl implements ButtonUI {

  /**
   * Creates the UI delegate for a {@link com.zalnoren.mgui.AbstractButton}. A
   * new instance is returned on every call.
   * 
   * @param com
   *          the component.
   * @return the UI delegate for the specified component.
   */
  public static ComponentUI createUI(final PComponent com) {
    // A new delegate is made for every button because this class keeps per-button state in fields
    // (textIconGap, shiftOffset, defaultFocus), which paint and sizing overwrite.
    return new ButtonUIImpl2();
  }

  /**
   * Installs the UI delegate specified by its look and feel.
   * 
   * @see <code>uninstallUI()</code>.
   * @param com
   *          the {@link com.zalnoren.mgui.AbstractButton} component.
   */
  public void installUI(final PComponent com) {
    AbstractButton button = (AbstractButton) com;
    // Defaults go first; uninstallUI undoes the three steps in reverse order.
    installDefaults(button);
    installListeners(button);
    installKeyboardActions(button);
  }

  /**
   * Uninstalls the UI delegate for the specified component. Performs the
   * opposite of the <code>installUI()</code> method.
   * 
   * @see <code>installUI()</code>.
   * @param button
   *          the {@link com.zalnoren.mgui.AbstractButton} component.
   */
  public void uninstallUI(final PComponent button) {
    uninstallKeyboardActions((AbstractButton) button);
    uninstallListeners((AbstractButton) button);
    uninstallDefaults((AbstractButton) button);
  }

  /**
   * Installs default renderers of the button.
   * 
   * @param com
   *          - The button for which to install default values
   */
  protected void installDefaults(PComponent com) {
    AbstractButton button = (AbstractButton) com;

    // Look-and-feel defaults are applied only when the button asks for them. Otherwise the flag is
    // set back to true, so the next install applies them again.
    if (button.isDefaultSetNeeded()) {
      defaultTextIconGap = 3;
      button.setForeground(LookAndFeel.getLFColor("PButton.unpressed", "Foreground"));
      button.setBackground(LookAndFeel.getLFColor("PButton.unpressed", "Background"));
      button.setPressedBackground(LookAndFeel.getLFColor("PButton.pressed", "Background"));
      button.setPressedForeground(LookAndFeel.getLFColor("PButton.pressed", "Foreground"));
      buttonDisabledForeground = LookAndFeel.getLFColor("Defaults", "Disabled foreground");
      button.setDefaultButtonBackground(LookAndFeel.getLFColor("Defaults", "Background"));
      button.setFont(LookAndFeel.getLFFont("Defaults", "Font"));
      button.setTextIconGap(3);
      // update() fills the background only for opaque buttons, so opacity follows the content-area
      // setting.
      button.setOpaque(button.isContentAreaFilled());

      button.setFocusBorder(FocusManager.getShared().getFocusBorder());

      // Install the default background images if any
      if (isBackgroundImageUsed()) {
        LFObject o = button.getBackgroundImage();
        // An image is replaced only if it is missing or came from the look and feel, so an image
        // set by the application survives a look-and-feel change.
        if (o == null || o.isLFDependent()) {
          button.setBackgroundImage(
              LookAndFeel.getLFImage(button.getBackgroundImageKey()));
        }
        o = button.getPressedBackgroundImage();
        if (o == null || o.isLFDependent()) {
          button.setPressedBackgroundImage(LookAndFeel
              .getLFImage(button.getPressedBackgroundImageKey()));
        }
      }
    } else {
      button.setDefaultSetNeeded(true);
    }

    defaultTextShiftOffset = 1;
    defaultFocus = LookAndFeel.getLFColor("Defaults", "Focus");

    // Set the default values
    button.setPressedBorder(
        new LineBorder(button.getForeground(), 2));
    button.setUnpressedBorder(
        new LineBorder(buttonDisabledForeground, 1));
    button.setTextMoveable(false);
    button.setIconMoveable(false);
  }

  /*
   * Removes the UI delegate default values.
   * 
   * @param button
   * 
   */
  protected void uninstallDefaults(PComponent button) {
    ((AbstractButton) button).setBorder(null);
  }

  /**
   * Installs the listeners for the specified component.
   * <code>ButtonListener</code> is installed as a listener for the button.
   */
  protected void installListeners(PComponent com) {
    AbstractButton button = (AbstractButton) com;
    // One listener object serves all five listener roles. It is stored as a client property so
    // uninstallListeners can find and remove the same instance.
    ButtonListener listener = new ButtonListener(button);
    button.addMouseListener(listener);
    button.addMouseMotionListener(listener);
    button.addFocusListener(listener);
    button.addPropertyChangeListener(listener);
    button.addChangeListener(listener);

    listener.installKeyboardActions(button);

    button.putClientProperty(BUTTON_LISTENER_KEY, listener);
  }

  /**
   * Removes the listeners for the specified component.
   * 
   * @param com
   *          the button component.
   */
  protected void uninstallListeners(PComponent com) {
    AbstractButton button = (AbstractButton) com;
    ButtonListener listener;

    listener = (ButtonListener) button.getClientProperty(BUTTON_LISTENER_KEY);

    // With no listener stored (never installed, or already uninstalled), nothing is done.
    if (listener != null) {
      listener.uninstallKeyboardActions(button);

      button.removeMouseListener(listener);
      button.removeMouseMotionListener(listener);
      button.removeFocusListener(listener);
      button.removeChangeListener(listener);
      button.removePropertyChangeListener(listener);

      // Drops the listener's reference back to the button.
      listener.button = null;
      listener = null;

      // Clearing the property makes a second uninstall a no-op.
      button.putClientProperty(BUTTON_LISTENER_KEY, null);
    }
  }

  /**
   * Install keyboard actions for the specified component.
   * 
   * @param button
   * @see #uninstallKeyboardActions
   */
  protected void installKeyboardActions(PComponent button) {
    // Empty by default; derived classes may override it
  }

  /**
   * Uninstalls keyboard actions for the specified component.
   * 
   * @param button
   * @see #installKeyboardActions
   */
  protected void uninstallKeyboardActions(PComponent button) {
    // Empty by default; derived classes may override it
  }

  /**
   * Gets the default icon - text gap of a {@link com.zalnoren.mgui.AbstractButton}.
   * 
   * @param button
   *          the component.
   * @return the default text icon gap.
   * @see #getMinimumSize
   * @see #getPreferredSize
   */
  public int getDefaultTextIconGap(AbstractButton button) {
    return defaultTextIconGap;
  }

  /**
   * Gets the minimum size of the component. The minimum size is equal to the
   * preferred size.
   * 
   * @param component
   *          the button component.
   * @see com.zalnoren.mgui.ui.ComponentUI#getMaximumSize().
   * @see com.zalnoren.mgui.ui.ComponentUI#getPreferredSize().
   * @return the component minimum size.
   */
  public Dimension getMinimumSize(PComponent component) {
    return getPreferredSize(component);
  }

  /**
   * Gets the preferred size of the component.
   * 
   * @param component
   *          the button component.
   * @see com.zalnoren.mgui.ui.ComponentUI#getMaximumSize().
   * @see com.zalnoren.mgui.ui.ComponentUI#getMinimumSize().
   * @return the component preferred size.
   */
  public Dimension getPreferredSize(PComponent component) {
    AbstractButton button = (AbstractButton) component;
    // The gap counts only when there is text; a negative gap means "use the default". For example,
    // a gap of -1 after defaults were applied becomes 3. The result is kept in textIconGap, which
    // getTextIconRect reads later.
    if (button.getText() != null) {
      textIconGap = button.getTextIconGap();

      if (textIconGap < 0) {
        textIconGap = defaultTextIconGap;
      }
    } else {
      textIconGap = 0;
    }

    return getPreferredButtonSize(button, textIconGap);
  }

  /**
   * Gets the focus color.
   * 
   * @return the focus color.
   */
  protected Color getFocusColor() {
    return defaultFocus;
  }

  /**
   * Calculates and returns the preferred {@link com.zalnoren.mgui.AbstractButton} size.
   * 
   * @param button
   *          the component.
   * @param newTextIconGap
   *          the new text icon gap.
   * @return the preferred button size.
   * @see #getTextIconRect
   */
  public static Dimension getPreferredButtonSize(AbstractButton button,
      int newTextIconGap) {
    Image icon = button.getIcon();
    String text = button.isTextPainted() ? button.getText() : null;
    Font font = button.getFont();
    Rectangle iconR = Rectangle.getRectangle(0, 0, 0, 0);
    Rectangle textR = Rectangle.getRectangle(0, 0, 0, 0);
    // A 32767 x 32767 view gives the layout an effectively unbounded area, so the measured size is
    // not cut down by the current bounds.
    Rectangle paintViewR = Rectangle.getRectangle(0, 0, 32767, 32767);

    boolean rightToLeft = button.isRightToLeft();
    int hAlignment = button.getHorizontalAlignment();
    int hTextPosition = button.getHorizontalTextPosition();

    // Mirror the horizontal alignment and text position for right-to-left
    if (rightToLeft) {
      // Same mapping as in getTextIconRect and paint: 2 and 10 become 11, 4 and 11 become 10,
      // other values stay. The three copies must stay in step.
      if (hAlignment == 2 || hAlignment == 10) {
        hAlignment = 11;
      } else if (hAlignment == 4 || hAlignment == 11) {
        hAlignment = 10;
      }

      if (hTextPosition == 2 || hTextPosition == 10) {
        hTextPosition = 11;
      } else if (hTextPosition == 4 || hTextPosition == 11) {
        hTextPosition = 10;
      }
    }

    PGUIUtilities.layoutCompoundLabel(font, text, icon,
        button.getVerticalAlignment(), hAlignment,
        button.getVerticalTextPosition(), hTextPosition,
        button.getLineInterleave(), paintViewR, iconR, textR, newTextIconGap,
        false);

    Rectangle r = Rectangle.getRectangle(textR.x, textR.y, textR.width,
        textR.height);
    PGUIUtilities.computeUnion(iconR.x, iconR.y, iconR.width, iconR.height, r);
    Insets insets = button.getInsets();
    // One extra pixel leaves room for the 1 px shift that paint applies to moveable text or icons
    // while pressed.
    int addGap = ((text != null && button.isTextMoveable())
        || (icon != null && button.isIconMoveable()) ? 1 : 0);

    // For example, a text/icon union of 40 x 12 with insets of 2 on every side and no extra gap
    // gives 44 x 16. The Dimension goes to the caller and is not recycled here.
    Dimension d = Dimension.getDimension(r.width + insets.left + insets.right
        + addGap, r.height + insets.top + insets.bottom + addGap);

    Recycler.recycle(insets);
    Recycler.recycle(r);

    boolean fp = button.isFocusPainted();
    // Two pixels, one on each side, match the focusIndent margin that paint reserves for the
    // dashed focus rectangle when no focus border is set.
    if ((icon != null || text != null) && fp
        && button.getFocusBorder() == null) {
      d.width += 2;
      d.height += 2;
    }

    if (fp) {
      d.width += r.width % 2 == 0 ? 1 : 0;
      d.height += r.height % 2 == 0 ? 1 : 0;
    }

    Recycler.recycle(iconR);
    Recycler.recycle(textR);
    Recycler.recycle(paintViewR);

    return d;
  }

  /**
   * Get rectangle bounds for text and icon according to view bounds and passed
   * in parameters idonly and both.
   * 
   * @param c
   *          - the button component.
   * @param idonly
   *          - calculate rectangle for icon only
   * @param both
   *          - calculate rectangle for both icon and text.
   * @return calculated bounds.
   */
  protected Rectangle getTextIconRect(PComponent c, boolean idonly,
      boolean both) {
    AbstractButton button = (AbstractButton) c;
    Image icon = button.getIcon();

    if (icon == null) {
      // Falling back to the default icon lets subclasses reserve room for an indicator image even
      // when the button has no icon.
      icon = getDefaultIcon();
    }

    String text = button.isTextPainted() ? button.getText() : null;

    Font f = button.getFont();
    Insets i = button.getInsets();
    int iw = i.left + i.right;
    int ih = i.top + i.bottom;

    Rectangle iconR = Rectangle.getRectangle(0, 0, 0, 0);
    Rectangle textR = Rectangle.getRectangle(0, 0, 0, 0);
    Rectangle viewR = Rectangle.getRectangle(i.left, i.top, c.getWidth() - iw,
        c.getHeight() - ih);

    boolean rightToLeft = button.isRightToLeft();
    int hAlignment = button.getHorizontalAlignment();
    int hTextPosition = button.getHorizontalTextPosition();

    // Mirror the horizontal alignment and text position for right-to-left
    if (rightToLeft) {
      if (hAlignment == 2 || hAlignment == 10) {
        hAlignment = 11;
      } else if (hAlignment == 4 || hAlignment == 11) {
        hAlignment = 10;
      }

      if (hTextPosition == 2 || hTextPosition == 10) {
        hTextPosition = 11;
      } else if (hTextPosition == 4 || hTextPosition == 11) {
        hTextPosition = 10;
      }
    }

    // Uses the textIconGap field as left by the last getPreferredSize or paint call; it is not
    // recomputed here.
    PGUIUtilities.layoutCompoundLabel(f, text, icon, button.getVerticalAlignment(),
        hAlignment, button.getVerticalTextPosition(), hTextPosition,
        button.getLineInterleave(), viewR, iconR, textR, textIconGap, false);

    Rectangle r = null;

    // Only the returned rectangle is kept; the other pooled rectangles are handed back. The
    // returned one passes to the caller.
    if (both) {
      r = Rectangle.getRectangle(textR.x, textR.y, textR.width, textR.height);
      PGUIUtilities.computeUnion(iconR.x, iconR.y, iconR.width, iconR.height, r);
      Recycler.recycle(iconR);
      Recycler.recycle(textR);
    } else if (idonly) {
      r = iconR;
      Recycler.recycle(textR);
    } else {
      r = textR;
      Recycler.recycle(iconR);
    }
    Recycler.recycle(viewR);
    Recycler.recycle(i);

    return r;
  }

  /**
   * Get icon rectangle.
   * 
   * @param b
   *          button.
   * @return rectangle for button icon.
   */
  public Rectangle getIconRect(PComponent b) {
    return getTextIconRect(b, true, false);
  }

  /**
   * Get text rectangle.
   * 
   * @param b
   *          button.
   * @return rectangle for button text.
   */
  public Rectangle getTextRect(PComponent b) {
    return getTextIconRect(b, false, false);
  }

  /**
   * Get icon and text rectangle.
   * 
   * @param b
   *          button
   * @return rectangle for both icon and text.
   */
  public Rectangle getTextIconRect(PComponent b) {
    return getTextIconRect(b, false, true);
  }

  /**
   * Gets the maximum size of the component.
   * 
   * @param pc
   *          the button component.
   * @see com.zalnoren.mgui.ui.ComponentUI#getMinimumSize().
   * @see com.zalnoren.mgui.ui.ComponentUI#getPreferredSize().
   * @return the component maximum size.
   */
  public Dimension getMaximumSize(PComponent pc) {
    return getPreferredSize(pc);
  }

  /**
   * paint button. The method used by default painting method according to
   * button model.
   * 
   * @param g
   *          Graphics context
   * @param com
   *          button
   */
  public void paint(Graphics g, PComponent com) {
    AbstractButton b = (AbstractButton) com;
    Insets i = com.getInsets();
    ButtonModel model = b.getModel();

    Rectangle ivr = b.getBounds();
    Rectangle iconR = Rectangle.getRectangle(0, 0, 0, 0);
    Rectangle textR = Rectangle.getRectangle(0, 0, 0, 0);

    // space around button where the focus border will be displayed
    int focusIndent = b.isFocusPainted() && b.getFocusBorder() == null
        ? 1
        : 0;

    Rectangle viewR = Rectangle.getRectangle(i.left + focusIndent,
        i.top + focusIndent, ivr.width - (i.right + i.left) - focusIndent * 2,
        ivr.height - (i.bottom + i.top) - focusIndent * 2);

    g.setFont(com.getFont());

    String text = b.isTextPainted() ? b.getText() : null;

    if (text != null) {
      textIconGap = b.getTextIconGap();

      if (textIconGap < 0) {
        textIconGap = defaultTextIconGap;
      }
    } else {
      textIconGap = 0;
    }

    boolean rightToLeft = b.isRightToLeft();
    int hAlignment = b.getHorizontalAlignment();
    int hTextPosition = b.getHorizontalTextPosition();

    // Mirror the horizontal alignment and text position for right-to-left
    if (rightToLeft) {
      if (hAlignment == 2 || hAlignment == 10) {
        hAlignment = 11;
      } else if (hAlignment == 4 || hAlignment == 11) {
        hAlignment = 10;
      }

      if (hTextPosition == 2 || hTextPosition == 10) {
        hTextPosition = 11;
      } else if (hTextPosition == 4 || hTextPosition == 11) {
        hTextPosition = 10;
      }
    }

    String s = PGUIUtilities.layoutCompoundLabel(com.getFont(), text, b.getIcon(),
        b.getVerticalAlignment(), hAlignment, b.getVerticalTextPosition(),
        hTextPosition, b.getLineInterleave(), viewR, iconR, textR,
        textIconGap, false);

    // Only non-empty rectangles grow by one pixel, so an absent text or icon keeps a zero size.
    textR.width += textR.width != 0 ? 1 : 0;
    textR.height += textR.height != 0 ? 1 : 0;

    iconR.width += iconR.width != 0 ? 1 : 0;
    iconR.height += iconR.height != 0 ? 1 : 0;

    // The offset starts at zero on every paint; paintButtonPressed runs after this and is a
    // protected hook, so a subclass can set the offset there.
    clearTextShiftOffset();

    // draw button state
    if (model.isArmed() && model.isPressed()) {
      paintButtonPressed(g, b);
      if (b.isTextMoveable()) {
        textR.x += 1;
        textR.y += 1;
      }
      if (b.isIconMoveable()) {
        iconR.x += 1;
        iconR.y += 1;
      }
    }

    // paint border
    if (b.isBorderPainted()) {
      // Enabled buttons paint the pressed border and disabled buttons the unpressed one, whatever
      // the pressed state.
      if (model.isEnabled()) {
        AbstractBorder border = b.getPressedBorder();

        if (border != null) {
          border.paint(b, g, 0, 0, ivr.width, ivr.height);
        }
      } else {
        AbstractBorder border = b.getUnpressedBorder();

        if (border != null) {
          border.paint(b, g, 0, 0, ivr.width, ivr.height);
        }
      }
    }

    getTextShiftOffset();

    // Paint the Icon
    if (b.getIcon() != null) {
      paintIcon(g, com, iconR);
    }

    // s is the string returned by the layout and is drawn in place of the raw text; null or empty
    // paints nothing.
    if (s != null && s.length() > 0) {
      paintText(g, com, textR, s);
    }

    // This delegate draws focus itself only when the button has no focus border.
    if (b.hasFocus() && b.isFocusPainted() && b.getFocusBorder() == null) {
      paintFocus(g, b, viewR, textR, iconR);
    }

    Recycler.recycle(i);
    Recycler.recycle(ivr);
    Recycler.recycle(textR);
    Recycler.recycle(iconR);
    Recycler.recycle(viewR);
  }

  /**
   * paint pressed button state.
   * 
   * @param g
   * @param b
   *          button.
   */
  protected void paintButtonPressed(Graphics g, AbstractButton b) {
    // Override this method and paint the pressed state
    // of the button if a border is not pluggable
  }

  /**
   * paint focus state of the button. Focus state may be ignored by paint method
   * is button have external focus border.
   * 
   * @param g
   *          Graphics context.
   * @param b
   *          button.
   * @param viewR
   *          view rectangle
   * @param textR
   *          text rectangle
   * @param iconR
   *          icon rectangle
   */
  protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewR, Rectangle textR, Rectangle iconR) {
    String text = b.getText();
    boolean isIcon = b.getIcon() != null;
    Rectangle r = Rectangle.getRectangle(0, 0, 0, 0);
    if (text != null && text.length() > 0) {
      if (!isIcon) {
        r.setBounds(textR);
      } else {
        Rectangle r2 = Rectangle.getRectangle(textR.x, textR.y, textR.width, textR.height);
        PGUIUtilities.computeUnion(iconR.x, iconR.y, iconR.width, iconR.height, r2);
        r.setBounds(r2);
        Recycler.recycle(r2);
      }
    } else {
      if (isIcon) {
        r.setBounds(iconR);
      }
    }
    // Grows the box one pixel up and left. For example, text at (10,5,30,12) gives (9,4,31,13).
    // With neither text nor icon, it starts from an empty rectangle at the origin.
    r.x--;
    r.y--;
    r.width++;
    r.height++;

    // The result is clipped to the view grown by one pixel on each side, that is, into the
    // focusIndent margin.
    PGUIUtilities.computeIntersection(viewR.x - 1, viewR.y - 1, viewR.width + 2, viewR.height + 2, r);
    g.setColor(getFocusColor());
    PGUIUtilities.drawDashedRect(g, r.x, r.y, r.width, r.height);
    Recycler.recycle(r);
  }

  /**
   * Paint button icon.
   * 
   * @param g
   *          Graphics context.
   * @param c
   *          button.
   * @param iconR
   *          icon rectangle.
   */
  protected void paintIcon(Graphics g, PComponent c, Rectangle iconR) {
    Image icon = null;
    AbstractButton b = (AbstractButton) c;
    ButtonModel model = b.getModel();
    int ofs = getTextShiftOffset();

    // The disabled state wins over pressed, and pressed wins over selected. Any state without its
    // own image falls back to the plain icon.
    if (!model.isEnabled()) {
      if (model.isSelected()) {
        icon = b.getDisabledSelectedIcon();
      } else {
        icon = b.getDisabledIcon();
      }
    } else if (model.isArmed() && model.isPressed()) {
      icon = b.getPressedIcon();

      if (icon == null) {
        icon = b.getIcon();
      } else {
        // ofs was already read above, so this icon still uses it; the cleared offset affects only
        // text painted afterwards.
        clearTextShiftOffset();
      }
    } else if (model.isSelected()) {
      icon = b.getSelectedIcon();
    }

    if (icon == null) {
      icon = b.getIcon();
    }

    if (icon != null) {
      boolean pressed = (model.isArmed() && model.isPressed());
      // Only the pressed state applies the shift offset.
      g.drawImage(icon, pressed ? iconR.x + ofs : iconR.x, pressed ? iconR.y + ofs : iconR.y);
    }
  }

  /**
   * Paint button text.
   * 
   * @param g
   *          Graphics context.
   * @param b
   *          button.
   * @param textR
   *          text rectangle.
   * @param s
   *          text to paint.
   */
  protected void paintText(Graphics g, PComponent b, Rectangle textR, String s) {
    Font f = g.getFont();
    AbstractButton abstractButton = (AbstractButton) b;
    ButtonModel model = abstractButton.getModel();
    boolean isMultilineString = PGUIUtilities.isMultilineString(s);

    int ofs = getTextShiftOffset();

    // The disabled colour wins over pressed, and pressed wins over focus.
    if (!model.isEnabled()) {
      g.setColor(buttonDisabledForeground);
    } else {
      Color foreground = b.hasFocus() ? defaultFocus : abstractButton.getForeground();

      g.setColor(
          model.isArmed() && model.isPressed() ? abstractButton.getPressedForeground() :
              foreground);
    }

    if (isMultilineString) {
      PGUIUtilities.drawMultilineString(g, s,
          textR.x + ofs, textR.y + f.getAscent() + ofs, textR.width,
          abstractButton.getJustification(),
          abstractButton.getLineInterleave(), (char) model.getMnemonic());
    } else {
      PGUIUtilities.drawString(g, s, model.getMnemonic(), textR.x + ofs,
          textR.y + f.getAscent() + ofs);
    }
  }

  /**
   * clear shift offset.
   */
  protected void clearTextShiftOffset() {
    shiftOffset = 0;
  }

  /**
   * set base shift offset when button is pressed.
   */
  protected void setTextShiftOffset() {
    shiftOffset = defaultTextShiftOffset;
  }

  /**
   * Get shift offset when button is pressed.
   * 
   * @return shift offset.
   */
  protected int getTextShiftOffset() {
    return shiftOffset;
  }

  /**
   * Paints the button background according to its state and then the button
   * itself.
   * 
   * @param g
   *          Graphics context.
   * @param com
   *          the button component.
   */
  public void update(Graphics g, PComponent com) {
    AbstractButton button = (AbstractButton) com;
    ButtonModel model = button.getModel();
    int width = button.getWidth();
    int height = button.getHeight();
    Rectangle bgClip = g.getClipBounds();
    // Without a clip, the whole button is filled and the clip later set to it.
    bgClip = bgClip == null ? Rectangle.getRectangle(0, 0, width, height)
        : bgClip;

    boolean pressed = (model.isPressed() && model.isArmed()) ? true : false;

    if (button.isOpaque()) {
      Color bgColor = null;

      // The pressed background is used only for a pressed, non-default button that has one;
      // otherwise the normal background is used.
      if (button.isDefaultButton() || !pressed ||
          (bgColor = button.getPressedBackground()) == null) {
        bgColor = button.getBackground();
      }
      g.setColor(bgColor);
      g.fillRect(bgClip.x, bgClip.y, bgClip.width, bgClip.height);
    }
    Image bgImage;

    // The pressed image is used when pressed, or when selected if isSelectedAsPressed holds, and
    // only if it exists.
    if ((pressed || isSelectedAsPressed() && model.isSelected()) &&
        (bgImage = button.getPressedBackgroundImage()) != null) {
      // - do nothing, already retrieved.
    } else {
      bgImage = button.getBackgroundImage();
    }

    if (bgImage != null) {
      drawBackgroundImage(g, com, bgImage,
          button.getBackgroundImageDrawStyle(), 0, 0, width, height);
    }
    paint(g, button);
    // Restores the clip seen on entry after painting.
    g.setClip(bgClip.x, bgClip.y, bgClip.width,
        bgClip.height);
    Recycler.recycle(bgClip);
  }

  /**
   * When false, installDefaults installs no background images.
   */
  public boolean isBackgroundImageUsed() {
    return true;
  }

  /**
   * Specifies whether the text should be moved while pressing.
   * 
   * @return true if the text should be moved while pressing.
   */
  public boolean isTextMoveable() {
    return true;
  }

  /**
   * This method indicates if the type of button should choose its background
   * image on the basis of its selected state and not only its pressed state.
   * 
   * @return true if the pressed background image should also be used when the
   *         button is selected.
   */
  public boolean isSelectedAsPressed() {
    return false;
  }

  /**
   * Default button icon.
   * 
   * @return Returns the default image icon, or null if there is no such icon.
   */
  public Image getDefaultIcon() {
    return null;
  }

  private int shiftOffset = 0;
  protected int defaultTextIconGap;
  protected int defaultTextShiftOffset;
  /**
   * Last gap computed by getPreferredSize or paint.
   */
  protected int textIconGap = 0;
  protected Color defaultFocus = null;
  /** The foreground color for the disabled button mode. */
  protected Color buttonDisabledForeground = null;
  /** The key to look in the client properties. */
  protected static final String BUTTON_LISTENER_KEY = "ButtonUIImpl.ButtonListener";
}
