package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.ButtonModel;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.LFObject;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.ButtonBorder;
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

/**
 * AbstractButton implementation of the <code>ComponentUI</code> class. It
 * installs the look-and-feel defaults and the <code>ButtonListener</code> of
 * a button and paints its background, border, icon, text and focus.
 * 
 * @see com.zalnoren.mgui.ui.ComponentUI
 * @see com.zalnoren.mgui.ui.ComponentUIImpl
 * @see com.zalnoren.mgui.ui.ButtonUI
 */
public class ButtonUIImpl extends ComponentUIImpl implements ButtonUI {
  /** The text shift offset. */
  private int shiftOffset = 0;
  /** The default gap between the button's icon and text. */
  protected int defaultTextIconGap;
  /** The default text shift offset when button is pressed. */
  protected int defaultTextShiftOffset;
  /** The text - icon gap. */
  protected int textIconGap = 0;
  /** The default foreground color when the button is in focus. */
  protected Color defaultFocus = null;
  /**
   * The client property key under which the button's listener is stored.
   */
  protected static final String BUTTON_LISTENER_KEY = "ButtonUIImpl.ButtonListener";

  /**
   * Creates a new <code>ButtonUIImpl</code> object.
   * 
   * @param c
   *            The <code>PComponent</code> for which the <code>ComponentUI</code>
   *            service is needed.
   * @return The new created representation of the class.
   * @see com.zalnoren.mgui.ui.ComponentUI
   * @see com.zalnoren.mgui.PComponent
   */
  public static ComponentUI createUI(PComponent c) {
    // Each call creates a new instance, because the UI keeps per-button state in fields, such as
    // the shift offset, the gap and the looked-up defaults.
    return new ButtonUIImpl();
  }

  /**
   * The implementation of the <code>installUI</code> method from the <code>ComponentUIImpl</code>
   * class. It initializes all default values and adds all listeners needed by
   * the component.
   * 
   * @param b
   *            The <code>PComponent</code> to which the ui is to be setup
   *            according the current look-and-feel.
   * @see com.zalnoren.mgui.ui.ComponentUI#installUI(PComponent)
   * @see #installDefaults(PComponent)
   * @see #uninstallDefaults(PComponent)
   * @see #installListeners(PComponent)
   * @see #uninstallListeners(PComponent)
   * @see #installKeyboardActions(PComponent)
   * @see #uninstallKeyboardActions(PComponent)
   */
  public void installUI(PComponent b) {
    // Defaults come first, then listeners, then keyboard actions. uninstallUI undoes them in the
    // reverse order.
    installDefaults((AbstractButton) b);
    installListeners((AbstractButton) b);
    installKeyboardActions((AbstractButton) b);
  }

  /**
   * The implementation of the <code>uninstallUI</code> method from the <code>ComponentUIImpl</code>
   * class. Removes all the listeners installed.
   * 
   * @param b
   *            The <code>PComponent</code> to which the ui is to be setup
   *            according to the current look-and-feel.
   * @see com.zalnoren.mgui.ui.ComponentUI#uninstallUI(PComponent)
   * @see #installDefaults(PComponent)
   * @see #uninstallDefaults(PComponent)
   * @see #installListeners(PComponent)
   * @see #uninstallListeners(PComponent)
   * @see #installKeyboardActions(PComponent)
   * @see #uninstallKeyboardActions(PComponent)
   */
  public void uninstallUI(PComponent b) {
    // This is the reverse of the order used in installUI.
    uninstallKeyboardActions((AbstractButton) b);
    uninstallListeners((AbstractButton) b);
    uninstallDefaults((AbstractButton) b);
  }

  /**
   * Sets the default values for the current look-and-feel. It sets the
   * foreground, background, gap, font, background images, border and focus
   * border of the button depending on whether the defaultSetNeeded is true or
   * false.
   * 
   * @param c
   *            The <code>PComponent</code> to initialize the default
   *            properties for.
   */
  protected void installDefaults(PComponent c) {
    final AbstractButton button = (AbstractButton) c;
    final boolean defaultSetNeeded = button.isDefaultSetNeeded();
    /** Check if the default expected values of the button must be set again. */
    if (defaultSetNeeded) {
      /** Set the default gap between the button's text and icon. */
      defaultTextIconGap = 3;
      /** Get the foreground and background LF colors. */
      Color foreground = LookAndFeel.getLFColor("PButton", "Foreground");
      // If the PButton group defines no color, the one from the Defaults group is used.
      foreground = (foreground == null) ? LookAndFeel.getLFColor("Defaults",
          "Foreground") : foreground;
      Color background = LookAndFeel.getLFColor("PButton", "Background");
      background = (background == null) ? LookAndFeel.getLFColor("Defaults",
          "Background") : background;
      /** Set the default view of the button. */
      button.setForeground(foreground);
      // The pressed foreground starts out equal to the normal foreground.
      button.setPressedForeground(foreground);
      button.setBackground(background);
      button.setDefaultButtonBackground(background);
      /** Set the text font. */
      button.setFont(LookAndFeel.getLFFont("Defaults", "Font"));
      /** Set the text-icon gap. */
      button.setTextIconGap(3);
      // The button is opaque when its content area is filled.
      button.setOpaque(button.isContentAreaFilled());
      /** Set the focus border. */
      button.setFocusBorder(FocusManager.getShared().getFocusBorder());
      /** Set the default background images if it is used. */
      if (isBackgroundImageUsed()) {
        // The image is replaced only when there is none or when it came from the look-and-feel. An
        // image set directly on the button is kept across look-and-feel changes.
        LFObject bgi = button.getBackgroundImage();
        // Check if the background image exit and is dependent on the current
        // look&feel
        if (bgi == null || bgi.isLFDependent()) {
          button.setBackgroundImage(LookAndFeel
              .getLFImage(button.getBackgroundImageKey()));
        }
        LFObject pressedBgi = button.getPressedBackgroundImage();
        // Check if the pressed background image exit and is dependent on the
        // current look&feel
        if (pressedBgi == null || pressedBgi.isLFDependent()) {
          button.setPressedBackgroundImage(LookAndFeel
              .getLFImage(button.getPressedBackgroundImageKey()));
        }
      }
    } else {
      // Skipping the defaults happens once only: setting the flag again makes the next install
      // apply them. The shift offset and focus color below are set on every install, whichever
      // branch ran.
      button.setDefaultSetNeeded(true);
    }
    /** Set the default shiftOffset. */
    defaultTextShiftOffset = 1;
    /** Set the default focus LF color. */
    defaultFocus = LookAndFeel.getLFColor("Defaults", "Focus");
    /** Set the border to be used when the button is not pressed. */
    if (defaultSetNeeded || button.getBorder() == null) {
      button.setBorder(new ButtonBorder());
    }
  }

  /**
   * Sets the buttons border to null and, for a <code>PButton</code>, removes
   * the look-and-feel dependent background images.
   * 
   * @param c
   *            The <code>PComponent</code> to uninstall the component from.
   */
  protected void uninstallDefaults(PComponent c) {
    final AbstractButton button = (AbstractButton) c;
    // With the border now null, the next installDefaults creates a new ButtonBorder.
    button.setBorder(null);
    // Background images are cleared only for a PButton. Other AbstractButton kinds keep theirs.
    if (c instanceof PButton) {
      LFObject bgi = button.getBackgroundImage();
      // Only images that come from the look-and-feel are removed. Images set directly on the
      // button survive, just as they do in installDefaults.
      if (bgi != null && bgi.isLFDependent()) {
        button.setBackgroundImage(null);
      }
      LFObject pressedBgi = button.getPressedBackgroundImage();
      if (pressedBgi != null && pressedBgi.isLFDependent()) {
        button.setPressedBackgroundImage(null);
      }
    }
  }

  /**
   * Adds a <code>ButtonListener</code> to the button as mouse, mouse motion,
   * focus, property change and change listener, installs its keyboard actions
   * and stores it as a client property of the button.
   * 
   * @param c
   *            The <code>PComponent</code> to install the listeners to.
   * @see #uninstallListeners(PComponent)
   */
  protected void installListeners(PComponent c) {
    AbstractButton b = (AbstractButton) c;
    // Exactly one listener serves every event kind for this button. It is stored under
    // BUTTON_LISTENER_KEY so uninstallListeners can find the same instance.
    ButtonListener bl = new ButtonListener(b);
    b.addMouseListener(bl);
    b.addMouseMotionListener(bl);
    b.addFocusListener(bl);
    b.addPropertyChangeListener(bl);
    b.addChangeListener(bl);
    // The listener's keyboard actions are installed here, apart from the empty
    // installKeyboardActions hook of this class.
    bl.installKeyboardActions(b);
    b.putClientProperty(BUTTON_LISTENER_KEY, bl);
  }

  /**
   * Removes all listeners added earlier by the
   * <code>installListeners(PComponent)</code> method.
   * 
   * @param c
   *            The <code>PComponent</code> to uninstall the listeners from.
   * @see #installListeners(PComponent)
   */
  protected void uninstallListeners(PComponent c) {
    AbstractButton b = (AbstractButton) c;
    // This is null if installListeners never ran or uninstall has already run. In that case
    // nothing is removed, so a repeated uninstall does nothing.
    ButtonListener bl = (ButtonListener) b.getClientProperty(BUTTON_LISTENER_KEY);
    if (bl != null) {
      // The same instance that installListeners stored is taken out of every listener list.
      // Clearing bl.button and the client property below drops the references between the listener
      // and the button.
      bl.uninstallKeyboardActions(b);
      b.removeMouseListener(bl);
      b.removeMouseMotionListener(bl);
      b.removeFocusListener(bl);
      b.removeChangeListener(bl);
      b.removePropertyChangeListener(bl);
      // Remove all listeners references.
      bl.button = null;
      bl = null;
      b.putClientProperty(BUTTON_LISTENER_KEY, null);
    }
  }

  /**
   * Dummy. No keyboard listener is installed by default.
   * 
   * @param c
   *            The PComponent to install the keyboard listener to.
   */
  protected void installKeyboardActions(PComponent c) {
    // Dummy
  }

  /**
   * Does nothing because installKeyboardActions is dummy.
   * 
   * @param c
   *            The PComponent to uninstall the keyboard listener from.
   * @see #installKeyboardActions(PComponent)
   */
  protected void uninstallKeyboardActions(PComponent c) {
    // Dummy
  }

  /**
   * Returns the default value of the text-icon gap. Default value should be set
   * before calling this method.
   * 
   * @param b
   *            The AbstractButton.
   * @return The default text icon gap.
   */
  public int getDefaultTextIconGap(AbstractButton b) {
    // This stays 0 until installDefaults has applied the defaults at least once.
    return defaultTextIconGap;
  }

  /**
   * Gets the minimum size of the button. The minimum size of a button is the
   * same as the preffered size.
   * 
   * @param c
   *            The PComponent.
   * @return The dimension of the button.
   * @see com.zalnoren.mgui.ui.ComponentUI#getMinimumSize(PComponent)
   * @see #getPreferredSize(PComponent)
   */
  public Dimension getMinimumSize(PComponent c) {
    // The minimum, preferred and maximum sizes are all the same.
    return getPreferredSize(c);
  }

  /**
   * Gets the preffered size of the button accordingly to the component's look
   * and feel.
   * 
   * @param c
   *            The PComponent.
   * @return The dimension of the button.
   * @see com.zalnoren.mgui.ui.ComponentUI#getPreferredSize(PComponent)
   * @see #getMinimumSize(PComponent)
   */
  public Dimension getPreferredSize(PComponent c) {
    AbstractButton b = (AbstractButton) c;
    // A negative gap on the button means no gap has been set, so the look-and-feel default is used
    // instead. The result is kept in the textIconGap field, and getTextIconRect reads it later.
    if (b.getText() != null) {
      // Check if the gap has been initialized.
      textIconGap = b.getTextIconGap();
      if (textIconGap < 0) {
        // if not use defaultTextIconGap.
        textIconGap = defaultTextIconGap;
      }
    } else {
      // No text, so no gap.
      textIconGap = 0;
    }
    return getPreferredButtonSize(b, textIconGap);
  }

  /**
   * Provides the focus coloring for the toggle button and button.
   * 
   * @return The focus color set in the lf.
   */
  protected Color getFocusColor() {
    return defaultFocus;
  }

  /**
   * Gets the preffered size of a button. If focus painted is true and there is
   * no focus border, then extra 2 units are added to the width and height to
   * make room for the focus rectangle.
   * 
   * @param button
   *            The button to get the preffered size of.
   * @param myTextIconGap
   *            The text icon gap of the button.
   * @return The preffered size of the button.
   */
  public static Dimension getPreferredButtonSize(AbstractButton button, int myTextIconGap) {
    /** Get the icon and text of the button. */
    Image icon = button.getIcon();
    // Text that is not painted does not count, so the size then comes from the icon alone.
    String text = button.isTextPainted() ? button.getText() : null;
    Font font = button.getFont();
    Rectangle iconRect = Rectangle.getRectangle(0, 0, 0, 0);
    Rectangle textRect = Rectangle.getRectangle(0, 0, 0, 0);
    // This view is large enough that the preferred layout is never limited by it.
    Rectangle viewRect = Rectangle.getRectangle(0, 0, 32767, 32767);
    /** Compute the aligns needed for the button. */
    boolean isRightToLeft = button.isRightToLeft();
    // Only local copies are mirrored. The button's own alignment settings stay unchanged.
    int myHorizontalAlignment = button.getHorizontalAlignment();
    int myHorizontalTextPosition = button.getHorizontalTextPosition();
    if (isRightToLeft) {
      // Mirror the horizontal alignment: 4 and 11 become 10, 2 and 10 become 11.
      if (myHorizontalAlignment == 4 || myHorizontalAlignment == 11) {
        myHorizontalAlignment = 10;
      } else if (myHorizontalAlignment == 2 || myHorizontalAlignment == 10) {
        myHorizontalAlignment = 11;
      }
      // The horizontal text position.
      if (myHorizontalTextPosition == 4 || myHorizontalTextPosition == 11) {
        myHorizontalTextPosition = 10;
      } else if (myHorizontalTextPosition == 2 || myHorizontalTextPosition == 10) {
        myHorizontalTextPosition = 11;
      }
    }
    /** Compute the need layout for the button. */
    PGUIUtilities.layoutCompoundLabel(font, text, icon,
        button.getVerticalAlignment(), myHorizontalAlignment,
        button.getVerticalTextPosition(), myHorizontalTextPosition,
        button.getLineInterleave(), viewRect, iconRect, textRect, myTextIconGap,
        false);
    /** Make the two rectangles a union. */
    Rectangle t = Rectangle.getRectangle(textRect.x, textRect.y,
        textRect.width, textRect.height);
    // The union of the text and icon rectangles is the content size to which the insets are added.
    PGUIUtilities.computeUnion(iconRect.x, iconRect.y, iconRect.width,
        iconRect.height, t);
    /** Get the buttons new boundaries. */
    Insets i = button.getInsets();
    // Adds 1 pixel when a moveable text or icon is present, because paint shifts a moveable part
    // by 1 pixel right and down while pressed, and the shifted content must still fit. For
    // example, a 40x12 content union with insets of 2 on every side and moveable text gives 45x17.
    int moveFactor = (text != null && button.isTextMoveable()) || (icon != null && button.isIconMoveable()) ? 1 : 0;
    Dimension d = Dimension.getDimension(t.width + i.left + i.right + moveFactor,
        t.height + i.top + i.bottom + moveFactor);
    // The insets and rectangles obtained here are pooled and go back to the Recycler once they
    // have been used.
    Recycler.recycle(i);
    Recycler.recycle(t);
    /** If the focus is painted extend to the width and the height. */
    boolean isFocusPainted = button.isFocusPainted();
    // The 2 extra pixels reserve a 1 pixel focus ring on each side. They match focusShift in
    // paint, which shrinks the content area by 1 pixel per side when the focus is painted and
    // there is no focus border.
    if ((icon != null || text != null) && isFocusPainted
        && button.getFocusBorder() == null) {
      d.width += 2;
      d.height += 2;
    }
    /** Extend the size slightly, so it will always fit. */
    if (isFocusPainted) {
      d.width += ((t.width % 2 == 0) ? 1 : 0);
      d.height += ((t.height % 2 == 0) ? 1 : 0);
    }
    /** Recycle the used objects. */
    Recycler.recycle(iconRect);
    Recycler.recycle(textRect);
    Recycler.recycle(viewRect);
    return d;
  }

  /**
   * Gets any of the three combos icon, text or iconAndText of the button.
   * 
   * @param c
   *            PComponent
   * @param icon
   *            True, if the icon bounds are asked.
   * @param iconAndText
   *            True, if the icon and text bounds are asked.
   * @return the icon, text or the icon with the text combined needed.
   */
  protected Rectangle getTextIconRect(PComponent c, boolean icon,
      boolean iconAndText) {
    // The layout uses the textIconGap field last written by getPreferredSize or paint, not a fresh
    // value. A call made before either of them uses a gap of 0.
    AbstractButton b = (AbstractButton) c;
    Image myIcon = b.getIcon();
    // The default icon is used only for this layout; it is never painted.
    myIcon = (myIcon == null) ? getDefaultIcon() : myIcon;
    String text = b.isTextPainted() ? b.getText() : null;
    Font font = b.getFont();
    Insets insets = b.getInsets();
    int dw = insets.left + insets.right;
    int dh = insets.top + insets.bottom;
    Rectangle iconRect = Rectangle.getRectangle(0, 0, 0, 0);
    Rectangle textRect = Rectangle.getRectangle(0, 0, 0, 0);
    // The view is the button area without the insets. Unlike paint, no focus ring pixel is
    // reserved here.
    Rectangle viewRect = Rectangle.getRectangle(insets.left, insets.top, c.getWidth() - dw,
        c.getHeight() - dh);
    /** Compute the aligns needed for the button. */
    boolean isRightToLeft = b.isRightToLeft();
    int myHorizontalAlignment = b.getHorizontalAlignment();
    int myHorizontalTextPosition = b.getHorizontalTextPosition();
    if (isRightToLeft) {
      // Mirror the horizontal alignment: 4 and 11 become 10, 2 and 10 become 11.
      if (myHorizontalAlignment == 4 || myHorizontalAlignment == 11) {
        myHorizontalAlignment = 10;
      } else if (myHorizontalAlignment == 2 || myHorizontalAlignment == 10) {
        myHorizontalAlignment = 11;
      }
      // The horizontal text position.
      if (myHorizontalTextPosition == 4 || myHorizontalTextPosition == 11) {
        myHorizontalTextPosition = 10;
      } else if (myHorizontalTextPosition == 2 || myHorizontalTextPosition == 10) {
        myHorizontalTextPosition = 11;
      }
    }
    /** Compute the needed layout of the button. */
    PGUIUtilities.layoutCompoundLabel(font, text, myIcon, b.getVerticalAlignment(),
        myHorizontalAlignment, b.getVerticalTextPosition(),
        myHorizontalTextPosition, b.getLineInterleave(), viewRect, iconRect,
        textRect, textIconGap, false);
    // The returned rectangle comes from the Rectangle pool and is not recycled here. The caller
    // owns it. Only the rectangles that are not returned are recycled.
    Rectangle r = null;
    if (iconAndText) {
      /** Make the text and the icon a union. */
      r = Rectangle.getRectangle(textRect.x, textRect.y, textRect.width,
          textRect.height);
      PGUIUtilities.computeUnion(iconRect.x, iconRect.y, iconRect.width,
          iconRect.height, r);
      /** Recycle the used rectangles. */
      Recycler.recycle(iconRect);
      Recycler.recycle(textRect);
    } else if (icon) {
      /** Get the icon. */
      r = iconRect;
      /** Recycle the text rectangle. */
      Recycler.recycle(textRect);
    } else {
      /** Get the text. */
      r = textRect;
      // recycle the icon rectangle only.
      Recycler.recycle(iconRect);
    }
    /** Recycle the used rectangles. */
    Recycler.recycle(viewRect);
    Recycler.recycle(insets);
    /** Return the boundaries of the object needed. */
    return r;
  }

  /**
   * Returns the bounding rectangle of the button's icon.
   * 
   * @param c
   *            PComponent
   * @return the button's icon bounding rectangle.
   */
  public Rectangle getIconRect(PComponent c) {
    return getTextIconRect(c, true, false);
  }

  /**
   * Returns the bounding rectangle of the button's text.
   * 
   * @param c
   *            PComponent
   * @return the button's text bounding rectangle.
   */
  public Rectangle getTextRect(PComponent c) {
    return getTextIconRect(c, false, false);
  }

  /**
   * Returns the bounding rectangle of the button's text with the icon.
   * 
   * @param c
   *            PComponent
   * @return the button's text with icon bounding rectangle.
   */
  public Rectangle getTextIconRect(PComponent c) {
    return getTextIconRect(c, false, true);
  }

  /**
   * Gets the maximum size of the button. The maximum size of a button is the
   * same as the preffered size.
   * 
   * @param c
   *            The PComponent.
   * @return The dimension of the button.
   * @see com.zalnoren.mgui.ui.ComponentUI#getMaximumSize(PComponent)
   * @see #getPreferredSize(PComponent)
   */
  public Dimension getMaximumSize(PComponent c) {
    return getPreferredSize(c);
  }

  /**
   * Paints the button's text and icon. In pressed mode the button is painted
   * as pressed and the moveable text and icon are shifted. When the border is
   * not painted, the pressed or unpressed border is drawn instead. After
   * painting the icon and the text a dashed focus rectangle is drawn if the
   * button has the focus, the focus is painted and there is no focus border.
   * 
   * @param g
   *            The Graphics context.
   * @param c
   *            The PComponent.
   */
  public void paint(Graphics g, PComponent c) {
    AbstractButton button = (AbstractButton) c;
    Insets i = c.getInsets();
    ButtonModel model = button.getModel();
    Font f = c.getFont();
    // Only the width and height of the bounds are used, since painting is done in component
    // coordinates. This rectangle is recycled at the end, so this method owns it.
    Rectangle viewRect = button.getBounds();
    Rectangle iconRect = Rectangle.getRectangle(0, 0, 0, 0);
    Rectangle textRect = Rectangle.getRectangle(0, 0, 0, 0);
    // One pixel per side is kept free for the dashed focus ring, in step with the 2 pixels added
    // by getPreferredButtonSize. For example, bounds of 60x20 with insets of 2 on every side and a
    // focusShift of 1 give a viewR of (3,3,54,14).
    int focusShift = 0;
    /** If the focus is painted calculate the boundaries of the focus border. */
    if (button.isFocusPainted() && button.getFocusBorder() == null)
      focusShift = 1;
    /** Get the boundaries of the content ara. */
    Rectangle viewR = Rectangle.getRectangle(i.left + focusShift, i.top + focusShift,
        viewRect.width - (i.right + i.left) - focusShift * 2, viewRect.height
            - (i.bottom + i.top) - focusShift * 2);
    /** Set the component's font to this graphics context. */
    g.setFont(c.getFont());
    // Without painted text there is no gap, so the icon is laid out alone.
    String text = button.isTextPainted() ? button.getText() : null;
    if (text != null) {
      textIconGap = button.getTextIconGap();
      if (textIconGap < 0)
        textIconGap = defaultTextIconGap;
    } else {
      textIconGap = 0;
    }
    /** Compute the aligns needed for the button. */
    boolean isRightToLeft = button.isRightToLeft();
    int myHorizontalAlignment = button.getHorizontalAlignment();
    int myHorizontalTextPosition = button.getHorizontalTextPosition();
    if (isRightToLeft) {
      // Mirror the horizontal alignment: 4 and 11 become 10, 2 and 10 become 11.
      if (myHorizontalAlignment == 4 || myHorizontalAlignment == 11) {
        myHorizontalAlignment = 10;
      } else if (myHorizontalAlignment == 2 || myHorizontalAlignment == 10) {
        myHorizontalAlignment = 11;
      }
      // The horizontal text position.
      if (myHorizontalTextPosition == 4 || myHorizontalTextPosition == 11) {
        myHorizontalTextPosition = 10;
      } else if (myHorizontalTextPosition == 2 || myHorizontalTextPosition == 10) {
        myHorizontalTextPosition = 11;
      }
    }
    /** Compute the needed layout for the button. */
    text = PGUIUtilities.layoutCompoundLabel(f, text, button.getIcon(),
        button.getVerticalAlignment(), myHorizontalAlignment,
        button.getVerticalTextPosition(), myHorizontalTextPosition,
        button.getLineInterleave(), viewR, iconRect, textRect, textIconGap,
        false);
    // Add + 1 to draw a double-size dashed line when painting the focus...
    textRect.width += (textRect.width != 0) ? 1 : 0;
    // The extra pixel is added only to non-empty rectangles, so an absent text or icon keeps a
    // zero size.
    textRect.height += (textRect.height != 0) ? 1 : 0;
    iconRect.width += (iconRect.width != 0) ? 1 : 0;
    iconRect.height += (iconRect.height != 0) ? 1 : 0;
    /** Clear the shift offset. */
    clearTextShiftOffset();
    /*
     * If the button is in an armed and pressed state paint it as it would be
     * pressed.
     */
    if (model.isArmed() && model.isPressed()) {
      /** Paint the button as it is in pressed state. */
      paintButtonPressed(g, button);
      /** If the text is moveable move it to the diagonal. */
      if (button.isTextMoveable()) {
        // This 1 pixel shift is the one allowed for by moveFactor in getPreferredButtonSize.
        textRect.x += 1;
        textRect.y += 1;
      }
      /** If the icon is moveable move it to the diagonal. */
      if (button.isIconMoveable()) {
        iconRect.x += 1;
        iconRect.y += 1;
      }
    }
    /** Paint the border. */
    if (!button.isBorderPainted()) {
      // When the regular border is not painted, the pressed or unpressed border is drawn over the
      // full bounds, matching the model's state. Either border may be null.
      if (model.isArmed() && model.isPressed()) {
        AbstractBorder b = button.getPressedBorder();
        if (b != null)
          b.paint(button, g, 0, 0, viewRect.width, viewRect.height);
      } else {
        AbstractBorder b = button.getUnpressedBorder();
        if (b != null)
          b.paint(button, g, 0, 0, viewRect.width, viewRect.height);
      }
    }
    /** Catch the old text shift offset. */
    getTextShiftOffset();
    /** If the button has any icon. */
    if (button.getIcon() != null) {
      /** Paint the icon. */
      paintIcon(g, c, iconRect);
    }
    /** If the button is painted text paint it. */
    if (text != null && text.length() > 0) {
      // An empty string is not painted.
      paintText(g, c, textRect, text);
    }
    /** If the button has a focus and the focus is painted paint it. */
    if (button.hasFocus() && button.isFocusPainted()
        && button.getFocusBorder() == null) {
      // The condition is the same as for focusShift, so the ring lands in the reserved pixel.
      paintFocus(g, button, viewR, textRect, iconRect);
    }
    Recycler.recycle(i);
    Recycler.recycle(viewRect);
    Recycler.recycle(textRect);
    Recycler.recycle(iconRect);
    Recycler.recycle(viewR);
  }

  /**
   * Paints the button as it is pressed. Does nothing by default.
   * 
   * @param g
   *            The Graphics context.
   * @param button
   *            The AbstractButton.
   */
  protected void paintButtonPressed(Graphics g, AbstractButton button) {
  }

  /**
   * Paints a dashed rectangle around the text and icon of the button painted
   * earlier. The text rectangle and the icon rectangle are combined to create
   * the boundaries of the focus rectangle. After creating the rectangle the
   * content area is intersected with it to ensure that no part of the
   * rectangle will be in the border (otherwise the border will be spoiled).
   * 
   * @param g
   *            The Graphics context.
   * @param b
   *            The Button.
   * @param viewRect
   *            The content area rectangle.
   * @param textRect
   *            The text rectangle.
   * @param iconRect
   *            The icon rectangle.
   */
  protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect,
      Rectangle textRect, Rectangle iconRect) {
    String text = b.getText();
    boolean isIcon = b.getIcon() != null;
    Rectangle focusRect = Rectangle.getRectangle(0, 0, 0, 0);
    if (text == null || text.length() <= 0) {
      /** If there is an icon get its bounds. */
      if (isIcon) {
        focusRect.setBounds(iconRect);
      }
    } else {
      /** If there is no icon paint the text bounds. */
      if (!isIcon) {
        focusRect.setBounds(textRect);
      } else {
        /* Make a union of the icon and the text. */
        Rectangle tmp = Rectangle.getRectangle(textRect.x, textRect.y,
            textRect.width, textRect.height);
        PGUIUtilities.computeUnion(iconRect.x, iconRect.y, iconRect.width,
            iconRect.height, tmp);
        focusRect.setBounds(tmp);
        Recycler.recycle(tmp);
      }
    }
    // The rectangle grows 1 pixel up and left and 1 pixel in size. Together with the extra pixel
    // that paint adds to non-empty rectangles, the dashed line falls just outside the content.
    // With neither text nor icon, the rectangle becomes (-1,-1,1,1) before clipping.
    focusRect.x--;
    focusRect.y--;
    focusRect.width++;
    focusRect.height++;
    // The focus rectangle is clipped to the content area grown by the 1 pixel focus ring, so it
    // never reaches into the insets. For example, a viewRect of (3,3,54,14) clips to (2,2,56,16).
    PGUIUtilities.computeIntersection(viewRect.x - 1, viewRect.y - 1,
        viewRect.width + 2, viewRect.height + 2, focusRect);
    /** Set the LFColor for the focus border. */
    g.setColor(getFocusColor());
    /** Paint the dashed focus rectangle. */
    PGUIUtilities.drawDashedRect(g, focusRect.x, focusRect.y,
        focusRect.width, focusRect.height);
    /** Recycle focus rectangle. */
    Recycler.recycle(focusRect);
  }

  /**
   * Paints the buttons icon given by getIcon() to the specified rectangle. If
   * the graphical referenced button is disabled it paints the disabledIcon
   * given by getDisabledIcon(). If the graphical referenced button is selected
   * it paints the selectedIcon gotten by using getSelectedIcon() method. If the
   * button is disabled and selected the disabled selected icon is painted to
   * the given rectangle.
   * 
   * @param g
   *            The Graphics context.
   * @param c
   *            The PComponent.
   * @param iconRect
   *            The icon rectangle.
   * @see com.zalnoren.mgui.AbstractButton#getIcon()
   * @see com.zalnoren.mgui.AbstractButton#getDisabledIcon()
   * @see com.zalnoren.mgui.AbstractButton#getSelectedIcon()
   * @see com.zalnoren.mgui.AbstractButton#getPressedIcon()
   */
  protected void paintIcon(Graphics g, PComponent c, Rectangle iconRect) {
    Image icon = null;
    AbstractButton b = (AbstractButton) c;
    ButtonModel model = b.getModel();
    // The offset is read before clearTextShiftOffset below, so this call uses the value from
    // before the clear.
    int shift = getTextShiftOffset();
    /** If the button is not enabled paint the disabled icons. */
    if (!model.isEnabled()) {
      // A disabled button shows the disabled icon, or the disabled selected icon when selected.
      // The pressed icon is used only while the button is enabled, armed and pressed.
      if (!model.isSelected()) {
        icon = b.getDisabledIcon();
      } else {
        if (model.isSelected()) {
          icon = b.getDisabledSelectedIcon();
        }
      }
    } else if (model.isArmed() && model.isPressed()) {
      icon = b.getPressedIcon();
      if (icon == null) {
        // Revert to the normal icon.
        icon = b.getIcon();
      } else {
        // There is a special pressed icon, shift it accordingly below
        clearTextShiftOffset();
      }
    } else if (model.isSelected()) {
      /** If the button is selected get the proper icon. */
      icon = b.getSelectedIcon();
    }
    // If the icon for the current state is missing, the plain icon is used.
    icon = (icon == null) ? b.getIcon() : icon;
    if (icon != null) {
      /*
       * If the button is in a pressed state repaint the icon accordingly to the
       * shift offsets.
       */
      boolean pressed = (model.isArmed() && model.isPressed());
      // The offset is applied only while the button is armed and pressed.
      g.drawImage(icon, pressed ? iconRect.x + shift : iconRect.x,
          pressed ? iconRect.y + shift : iconRect.y);
    }
  }

  /**
   * Paints the text of the button given by getText(). The paintText method is
   * called here after paintIcon, giving the possibility for painting an
   * individual combination of the children's methods paintIcon and paintText,
   * if needed.
   * 
   * @param g
   *            The graphics context.
   * @param c
   *            The component.
   * @param textRect
   *            The text rectangle.
   * @param text
   *            The text to be painted.
   * @see #paintIcon(Graphics, PComponent, Rectangle)
   */
  protected void paintText(Graphics g, PComponent c, Rectangle textRect, String text) {
    Font f = g.getFont();
    AbstractButton b = (AbstractButton) c;
    ButtonModel model = b.getModel();
    // Multiline text goes through drawMultilineString, which uses the text width, the
    // justification and the line interleave.
    boolean multy = PGUIUtilities.isMultilineString(text);
    // Enabled text is moved by the offset, and a focused button draws it in the look-and-feel
    // focus color. Disabled text ignores the offset.
    int shift = getTextShiftOffset();
    // 3D effect instead of disabled text,1stStep paint shadow
    if (!model.isEnabled()) {
      // The disabled look is drawn twice, first in a brighter copy of the background color and
      // then in a darker copy 1 pixel up and left.
      Color newColor = b.getBackground().brighter();
      g.setColor(newColor);
      Color.recycle(newColor);
      if (multy) {
        PGUIUtilities.drawMultilineString(g, text, textRect.x, textRect.y
            + f.getAscent(), textRect.width, b.getJustification(), b
            .getLineInterleave(), (char) model.getMnemonic());
      } else {
        PGUIUtilities.drawString(g, text, model.getMnemonic(), textRect.x, textRect.y
            + f.getAscent());
      }
      // 2Step paint text
      newColor = b.getBackground().darker();
      g.setColor(newColor);
      Color.recycle(newColor);
      if (multy) {
        PGUIUtilities.drawMultilineString(g, text, textRect.x - 1, textRect.y
            + f.getAscent() - 1, textRect.width, b.getJustification(), b
            .getLineInterleave(), (char) model.getMnemonic());
      } else {
        PGUIUtilities.drawString(g, text, model.getMnemonic(), textRect.x - 1,
            textRect.y + f.getAscent() - 1);
      }
    } else {
      /** Set text color. */
      g.setColor(c.hasFocus() ? defaultFocus : b.getForeground());
      if (multy) {
        PGUIUtilities.drawMultilineString(g, text, textRect.x + shift,
            textRect.y + f.getAscent() + shift, textRect.width, b
                .getJustification(), b.getLineInterleave(), (char) model
                .getMnemonic());
      } else {
        PGUIUtilities.drawString(g, text, model.getMnemonic(), textRect.x + shift,
            textRect.y + f.getAscent() + shift);
      }
    }
  }

  /** Clears the text & icon shiftOffset. */
  protected void clearTextShiftOffset() {
    shiftOffset = 0;
  }

  /** Sets the text & icon shiftOffset. */
  protected void setTextShiftOffset() {
    shiftOffset = defaultTextShiftOffset;
  }

  /**
   * Returns the text & icon shiftOffset this is the number of pixels that
   * should be moved in the down/right direction to create the animation that
   * shows the button being pressed.
   * 
   * @return The text shift offset.
   */
  protected int getTextShiftOffset() {
    return shiftOffset;
  }

  /**
   * Paints the button background and background image and then paints the
   * text and icon over the created background.
   * 
   * @param g
   *            The Graphics context.
   * @param c
   *            The button to be repaint.
   * @see #paint(Graphics, PComponent)
   */
  public void update(Graphics g, PComponent c) {
    AbstractButton b = (AbstractButton) c;
    ButtonModel model = b.getModel();
    int width = b.getWidth();
    int height = b.getHeight();
    Rectangle clip = g.getClipBounds();
    // With no clip set, the whole button is used. The clip rectangle is recycled at the end.
    clip = (clip == null) ? Rectangle.getRectangle(0, 0, width, height) : clip;
    boolean painted = model.isPressed() && model.isArmed();
    /** If the button is opaque paint the background. */
    if (b.isOpaque()) {
      Color backgroundColor = null;
      // A pressed background color is used only by a non-default button that is pressed, armed and
      // has one set. Otherwise the normal background is used.
      if (!b.isDefaultButton() && painted
              && (backgroundColor = b.getPressedBackground()) != null) {
        g.setColor(backgroundColor);
      } else {
        g.setColor(b.getBackground());
      }
      // Only the clip area is filled.
      g.fillRect(clip.x, clip.y, clip.width, clip.height);
    }
    /*
     * if the LookAndFeel specifies that the selected state is to be indicated
     * also by the use of a "pressed" image, then use it
     */
    Image backImage = null;
    // The pressed image is chosen while the button is pressed and armed, or when it is selected
    // and isSelectedAsPressed is true. If that image is missing, the normal background image is
    // used.
    backImage = (!painted && (!isSelectedAsPressed() || !model.isSelected())) ? null
        : b.getPressedBackgroundImage();
    backImage = (backImage == null) ? b.getBackgroundImage() : backImage;
    /** Draw the background image. */
    if (backImage != null) {
      drawBackgroundImage(g, c, backImage, c.getBackgroundImageDrawStyle(), 0,
          0, width, height);
    }
    // The content is painted after the background so it lies on top.
    paint(g, b);
    // The clip is reset to the bounds read on entry, or to the full button when there was none.
    g.setClip(clip.x, clip.y, clip.width, clip.height);
    /** Recycle the rectangle. */
    Recycler.recycle(clip);
  }

  /**
   * Checks whether when the button is pressed the text can be moved.
   * 
   * @return boolean
   */
  public boolean isTextMoveable() {
    return true;
  }

  /**
   * Checks whether the button uses background image.
   * 
   * @return boolean
   */
  public boolean isBackgroundImageUsed() {
    // When a subclass returns false, installDefaults leaves the background images alone.
    return true;
  }

  /**
   * Checks if the selected state should be depicted by painting the pressed
   * background image.
   * 
   * @return boolean True if the selected state to be indicated by the use of a
   *         pressed image.
   */
  public boolean isSelectedAsPressed() {
    // When a subclass returns true, update shows the pressed background image for a selected
    // button.
    return false;
  }

  /**
   * Used when the button has no icon to compute the icon and text bounds.
   * 
   * @return null.
   */
  public Image getDefaultIcon() {
    // Returning null keeps the layout to the button's own icon.
    return null;
  }
}
