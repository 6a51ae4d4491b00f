package com.zalnoren.mgui.layout;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Insets;

/**
 * Grid of equal cells. Either rows or cols may be zero, in which case that count is derived from
 * the number of visible children.
 */
public class GridLayout extends AbstractLayout {

  protected boolean symmetric;

  protected int rows;

  protected int cols;

  /**
   * -1 means the cell size is derived from the children.
   */
  protected int fixedWidth = -1;

  protected int fixedHeight = -1;
  
  protected boolean byColumns = true;
  
  Insets tempInsets = Insets.getInsets(0, 0, 0, 0);
  
  /**
   * Creates a grid layout manager with the given rows, cols.
   * @param numRows The rows number.
   * @param numCols The columns number.
   * @throws IllegalArgumentException This exception is thrown when both
   *           rows and columns are less than one.
   */
  public GridLayout(int numRows, int numCols) {
    this(numRows, numCols, 0, 0);
  }

  /**
   * Creates a grid layout manager with the given rows, columns and gaps.
   * @param numRows The rows number.
   * @param numCols The columns number.
   * @param horGap The horizontal gap between the layout's cells.
   * @param verGap The vertical gap between the layout's cells.
   * @throws IllegalArgumentException This exception is thrown when both
   *           rows and columns are less than one.
   */
  public GridLayout(int numRows, int numCols, int horGap, int verGap) {
    this(numRows, numCols, horGap, verGap, true);
  }

  /**
   * Creates a grid layout manager with the given rows, columns, gaps and
   * symmetric property.
   * @param numRows The rows number.
   * @param numCols The columns number.
   * @param horGap The horizontal gap between the layout's cells.
   * @param verGap The vertical gap between the layout's cells.
   * @param symm The symmetric property is used by the
   *           {@link #layout(PComponent)} method. If it is false the
   *           components fill the cells one after another; if it is true
   *           the cell index is computed from the cell's row and column.
   * @throws IllegalArgumentException This exception is thrown when both
   *           rows and columns are less than one.
   */
  public GridLayout(int numRows, int numCols, int horGap, int verGap,
      boolean symm) {
    // Negative counts are clamped to zero with a logged warning. At least one of rows and cols
    // must stay positive.
    if (numRows < 0) {
      numRows = 0;
      PGUIUtilities.log(2, "", new Throwable("Rows parameter is less then zero, it will be set to zero!"));
    }
    if (numCols < 0) {
      numCols = 0;
      PGUIUtilities.log(2, "", new Throwable("Cols parameter is less then zero, it will be set to zero!"));
    }
    if (numRows < 1 && numCols < 1) {
      throw new IllegalArgumentException(
          "Rows or columns must be greater than zero!");
    }
    rows = numRows;
    cols = numCols;
    hgap = horGap;
    vgap = verGap;
    symmetric = symm;
  }

  public int getRows() {
    return rows;
  }

  public void setRows(int numRows) {
    if (numRows < 0) {
      numRows = 0;
      PGUIUtilities.log(2, "", new Throwable("Rows parameter is less then zero, it will be set to zero!"));
    }
    if (numRows < 1 && cols < 1) {
      throw new IllegalArgumentException(
          "Rows or columns must be greater than zero!");
    }
    rows = numRows;
  }

  public int getColumns() {
    return cols;
  }

  public void setColumns(int numCols) {
    if (numCols < 0) {
      numCols = 0;
      PGUIUtilities.log(2, "", new Throwable("Cols parameter is less then zero, it will be set to zero!"));
    }
    if (rows < 1 && numCols < 1) {
      throw new IllegalArgumentException(
          "Rows or columns must be greater than zero!");
    }
    cols = numCols;
  }

  public void setFixedCellWidth(int w) {
    fixedWidth = w;
  }

  public void setFixedCellHeight(int h) {
    fixedHeight = h;
  }

  public int getFixedCellWidth() {
    return fixedWidth;
  }

  public int getFixedCellHeight() {
    return fixedHeight;
  }

  public void setLayoutByColumns(boolean byColumns) {
    this.byColumns = byColumns;
  }

  public boolean getLayoutByColumns() {
    return byColumns;
  }

  public Dimension getPreferredLayoutSize(PComponent target) {
    return getLayoutSize(target, false);
  }

  public Dimension getMinimumLayoutSize(PComponent target) {
    return getLayoutSize(target, true);
  }

  protected Dimension getLayoutSize(PComponent target, boolean minimum) {
    PComponent comp;
    Dimension dim;
    int n = target.getComponentCount();
    Insets insets = target.getInsets(tempInsets);
    if (insets != tempInsets) {
      Insets tmp = tempInsets;
      tempInsets = insets;
      Insets.recycle(tmp);
    }

    if (n == 0) {
      return Dimension
          .getDimension(insets.left + insets.right, insets.top + insets.bottom);
    }

    int nonVisibleComponents = 0;
    int maxComponentsNum = rows * cols;

    int tempRows = rows;
    int tempCols = cols;

    // normalizing rows and columns count
    for (int i = 0; i < n; ++i) {
      // Counts the components that are visible.
      nonVisibleComponents = (target.getComponent(i).isVisible()) ? (nonVisibleComponents + 1)
          : nonVisibleComponents;
    }
    // When both counts are set, no more than rows*cols cells are used.
    if (this.rows != 0 && this.cols != 0 && nonVisibleComponents > maxComponentsNum) {
      nonVisibleComponents = maxComponentsNum;
    }
    // Ceiling division, e.g. 7 visible and 3 columns gives (7+2)/3 = 3 rows.
    if (tempRows <= 0) {
      tempRows = (nonVisibleComponents + tempCols - 1) / tempCols;
    } else if (tempCols <= 0) {
      tempCols = (nonVisibleComponents + tempRows - 1) / tempRows;
    }

    int wid = 0;
    int hgt = 0;

    int finalFixedWidth = fixedWidth;
    int finalFixedHeight = fixedHeight;

    for (int i = 0; i < n; i++) {
      comp = target.getComponent(i);
      if (comp.isVisible()) {
        dim = minimum ? comp.getMinimumSize() : comp.getPreferredSize();
        // Starting from -1, any child size wins, so the cell becomes the largest child. An
        // explicit fixed size is kept as given.
        if (fixedWidth == -1) {
          finalFixedWidth = (finalFixedWidth < dim.width) ? dim.width : finalFixedWidth;
        }
        if (fixedHeight == -1) {
          finalFixedHeight = (finalFixedHeight < dim.height) ? dim.height : finalFixedHeight;
        }
        Recycler.recycle(dim);
      }
    }

    // Example: 3 columns of 40 with hgap 5 gives 130. Without visible children the size stays -1,
    // and the result is 0.
    wid = (tempCols > 0 && finalFixedWidth > -1) ? tempCols * finalFixedWidth + (tempCols - 1)
        * hgap : 0;
    hgt = (tempRows > 0 && finalFixedHeight > -1) ? tempRows * finalFixedHeight + (tempRows - 1)
        * vgap : 0;

    return Dimension.getDimension(insets.left + insets.right + wid,
        insets.top + insets.bottom + hgt);
  }

  public void layout(PComponent target) {
    int n = target.getComponentCount();
    if (n == 0) {
      return;
    }
    Insets insets = target.getInsets(tempInsets);
    if (insets != tempInsets) {
      Insets tmp = tempInsets;
      tempInsets = insets;
      Insets.recycle(tmp);
    }

    PComponent comp;
    int totalWidth = target.getWidth();
    int totalHeight = target.getHeight();
    totalWidth -= insets.left + insets.right;
    totalHeight -= insets.top + insets.bottom;

    int nonVisibleComponents = 0;
    int maxComponsNum = rows * cols;

    int tempRows = rows;
    int tempCols = cols;

    for (int i = 0; i < n; ++i) {
      nonVisibleComponents = (target.getComponent(i).isVisible()) ? (nonVisibleComponents + 1)
          : nonVisibleComponents;
    }

    // With nothing visible, the method returns before flag 12 is touched.
    if (nonVisibleComponents == 0) {
      return;
    }

    boolean isValid = target.getFlag(PComponent.AVOID_REPAINT);
    target.setFlag(PComponent.AVOID_REPAINT, true);

    if (this.rows != 0 && this.cols != 0 && nonVisibleComponents > maxComponsNum) {
      nonVisibleComponents = maxComponsNum;
    }

    if (tempRows <= 0) {
      tempRows = (nonVisibleComponents + tempCols - 1) / tempCols;
    } else if (tempCols <= 0) {
      tempCols = (nonVisibleComponents + tempRows - 1) / tempRows;
    }

    // Free space is split evenly and the remainder is dropped, e.g. (200 - 2*5)/3 = 63.
    int w = (fixedWidth == -1) ? (totalWidth - (tempCols - 1) * hgap) / tempCols : fixedWidth;
    int h = (fixedHeight == -1) ? (totalHeight - (tempRows - 1) * vgap) / tempRows : fixedHeight;

      int drawnComponentsNum = -1;
      int x = insets.left;
      int y = insets.top;
      
      // By columns, the outer loop walks columns and fills each one top to bottom. Otherwise it
      // walks rows left to right.
      int x0Bound = byColumns ? tempCols : tempRows;
      int y0Bound = byColumns ? tempRows : tempCols;
      
      int iter1 = 0;

      for (int l = 0; l < x0Bound; l++) {
        for (int m = 0; m < y0Bound; m++) {
          // Symmetric mode derives the component index from the cell position. Otherwise the index
          // just counts up. Cells whose index reaches n place nothing and do not advance the
          // position.
          drawnComponentsNum = (symmetric) ? (m * x0Bound + l) : ++drawnComponentsNum;
          if (drawnComponentsNum < n && iter1 < n) {
            comp = target.getComponent(iter1++);
            int j = iter1;
            // For a hidden component, the search moves to the next visible one, starting no
            // earlier than the index after this cell. If none is found, the flag is restored and
            // layout stops.
            if (!comp.isVisible()) {
              comp = null;
              iter1 = (drawnComponentsNum >= iter1) ? (drawnComponentsNum + 1)
                  : iter1;
              j = iter1;
              while (j < n) {
                // find the next visible component
                PComponent tempComp = target.getComponent(j);
                if (tempComp.isVisible()) {
                  comp = tempComp;
                  iter1 = j+1;
                  break;
                }
                j++;
              }
              if (comp == null) {
                target.setFlag(PComponent.AVOID_REPAINT, isValid);
                if (!isValid && target.isShowing()) {
                  target.repaint();
                }
                return;
              }
            }
            // Every cell gets the same width and height.
            comp.setBounds(x, y, w, h);
            if(byColumns){
              y += h + vgap;
            } else { 
              x += w + hgap;
            }
          }
        }
        if(byColumns){
          x += w + hgap;
          y = insets.top;
        } else {
          y += h + vgap;
          x = insets.left;
        }
      }
      target.setFlag(PComponent.AVOID_REPAINT, isValid);
      if (!isValid && target.isShowing()) {
        target.repaint();
      }
    }

  public void setSymmetric(boolean s) {
    symmetric = s;
  }

  public boolean isSymmetric() {
    return symmetric;
  }

}
