/*
 * Places up to five children in named regions, keeping one field per region, which is filled from
 * a String constraint. Sizing and placement both read the children back through getChild, which
 * skips invisible ones. Sizing adds the east, west and center widths and the north and south
 * heights, plus gaps and insets. Placement cuts the north and south bands from the inner area
 * first, then east and west from the height left over, and gives the center what remains.
 */
package com.zalnoren.mgui.layout;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Insets;

public class BorderLayout extends AbstractLayout {

  protected PComponent north;
  
  protected PComponent west;
  
  protected PComponent east;
  
  protected PComponent south;
	
  protected PComponent center;
  
  /**
   * Scratch Insets passed to target.getInsets. When the target returns a different object, that
   * object becomes the scratch and the old one is recycled.
   */
  Insets tempInsets = Insets.getInsets(0, 0, 0, 0);

  public static final String NORTH = "North";

  public static final String SOUTH = "South";

  public static final String EAST = "East";

  public static final String WEST = "West";

  public static final String CENTER = "Center";
  
  public static final String NONE = "None";

  /**
   * Maps 0 to 4 onto center, north, west, south and east, in that order; any other id throws.
   */
  public static String getConstraint(int id) {

    switch (id) {
      case 0:
        return BorderLayout.CENTER;
      case 1:
        return BorderLayout.NORTH;
      case 2:
        return BorderLayout.WEST;
      case 3:
        return BorderLayout.SOUTH;
      case 4:
        return BorderLayout.EAST;
      default:
        throw new IllegalArgumentException("Error");
    }
  }

  public BorderLayout() {
    this(0, 0);
  }

  public BorderLayout(int horGap, int verGap) {
    hgap = horGap;
    vgap = verGap;
  }

  /**
   * Adds such component which a has a constraint in the layout.
   * @param comp The component which is added in the layout.
   * @param cnstrs The constraints of the component.
   */
  public void addLayoutComponent(PComponent comp, Object cnstrs) {
    // A non-String constraint, null included, means center. Adding to a region that is already
    // filled replaces its component, and None is accepted but stores nothing.
    String constraints = cnstrs instanceof String ? (String) cnstrs : CENTER;
    if (CENTER.equals(constraints)) {
      center = comp;
    } else if (NORTH.equals(constraints)) {
      north = comp;
    } else if (SOUTH.equals(constraints)) {
      south = comp;
    } else if (EAST.equals(constraints)) {
      east = comp;
    } else if (WEST.equals(constraints)) {
      west = comp;
    } else if (!NONE.equals(constraints)){
      throw new IllegalArgumentException("cannot add "
          + "to layout: unknown constraint: "
          + constraints);
    }
  }

  /**
   * Removes specified component from the layout.
   * @param comp The component which should be removed.
   */
  public void removeLayoutComponent(PComponent comp) {
    // Clears only the first region holding the component, checking center, north, south, east and
    // west in that order.
    if (comp == center) {
      center = null;
    } else if (comp == north) {
      north = null;
    } else if (comp == south) {
      south = null;
    } else if (comp == east) {
      east = null;
    } else if (comp == west) {
      west = null;
    } 
  }

  public Dimension getMinimumLayoutSize(PComponent target) {
    return getLayoutSize(target, true);
  }

  public Dimension getPreferredLayoutSize(PComponent target) {
    return getLayoutSize(target, false);
  }
  
  /**
   * Example with no insets: east 20x50, center 100x80, north 200x10, hgap 5, vgap 3. East gives
   * width 25 and height 50, center brings this to 125 and 80, and north gives max(200,125) = 200
   * and 80+10+3 = 93.
   */
  protected Dimension getLayoutSize(PComponent target, boolean min) {
    Dimension dim = Dimension.getDimension(0, 0);
    PComponent c;
    Dimension d;
    Insets insets;
    
    if ((c = getChild(EAST)) != null) {
      d = getChildSize(target, c, EAST, min);
      dim.width += d.width + hgap;
      dim.height = Math.max(d.height, dim.height);
      Recycler.recycle(d);
    }
    if ((c = getChild(WEST)) != null) {
      d = getChildSize(target, c, WEST, min);
      dim.width += d.width + hgap;
      dim.height = Math.max(d.height, dim.height);
      Recycler.recycle(d);
    }
    if ((c = getChild(CENTER)) != null) {
      d = getChildSize(target, c, CENTER, min);
      dim.width += d.width;
      dim.height = Math.max(d.height, dim.height);
      Recycler.recycle(d);
    }
    if ((c = getChild(NORTH)) != null) {
      d = getChildSize(target, c, NORTH, min);
      dim.width = Math.max(d.width, dim.width);
      dim.height += d.height + vgap;
      Recycler.recycle(d);
    }
    if ((c = getChild(SOUTH)) != null) {
      d = getChildSize(target, c, SOUTH, min);
      dim.width = Math.max(d.width, dim.width);
      dim.height += d.height + vgap;
      Recycler.recycle(d);
    }
    
    insets = target.getInsets(tempInsets);
    if(insets != tempInsets) {
      Insets tmp = tempInsets;
      tempInsets = insets;
      Insets.recycle(tmp);
    }
    dim.width += insets.left + insets.right;
    dim.height += insets.top + insets.bottom;
    return dim;
  }
  
  public void layout(PComponent target) {
    // AVOID_REPAINT is forced on while children move and restored at the end; a single repaint
    // follows only if it was off before and the target is showing.
    boolean isValid = target.getFlag(PComponent.AVOID_REPAINT);
    target.setFlag(PComponent.AVOID_REPAINT, true);
    Insets insets = target.getInsets(tempInsets);
    if (insets != tempInsets) {
      Insets tmp = tempInsets;
      tempInsets = insets;
      Insets.recycle(tmp);
    }
    int top = insets.top;
    int bottom = target.getHeight() - insets.bottom;
    int left = insets.left;
    int right = target.getWidth() - insets.right;
    
    Dimension d = null;
    PComponent c;

    // North and south get the full inner width. East and west are placed after them, so their
    // height is only the space between the two bands.
    if ((c = getChild(NORTH)) != null) {
      d = getChildSize(target, c, NORTH, false);
      c.setBounds(left, top, right - left, d.height);
      top += d.height + vgap;
      Recycler.recycle(d);
    }
    if ((c = getChild(SOUTH)) != null) {
      d = getChildSize(target,c, SOUTH, false);
      c.setBounds(left, bottom - d.height, right - left, d.height);
      bottom -= d.height + vgap;
      Recycler.recycle(d);
    }
    if ((c = getChild(EAST)) != null) {
      d = getChildSize(target, c, EAST, false);
      c.setBounds(right - d.width, top, d.width, bottom - top);
      right -= d.width + hgap;
      Recycler.recycle(d);
    }
    if ((c = getChild(WEST)) != null) {
      d = getChildSize(target,c, WEST, false);
      c.setBounds(left, top, d.width, bottom - top);
      left += d.width + hgap;
      Recycler.recycle(d);
    }
    if ((c = getChild(CENTER)) != null) {
      // If the target supplies a center size, the child keeps that size and is centred, e.g. a
      // 40-wide child in a 100-wide area starts at left + 30; otherwise it fills the area.
      d = target.getControlsChildSizes() 
                   ? target.getChildSizeFor(c, CENTER, false)
                   : null;
      if(d != null) {
        c.setBounds(left + (right - left - d.width)/2,
            top + (bottom - top - d.height) / 2, d.width, d.height);
        Recycler.recycle(d);
      } else {
        c.setBounds(left, top, right - left, bottom - top);
      }
    }
    target.setFlag(PComponent.AVOID_REPAINT, isValid);
    if (!isValid && target.isShowing()) {
      target.repaint();
    }
  }

  /**
   * Asks the parent first when the parent controls child sizes. A null answer falls back to the
   * child's own minimum or preferred size, and callers recycle the result.
   */
  protected Dimension getChildSize(PComponent parent, PComponent child,
        String constraint, boolean min){
    Dimension d = null;
    d = parent.getControlsChildSizes() 
                   ? parent.getChildSizeFor(child, constraint, min)
                   : null;
    if(d == null)
      d = min ?  child.getMinimumSize() : child.getPreferredSize();
    return d;
  }
  
  protected PComponent getChild(String key) {
    PComponent resultComponent = null;
    
    // Keys are compared by identity. This matches the region constants because equal string
    // literals share one instance, but an equal String built at runtime finds nothing.
    if (key == "North") {
      resultComponent = north;
    } else if (key == "South") {
      resultComponent = south;
    } else if (key == "West") {
      resultComponent = west;
    } else if (key == "East") {
      resultComponent = east;
    } else if (key == "Center") {
      resultComponent = center;
    }

    return ((resultComponent != null) && resultComponent.isVisible())
    		             ? resultComponent
    		             : null;
  }

  /**
   * Returns the region holding the component, or null if none holds it.
   */
  public Object getConstraints(PComponent component) {
    if (component == center)
      return CENTER;
    if (component == north)
      return NORTH;
    if (component == south)
      return SOUTH;
    if (component == east)
      return EAST;
    if (component == west)
      return WEST;
    return null;
  }

}
