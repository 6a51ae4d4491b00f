package com.zalnoren.mgui.gfx;

import com.zalnoren.mgui.LFObject;
import com.zalnoren.mgui.Recycler;

/**
 * A location in integer coordinates. Instances are pooled: take them with
 * {@link #getPoint(int, int)} and hand them back with {@link #recycle(Point)}.
 */
public class Point extends LFObject {

	public int x;

	public int y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Point(Point p) {
		this(p.x, p.y);
	}

	/**
	 * Returns a pooled point with the given coordinates.
	 */
	public static Point getPoint(int x, int y) {
		Point p = (Point)Recycler.getRecycled(Point.class);
		if (p == null) {
			return new Point(x, y);
		}
		p.x = x;
		p.y = y;
		return p;
	}

	/**
	 * Returns the point to the pool.
	 */
	public static void recycle(Point p) {
		Recycler.recycle(p);
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Point)) {
			return false;
		}
		Point p = (Point)obj;
		return p.x == x && p.y == y;
	}

	public int hashCode() {
		return x * 31 + y;
	}

	public String toString() {
		return getClass().getName() + "[x=" + x + ",y=" + y + "]";
	}
}
