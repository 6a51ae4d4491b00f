/*
 * Draws every arrow button as a filled triangle whose geometry comes from look-and-feel values,
 * without per-direction images. installDefaults reads sizes, arrow geometry and colors and
 * installs a one-pixel black line border; uninstallDefaults clears them and drops the button
 * reference. The arrow's vertices come from the fixed Arrow X, Y, Width and Height values rather
 * than from the button size, and east and west swap the roles of those values so one set describes
 * both orientations. getPreferredSize swaps width and height the same way, and propertyChange
 * tracks only the two arrow colors.
 */
package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PArrowButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.ui.ArrowButtonUI;
import com.zalnoren.mgui.ui.ComponentUI;

public class ArrowButtonUIImpl2 extends ButtonUIImpl implements ArrowButtonUI, PropertyChangeListener {
  public static ComponentUI createUI(PComponent c) {
    return new ArrowButtonUIImpl2();
  }

  protected AbstractBorder bfBorder = null;
  protected PArrowButton arrowButton = null;
  protected Color arrowColor = null;
  protected Color arrowPressedColor = null;
  protected Color disabledArrowColor = null;
  protected int minimumSize;
  protected int preferredSizeWidth;
  protected int preferredSizeHeight;

  /**
   * Arrow geometry given for a vertical arrow; east and west place arrowY along x and arrowX along
   * y.
   */
  protected int arrowX;
  protected int arrowY;
  protected int arrowWidth;
  protected int arrowHeight;

  // used to draw the arrows
  private int[] xp;
  private int[] yp;

  protected void installDefaults(PComponent c) {
    super.installDefaults(c);
    arrowButton = (PArrowButton) c;
    arrowButton.setOpaque(false);
    arrowButton.setBorder(null);
    // A fixed one-pixel black border regardless of the look-and-feel colors.
    bfBorder = new LineBorder(Color.black, 1);

    minimumSize = LookAndFeel.getLFInt("PArrowButton", "Minimum size");
    preferredSizeWidth = LookAndFeel.getLFInt("PArrowButton", "Preferred size width");
    preferredSizeHeight = LookAndFeel.getLFInt("PArrowButton", "Preferred size height");
    arrowX = LookAndFeel.getLFInt("PArrowButton", "Arrow X");
    arrowY = LookAndFeel.getLFInt("PArrowButton", "Arrow Y");
    arrowWidth = LookAndFeel.getLFInt("PArrowButton", "Arrow Width");
    arrowHeight = LookAndFeel.getLFInt("PArrowButton", "Arrow Height");
    arrowButton.setBackground(LookAndFeel.getLFColor("PArrowButton", "Background"));
    arrowButton.setForeground(LookAndFeel.getLFColor("PArrowButton", "Foreground"));
    arrowColor = LookAndFeel.getLFColor("PArrowButton", "Arrow color");
    arrowPressedColor = LookAndFeel.getLFColor("PArrowButton", "Arrow pressed color");
    disabledArrowColor = LookAndFeel.getLFColor("PArrowButton", "Disabled arrow color");
    arrowButton.setArrowColor(arrowColor);
    arrowButton.setDisabledArrowColor(disabledArrowColor);
  }

  protected void uninstallDefaults(PComponent c) {
    disabledArrowColor = null;
    arrowColor = null;
    bfBorder = null;

    super.uninstallDefaults(arrowButton);
    arrowButton = null;
  }

  protected void installListeners(PComponent c) {
    super.installListeners(arrowButton);
    arrowButton.addPropertyChangeListener(this);
  }

  protected void uninstallListeners(PComponent c) {
    arrowButton.removePropertyChangeListener(this);
    super.uninstallListeners(arrowButton);
  }

  public void paint(Graphics g, PComponent c) {
    PArrowButton arrBut = (PArrowButton) c;
    boolean enabled = arrBut.isEnabled();
    boolean armed = arrBut.getModel().isArmed();
    Dimension d = arrBut.getSize();
    int w = d.width;
    int h = d.height;
    int direction = arrBut.getDirection();

    paintPressedUnpressed(g, arrBut, direction, enabled, w, h, armed);
    Recycler.recycle(d);
  }

  /**
   * Paint the Arrow button in pressed and unpressed state
   */
  protected void paintPressedUnpressed(Graphics g, PArrowButton arrow, int direction, boolean enabled, int w, int h, boolean armed) {
    if (bfBorder == null) {
      return;
    }

    xp = (xp == null) ? new int[3] : xp;
    yp = (yp == null) ? new int[3] : yp;

    // Pressed only counts when enabled; unlike update in ArrowButtonUIImpl, armed is not required,
    // and a pressed button gets a black background.
    boolean pressed = enabled && arrow.getModel().isPressed();
    // paint the background
    g.setColor((pressed) ? Color.black : arrow.getBackground());
    g.fillRect(0, 0, w, h);

    // paint the border
    bfBorder.paint(arrow, g, 0, 0, w, h);

    // scale arrow
    Insets in = bfBorder.getBorderInsets(arrow);
    int x = in.left;
    int y = in.top;
    int width = w - in.left - in.right;
    int height = h - in.top - in.bottom;
    Recycler.recycle(in);

    // draw the arrow
    g.setColor(enabled ? (pressed) ? arrowPressedColor : arrowColor : disabledArrowColor);
    Color color2 = enabled ? disabledArrowColor : arrowColor;

    switch (direction) {
      case 1: { // north
        // Example with arrowX=4, arrowY=5, arrowWidth=8, arrowHeight=6: base (4,11) to (12,11),
        // apex (8,5).
        xp[0] = arrowX;
        yp[0] = arrowY + arrowHeight;
        xp[1] = arrowX + arrowWidth;
        yp[1] = yp[0];
        xp[2] = arrowX + arrowWidth / 2;
        yp[2] = arrowY;

        break;
      }
      case 3: { // east
        // Same example pointing east: (5,4), apex (11,8), (5,12), the north triangle turned on its
        // side.
        xp[0] = arrowY;
        yp[0] = arrowX;
        xp[1] = arrowY + arrowHeight;
        yp[1] = arrowX + arrowWidth / 2;
        xp[2] = arrowY;
        yp[2] = arrowX + arrowWidth;

        break;
      }
      case 5: { // south
        // Same example pointing south: base (4,5) to (12,5), apex (8,11).
        xp[0] = arrowX;
        yp[0] = arrowY;
        xp[1] = arrowX + arrowWidth;
        yp[1] = arrowY;
        xp[2] = arrowX + arrowWidth / 2;
        yp[2] = arrowY + arrowHeight;

        break;
      }
      case 7: { // west
        // Same example pointing west: (11,4), (11,12), apex (5,8).
        xp[0] = arrowY + arrowHeight;
        yp[0] = arrowX;
        xp[1] = xp[0];
        yp[1] = arrowX + arrowWidth;
        xp[2] = arrowY;
        yp[2] = arrowX + arrowWidth / 2;

        break;
      }
    }

    // draw the arrow
    g.drawPolygon(xp, yp, 3);
    g.fillPolygon(xp, yp, 3);
    g.setColor(color2);
  }

  /**
   * Direction changes need no handling, because the geometry is read afresh on every paint.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    String propertyName = evt.getPropertyName();
    if (propertyName.equals("arrowColor")) {
      arrowColor = arrowButton.getArrowColor();
    } else if (propertyName.equals("disabledArrowColor")) {
      disabledArrowColor = arrowButton.getDisabledArrowColor();
    }
  }

  public Dimension getMinimumSize(PComponent c) {
    return Dimension.getDimension(minimumSize, minimumSize);
  }

  /**
   * Example with preferred width 16 and height 10: north or south gives 16x10, east or west gives
   * 10x16.
   */
  public Dimension getPreferredSize(PComponent c) {
    int direction = ((PArrowButton) c).getDirection();
    // vertical arrows use width x height, horizontal ones the swapped size
    return (direction == 1 || direction == 5)
        ? Dimension.getDimension(preferredSizeWidth, preferredSizeHeight)
        : Dimension.getDimension(preferredSizeHeight, preferredSizeWidth);
  }

  public Dimension getMaximumSize(PComponent c) {
    return Dimension.getDimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }
}
