package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * The <code>Polygon</code> class encapsulates a description of a polygon. A polygon is defined by
 * an array of <em>x</em> coordinates, an array of <em>y</em> coordinates and the number of points
 * in the polygon.
 * 
 * @exclude
 */
public class Polygon {
  /** The total number of points. */
  public int npoints = 0;

  /** The array of x coordinates. */
  public int[] xpoints = new int[4];

  /** The array of y coordinates. */
  public int[] ypoints = new int[4];

  /** Bounds of the <code>Polygon</code> */
  protected Rectangle bounds = null;

  public Polygon() {
  }

  /**
   * Creates a polygon.
   */
  public Polygon(int[] xpoints, int[] ypoints, int npoints) {

    this.npoints = npoints;
    this.xpoints = new int[npoints];
    this.ypoints = new int[npoints];
    // Only the first npoints entries are copied, so both arrays need at least that many. Bounds
    // stay null until requested.
    System.arraycopy(xpoints, 0, this.xpoints, 0, npoints);
    System.arraycopy(ypoints, 0, this.ypoints, 0, npoints);
  }

  /**
   * Translates this polygon.
   * 
   * @param dx
   *          the x offset.
   * @param dy
   *          the y offset.
   */
  public void translate(int dx, int dy) {

    for (int j = 0; j < npoints; j++) {
      xpoints[j] += dx;
      ypoints[j] += dy;
    }
    if (bounds != null) {
      // A cached box is shifted rather than recomputed. If none exists, it is built later from the
      // moved points.
      bounds.translate(dx, dy);
    }
  }

  /** Calculates the bounding rectangle. */
  void calculateBounds(int[] xpoints, int[] ypoints, int npoints) {

    int boundsMinX = Integer.MAX_VALUE;
    int boundsMinY = Integer.MAX_VALUE;
    int boundsMaxX = Integer.MIN_VALUE;
    int boundsMaxY = Integer.MIN_VALUE;

    for (int j = 0; j < npoints; j++) {

      int x = xpoints[j];
      boundsMinX = Math.min(boundsMinX, x);
      boundsMaxX = Math.max(boundsMaxX, x);
      int y = ypoints[j];
      boundsMinY = Math.min(boundsMinY, y);
      boundsMaxY = Math.max(boundsMaxY, y);
    }

    // Width and height are max minus min, so a single point has zero size. For example, x from 2
    // to 10 gives width 8.
    bounds = new Rectangle(boundsMinX, boundsMinY, boundsMaxX - boundsMinX, boundsMaxY
        - boundsMinY);
  }

  /** Updates the bounding box with the specified point. */
  void updateBounds(int x, int y) {

    if (x < bounds.x) {
      // Growing to the left moves the origin and widens the box. For example, x 5 with width 10
      // and a new x of 2 gives x 2 with width 13.
      bounds.width = bounds.width + (bounds.x - x);
      bounds.x = x;
    } else {
      bounds.width = Math.max(bounds.width, x - bounds.x);
    }
    if (y < bounds.y) {
      bounds.height = bounds.height + (bounds.y - y);
      bounds.y = y;
    } else {
      bounds.height = Math.max(bounds.height, y - bounds.y);
    }
  }

  /**
   * Appends the specified coordinates to this polygon.
   * 
   * @param x
   *          the specified x coordinate
   * @param y
   *          the specified y coordinate
   * @see Polygon#npoints
   */
  public void addPoint(int x, int y) {
    if (npoints == xpoints.length) {
      // an empty polygon still needs room for the new point
      int newLength = Math.max(npoints * 2, 4);
      int tmp[];
      tmp = new int[newLength];
      System.arraycopy(xpoints, 0, tmp, 0, npoints);
      xpoints = tmp;
      tmp = new int[newLength];
      System.arraycopy(ypoints, 0, tmp, 0, npoints);
      ypoints = tmp;
    }
    xpoints[npoints] = x;
    ypoints[npoints] = y;
    npoints++;
    // Only an already computed box is updated. Otherwise bounds are computed lazily on the next
    // getBoundingBox().
    if (bounds != null) {
      updateBounds(x, y);
    }
  }

  /**
   * Gets the bounding box of this polygon. The bounding box is the smallest rectangle whose sides
   * are parallel to the x and y axes of the coordinate space, and can completely contain the
   * polygon.
   * 
   * @return a <code>Rectangle</code> that defines the bounds of this polygon.
   */
  public Rectangle getBounds() {
    return getBoundingBox();
  }

  /**
   * Gets the bounding box of this polygon. The bounding box is the smallest rectangle whose sides
   * are parallel to the x and y axes of the coordinate space, and can completely contain the
   * polygon.
   * 
   * @return a <code>Rectangle</code> that defines the bounds of this polygon.
   */
  public Rectangle getBoundingBox() {
    if (bounds == null) {
      calculateBounds(xpoints, ypoints, npoints);
    }
    return bounds;
  }

  /**
   * Determines whether the specified point is inside this polygon.
   */
  public boolean contains(Point pt) {
    return contains(pt.x, pt.y);
  }

  /**
   * Determines whether the specified point is inside this polygon.
   */
  public boolean contains(int x, int y) {
    return inside(x, y);
  }

  /**
   * Determines if the specified coordinates are inside this polygon.
   */
  public boolean inside(int x, int y) {

    // Points outside the bounding box are rejected without counting edges.
    if (!getBoundingBox().contains(x, y)) {
      return false;
    }
    int crossings = 0;

    // start from the first point that is not on the horizontal through y
    int i = 0;
    // Starts at a vertex off the scan line, so a crossing through the start vertex is not split
    // across the first and last edge.
    while ((i < npoints) && ypoints[i] == y) {
      i++;
    }

    int last_diff = 0;

    for (int n = 0; n < npoints; n++) {
      // Wraps to 0, closing the polygon with the edge from the last point back to the first.
      int i1 = (i + 1) % npoints;

      int dx = xpoints[i1] - xpoints[i];
      int dy = ypoints[i1] - ypoints[i];
      // Horizontal edges are skipped; they never cross a horizontal ray through y.
      if (dy == 0) {
        i = i1;
        continue;
      }

      int tx = x - xpoints[i];
      int ty = y - ypoints[i];
      // case of end point on same horizontal
      if (ypoints[i1] == y && xpoints[i1] >= x) {
        // Remembers the y where this edge starts when it ends on the scan line at or right of x.
        // The next edge starts at that same vertex.
        last_diff = ypoints[i];
      }
      if (ypoints[i] == y && xpoints[i] >= x) {
        // Both edges meeting at a vertex on the scan line count that vertex. If they lie on
        // opposite sides of y, the path passes through, and one count is removed so the vertex
        // counts once.
        if ((last_diff > y) != (ypoints[i1] > y)) {

          crossings--;
        }
      }
      // t is the fraction along the edge at which it reaches height y. Outside 0..1 means the edge
      // does not span y.
      float t = (float) ty / dy;
      if (t < 0 || t > 1) {
        i = i1;
        continue;
      }
      // Counts the crossing only when it lies at or to the right of x, as a ray cast toward
      // positive x.
      if (t * dx >= tx) {
        crossings++;
      }

      i = i1;
    }

    // Even-odd rule: an odd number of crossings means the point is inside.
    return crossings % 2 != 0;
  }

}
