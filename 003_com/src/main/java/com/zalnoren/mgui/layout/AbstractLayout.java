/*
 * Base layout manager that holds the horizontal and vertical gaps subclasses use when placing
 * children. It gives no-op defaults for registering components, looking up constraints and
 * invalidation, and leaves placement and both size calculations abstract.
 */
package com.zalnoren.mgui.layout;

import com.zalnoren.mgui.LayoutManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Dimension;

public abstract class AbstractLayout implements LayoutManager {

  protected int hgap;

  protected int vgap;

  public int getHGap() {
    return hgap;
  }

  public void setHGap(int gap) {
    hgap = gap;
  }

  public int getVGap() {
    return vgap;
  }

  public void setVGap(int gap) {
    vgap = gap;
  }

  public void addLayoutComponent(PComponent comp, Object cnstrs) {

  }

  public void removeLayoutComponent(PComponent comp) {

  }

  public Object getConstraints(PComponent comp) {
    return null;
  }

  /**
   * Reports an unbounded size in both directions, so a subclass that does not override this sets
   * no upper limit.
   */
  public Dimension getMaximumLayoutSize(PComponent target) {
    return Dimension.getDimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public void invalidateLayout(PComponent target) {

  }

  public abstract void layout(PComponent target);

  public abstract Dimension getPreferredLayoutSize(PComponent target);

  public abstract Dimension getMinimumLayoutSize(PComponent target);

}
