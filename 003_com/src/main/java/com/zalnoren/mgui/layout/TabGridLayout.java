/*
 * Lays out components at explicit row and column cells taken from a Point constraint, in a fixed
 * MAX_ROWS by MAX_COLUMNS array. estimateSizes scans the first rows by cols cells and caches each
 * row's tallest child, the widest row's width and the total height. The cache stays until
 * invalidateLayout clears it. layout packs the visible children left to right in each row, at
 * their preferred widths and the cached row height.
 */
package com.zalnoren.mgui.layout;

import com.zalnoren.mgui.LayoutManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;

public class TabGridLayout extends GridLayout implements LayoutManager {

  /**
   * The cell and row-height arrays are sized from these limits when an instance is built.
   */
  public static int MAX_ROWS = 32;

  public static int MAX_COLUMNS = 32;

  protected PComponent[][] components;

  protected int[] rowsHeights;

  protected int maxWidth;

  protected int allHeight;

  /**
   * The cache is not tied to min, so whichever of the minimum or preferred result was estimated
   * first serves both kinds of request.
   */
  protected boolean isValid = false;
  
  Insets tempInsets = Insets.getInsets(0, 0, 0, 0);

  public TabGridLayout() {
    this(MAX_ROWS, MAX_COLUMNS);
  }

  public TabGridLayout(int maxR, int maxC) {
    this(maxR, maxC, 0, 0);
  }

  public TabGridLayout(int maxR, int maxC, int horSpace, int verSpace) {
    // Values above the maximum are capped and values below one fall back to the maximum, e.g. 0
    // rows becomes 32 by default.
    super(maxR > MAX_ROWS ? MAX_ROWS : (maxR < 1 ? MAX_ROWS : maxR),
        maxC > MAX_COLUMNS ? MAX_COLUMNS : (maxC < 1 ? MAX_COLUMNS : maxC),
            horSpace, verSpace);
    components = new PComponent[MAX_ROWS][MAX_COLUMNS];
    rowsHeights = new int[MAX_ROWS];
  }

  public void setColumns(int columns) {
    // Clamps to the range from 1 to the array width before the superclass check.
    super.setColumns(columns > components[0].length ? components[0].length
        : (columns < 1 ? 1 : columns));
  }

  public void setRows(int rows) {
    super.setRows(rows > rowsHeights.length ? rowsHeights.length : (rows < 1 ? 1 : rows));
  }

  public void addLayoutComponent(PComponent comp, Object cnstrs) {
    if (!(cnstrs instanceof Point)) {
      return;
    }
    Point tmpPoint = (Point) cnstrs;
    // x selects the row and y the column; a non-Point constraint is ignored.
    components[tmpPoint.x][tmpPoint.y] = comp;
  }

  public void removeLayoutComponent(PComponent component) {
    // Searches only the active rows by cols cells and clears only the first match.
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < cols; j++) {
        if (components[i][j] == component) {
          components[i][j] = null;
          return;
        }
      }
    }
  }

  protected Dimension getLayoutSize(PComponent parent, boolean min) {
    int n = parent.getComponentCount();
    Insets insets = parent.getInsets(tempInsets);
    if (insets != tempInsets) {
      Insets tmp = tempInsets;
      tempInsets = insets;
      Insets.recycle(tmp);
    }

    if (n == 0) {
      return Dimension
          .getDimension(insets.left + insets.right, insets.top + insets.bottom);
    }

    if (!isValid) {
      estimateSizes(parent, min);
    }

    return Dimension.getDimension(insets.left + insets.right + maxWidth,
        insets.top + insets.bottom + allHeight);
  }

  public void layout(PComponent target) {
    if (!isValid) {
      estimateSizes(target, false);
    }
    int n = target.getComponentCount();
    if (n == 0) {
      return;
    }
    boolean isvalid = target.getFlag(PComponent.AVOID_REPAINT);
    target.setFlag(PComponent.AVOID_REPAINT, true);
    Insets insets = target.getInsets(tempInsets);
    if (insets != tempInsets) {
      Insets tmp = tempInsets;
      tempInsets = insets;
      Insets.recycle(tmp);
    }
    int dx = insets.left;
    int dy = insets.top;

    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < cols; j++) {
        PComponent comp = components[i][j];
        if (comp == null || !comp.isVisible()) {
          continue;
        }

        // Width comes from the preferred size even when the cache was built from minimum sizes.
        Dimension d = comp.getPreferredSize();
        int wid = d.width;
        comp.setBounds(dx, dy, wid, rowsHeights[i]);
        dx += wid + hgap;
        Recycler.recycle(d);
      }
      dx = insets.left;
      dy += rowsHeights[i] + vgap;
    }
    target.setFlag(PComponent.AVOID_REPAINT, isvalid);
    if (!isvalid && target.isShowing()) {
      target.repaint();
    }
  }

  public void invalidateLayout(PComponent target) {
    isValid = false;
    maxWidth = 0;
    allHeight = 0;
    for (int i = rowsHeights.length - 1; i >= 0; i--) {
      rowsHeights[i] = 0;
    }

  }

  protected void estimateSizes(PComponent target, boolean min) {
    Dimension d;
    allHeight = 0;
    maxWidth = 0;
    for (int i = 0; i < rows; i++) {
      int accumulatedSize = 0;
      boolean rowsHasChildren = false;
      for (int j = 0; j < cols; j++) {
        PComponent comp = components[i][j];
        if (comp == null || !comp.isVisible()) {
          continue;
        }

        d = min ? comp.getMinimumSize() : comp.getPreferredSize();
        // This max gives the tallest child only because invalidateLayout resets rowsHeights to
        // zero.
        rowsHeights[i] = Math.max(rowsHeights[i], d.height);
        accumulatedSize += d.width;
        rowsHasChildren = true;
        Recycler.recycle(d);
      }
      rowsHeights[i] = (!rowsHasChildren) ? 0 : rowsHeights[i];
      allHeight += rowsHeights[i];

      // Gaps are counted for all cols columns, e.g. cols 3, hgap 4 and widths 10 and 20 give 30 +
      // 8 = 38.
      int width = accumulatedSize + (cols - 1) * hgap;
      maxWidth = Math.max(maxWidth, width);
    }
    // Example: rows 2, heights 15 and 0, vgap 5 give 15 + 5 = 20.
    allHeight = (allHeight == 0) ? 0 : allHeight + (rows - 1) * vgap;
    isValid = true;
  }

}
