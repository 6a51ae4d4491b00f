/*
 * Paints an arrow button from look-and-feel settings, using a per-direction image when one is
 * loaded and a drawn triangle otherwise. installDefaults reads sizes and colors from LookAndFeel,
 * pushes the colors to the button and loads the images for its current direction. propertyChange
 * keeps the cached colors and images in step with the button's arrowColor, disabledArrowColor and
 * direction properties. update fills the background for opaque buttons and then calls paint, which
 * picks an image from direction, enabled and armed state and falls back to paintPressedUnpressed.
 * uninstallDefaults clears images, colors and border, so a later paint finds no image and a null
 * bfBorder and draws nothing.
 */
package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.ButtonModel;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PArrowButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.ButtonBorder;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ArrowButtonUI;
import com.zalnoren.mgui.ui.ComponentUI;

public class ArrowButtonUIImpl extends ButtonUIImpl implements ArrowButtonUI, PropertyChangeListener {
  /**
   * Each component gets its own instance, so cached images, colors and point buffers are never
   * shared between buttons.
   */
  public static ComponentUI createUI(PComponent c) {
    return new ArrowButtonUIImpl();
  }

  /**
   * Images per direction and state; prepareImages fills only the set for one direction, and sets
   * loaded for earlier directions stay until freeImages clears all twelve.
   */
  protected Image upUnpressed = null;
  protected Image upUnpressedDisabled = null;
  protected Image upPressed = null;
  protected Image downUnpressed = null;
  protected Image downUnpressedDisabled = null;
  protected Image downPressed = null;
  protected Image rightUnpressed = null;
  protected Image rightUnpressedDisabled = null;
  protected Image rightPressed = null;
  protected Image leftUnpressed = null;
  protected Image leftUnpressedDisabled = null;
  protected Image leftPressed = null;

  protected AbstractBorder bfBorder = null;
  protected PArrowButton arrowButton = null;
  protected Color arrowColor = null;
  protected Color disabledArrowColor = null;
  /**
   * A single edge length, so minimum and preferred sizes are always square.
   */
  protected int minimumSize;
  protected int preferredSize;

  // used to draw the arrows
  private int[] xp;
  private int[] yp;

  protected void installDefaults(PComponent c) {
    super.installDefaults(c);
    arrowButton = (PArrowButton) c;
    // Non-opaque means update skips its background fill; paintPressedUnpressed paints its own
    // background and the ButtonBorder kept in bfBorder instead of a component border.
    arrowButton.setOpaque(false);
    arrowButton.setBorder(null);
    bfBorder = new ButtonBorder();

    minimumSize = LookAndFeel.getLFInt("PArrowButton", "Minimum size");
    preferredSize = LookAndFeel.getLFInt("PArrowButton", "Preferred size");
    arrowButton.setBackground(LookAndFeel.getLFColor("PArrowButton", "Background"));
    arrowButton.setForeground(LookAndFeel.getLFColor("PArrowButton", "Foreground"));
    arrowColor = LookAndFeel.getLFColor("PArrowButton", "Arrow color");
    disabledArrowColor = LookAndFeel.getLFColor("PArrowButton", "Disabled arrow color");
    arrowButton.setArrowColor(arrowColor);
    arrowButton.setDisabledArrowColor(disabledArrowColor);
    // Only the current direction's images are loaded; a later direction change loads the next set
    // through propertyChange.
    prepareImages(arrowButton.getDirection());
  }

  protected void uninstallDefaults(PComponent c) {
    freeImages();
    disabledArrowColor = null;
    arrowColor = null;
    bfBorder = null;

    super.uninstallDefaults(arrowButton);
    arrowButton = null;
  }

  protected void installListeners(PComponent c) {
    super.installListeners(arrowButton);
    // Registering lets propertyChange refresh the cached arrow colors and images.
    arrowButton.addPropertyChangeListener(this);
  }

  protected void uninstallListeners(PComponent c) {
    arrowButton.removePropertyChangeListener(this);
    super.uninstallListeners(arrowButton);
  }

  public void update(Graphics g, PComponent c) {
    AbstractButton button = (AbstractButton) c;
    ButtonModel m = button.getModel();
    int w = button.getWidth();
    int h = button.getHeight();
    // With no clip set, the full button rectangle is used; whichever rectangle is used is restored
    // as the clip after paint and then handed to Recycler.
    Rectangle rc = g.getClipBounds();
    rc = (rc == null) ? Rectangle.getRectangle(0, 0, w, h) : rc;

    // Pressed counts only when the model is also armed, so a press dragged off the button shows
    // the normal background.
    int pressed = (m.isPressed() && m.isArmed()) ? 1 : 0;
    if (button.isOpaque()) {
      Color pressedBackground;
      // The pressed background is used only for a non-default, pressed button whose pressed
      // background is non-null; every other case uses getBackground.
      g.setColor(((!button.isDefaultButton()) && (pressed != 0) &&
          ((pressedBackground = button.getPressedBackground()) != null))
          ? pressedBackground
          : button.getBackground());
      g.fillRect(rc.x, rc.y, rc.width, rc.height);
    }
    paint(g, button);

    g.setClip(rc.x, rc.y, rc.width, rc.height);
    Recycler.recycle(rc);
  }

  public void paint(Graphics g, PComponent c) {
    PArrowButton arrBut = (PArrowButton) c;
    boolean enabled = arrBut.isEnabled();
    boolean armed = arrBut.getModel().isArmed();
    Dimension d = arrBut.getSize();
    int w = d.width;
    int h = d.height;
    int direction = arrBut.getDirection();

    // An image takes priority over the drawn arrow; a null image, including any direction other
    // than 1, 3, 5 or 7, falls back to drawing.
    Image img = getImage(direction, enabled, armed);
    if (img != null) {
      drawBackgroundImage(g, arrBut, img, arrBut.getBackgroundImageDrawStyle(), 0, 0, w, h);
    } else {
      paintPressedUnpressed(g, arrBut, direction, enabled, w, h, armed);
    }
    Recycler.recycle(d);
  }

  /**
   * Paint the Arrow button in pressed and unpressed state
   */
  protected void paintPressedUnpressed(Graphics g, PArrowButton arrow, int direction, boolean enabled, int w, int h, boolean armed) {
    // bfBorder is null only after uninstallDefaults, so nothing is drawn then.
    if (bfBorder == null) {
      return;
    }

    xp = (xp == null) ? new int[3] : xp;
    yp = (yp == null) ? new int[3] : yp;

    // draw the background
    g.setColor(arrow.getBackground());
    g.fillRect(0, 0, w, h);

    // paint the border
    bfBorder.paint(arrow, g, 0, 0, w, h);

    // scale arrow
    Insets in = bfBorder.getBorderInsets(arrow);
    int x = in.left;
    int y = in.top;
    // Example: a 20x20 button with 2-pixel insets on all sides gives x=2, y=2, width=16,
    // height=16.
    int width = w - in.left - in.right;
    int height = h - in.top - in.bottom;
    Recycler.recycle(in);

    // draw the arrow
    g.setColor(enabled ? arrowColor : disabledArrowColor);
    // The other of the two arrow colors, used for the shadow line.
    Color color2 = enabled ? disabledArrowColor : arrowColor;

    switch (direction) {
      case 1: { // north
        // North with the 16x16 example: y=1, width=14, giving points (2,17), apex (9,6), (16,17);
        // the apex sits a third of the height below the top.
        y -= 1;
        width -= 2;
        xp[0] = x;
        yp[0] = y + height;
        xp[1] = x + width / 2;
        yp[1] = y + height / 3;
        xp[2] = x + width;
        yp[2] = y + height;
        break;
      }
      case 3: { // east
        // East with the same example: x=3, height=14, giving (3,2), apex (14,9), (3,16); the apex
        // is a third of the width in from the right.
        x += 1;
        height -= 2;
        xp[0] = x;
        yp[0] = y;
        xp[1] = x + width - width / 3;
        yp[1] = y + height / 2;
        xp[2] = x;
        yp[2] = y + height;
        break;
      }
      case 5: { // south
        // South mirrors north, with the apex a third of the height above the bottom edge.
        y += 1;
        width -= 2;
        xp[0] = x;
        yp[0] = y;
        xp[1] = x + width / 2;
        yp[1] = y + height - height / 3;
        xp[2] = x + width;
        yp[2] = y;
        break;
      }
      case 7: { // west
        // West mirrors east, with the apex a third of the width in from the left edge.
        x -= 1;
        height -= 2;
        xp[0] = x + width;
        yp[0] = y;
        xp[1] = x + width / 3;
        yp[1] = y + height / 2;
        xp[2] = x + width;
        yp[2] = y + height;
        break;
      }
    }

    // draw the arrow
    g.drawPolygon(xp, yp, 3);
    g.fillPolygon(xp, yp, 3);

    // draw the shadow
    g.setColor(color2);
    // Shadow along the edge from the apex (point 1) to point 2, offset one pixel right and down.
    g.drawLine(xp[1] + 1, yp[1] + 1, xp[2] + 1, yp[2] + 1);

    // Armed adds a second shadow line one pixel further out: downward for east, west and any other
    // direction, rightward for north and south.
    if (armed) {
      if ((direction != 1) && (direction != 5)) {
        g.drawLine(xp[1] + 1, yp[1] + 2, xp[2] + 1, yp[2] + 2);
      } else {
        g.drawLine(xp[1] + 2, yp[1] + 1, xp[2] + 2, yp[2] + 1);
      }
    }
  }

  /**
   * Disabled wins over armed, so a disabled, armed north button gets upUnpressedDisabled; unknown
   * directions return null.
   */
  private Image getImage(int direction, boolean enabled, boolean armed) {
    switch (direction) {
      case 1:
        return !enabled ? upUnpressedDisabled : armed ? upPressed : upUnpressed;
      case 3:
        return !enabled ? rightUnpressedDisabled : armed ? rightPressed : rightUnpressed;
      case 5:
        return !enabled ? downUnpressedDisabled : armed ? downPressed : downUnpressed;
      case 7:
        return !enabled ? leftUnpressedDisabled : armed ? leftPressed : leftUnpressed;
      default:
        return null;
    }
  }

  private void freeImages() {
    upUnpressed = null;
    upUnpressedDisabled = null;
    upPressed = null;
    downUnpressed = null;
    downUnpressedDisabled = null;
    downPressed = null;
    rightUnpressed = null;
    rightUnpressedDisabled = null;
    rightPressed = null;
    leftUnpressed = null;
    leftUnpressedDisabled = null;
    leftPressed = null;
  }


  /**
   * Directions other than 1, 3, 5 and 7 load nothing, leaving paint to draw the arrow.
   */
  public void prepareImages(int direction) {
    switch (direction) {
      case 1:
        upUnpressed = LookAndFeel.getLFImage("PArrowButton.NorthUnpressed");
        upUnpressedDisabled = LookAndFeel.getLFImage("PArrowButton.NorthDisabled");
        upPressed = LookAndFeel.getLFImage("PArrowButton.NorthPressed");
        break;
      case 3:
        rightUnpressed = LookAndFeel.getLFImage("PArrowButton.EastUnpressed");
        rightUnpressedDisabled = LookAndFeel.getLFImage("PArrowButton.EastDisabled");
        rightPressed = LookAndFeel.getLFImage("PArrowButton.EastPressed");
        break;
      case 5:
        downUnpressed = LookAndFeel.getLFImage("PArrowButton.SouthUnpressed");
        downUnpressedDisabled = LookAndFeel.getLFImage("PArrowButton.SouthDisabled");
        downPressed = LookAndFeel.getLFImage("PArrowButton.SouthPressed");
        break;
      case 7:
        leftUnpressed = LookAndFeel.getLFImage("PArrowButton.WestUnpressed");
        leftUnpressedDisabled = LookAndFeel.getLFImage("PArrowButton.WestDisabled");
        leftPressed = LookAndFeel.getLFImage("PArrowButton.WestPressed");
        break;
    }
  }

  /**
   * Other property names are ignored; a direction change loads the new set without clearing the
   * old one.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    String propertyName = evt.getPropertyName();
    if (propertyName.equals("arrowColor")) {
      arrowColor = arrowButton.getArrowColor();
    } else if (propertyName.equals("disabledArrowColor")) {
      disabledArrowColor = arrowButton.getDisabledArrowColor();
    } else if (propertyName.equals("direction")) {
      prepareImages(arrowButton.getDirection());
    }
  }

  public Dimension getMinimumSize(PComponent c) {
    return Dimension.getDimension(minimumSize, minimumSize);
  }

  public Dimension getPreferredSize(PComponent c) {
    return Dimension.getDimension(preferredSize, preferredSize);
  }

  /**
   * No upper size limit is imposed.
   */
  public Dimension getMaximumSize(PComponent c) {
    return Dimension.getDimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }
}
