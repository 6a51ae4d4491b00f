package com.zalnoren.mgui.gfx;

import com.zalnoren.mgui.LFObject;
import com.zalnoren.mgui.Recycler;

/**
 * An area given by its upper-left corner, width and height. Instances are pooled: take
 * them with {@link #getRectangle(int, int, int, int)} and hand them back with
 * {@link #recycle(Rectangle)}.
 */
public class Rectangle extends LFObject {

	public int x;

	public int y;

	public int width;

	public int height;

	public Rectangle() {
	}

	public Rectangle(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	public Rectangle(Rectangle r) {
		setBounds(r);
	}

	/**
	 * Returns a pooled rectangle with the given bounds.
	 */
	public static Rectangle getRectangle(int x, int y, int width, int height) {
		Rectangle r = (Rectangle)Recycler.getRecycled(Rectangle.class);
		if (r == null) {
			return new Rectangle(x, y, width, height);
		}
		r.setBounds(x, y, width, height);
		return r;
	}

	/**
	 * Returns the rectangle to the pool.
	 */
	public static void recycle(Rectangle r) {
		Recycler.recycle(r);
	}

	/**
	 * Returns the bounds as debug text; "null" for no rectangle.
	 */
	public static String dumpRect(Rectangle r) {
		if (r == null) {
			return "null";
		}
		return "[" + r.x + "," + r.y + " " + r.width + "x" + r.height + "]";
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setBounds(Rectangle r) {
		setBounds(r.x, r.y, r.width, r.height);
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns the upper-left corner as a pooled point.
	 */
	public Point getLocation() {
		return Point.getPoint(x, y);
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/**
	 * Tests whether the rectangle has no area.
	 */
	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	/**
	 * Tests whether the point lies inside; the right and bottom edges are outside.
	 */
	public boolean contains(int px, int py) {
		return width > 0 && height > 0 && px >= x && py >= y && px < x + width && py < y + height;
	}

	/**
	 * Tests whether the two rectangles share some area.
	 */
	public boolean intersects(Rectangle r) {
		if (isEmpty() || r.isEmpty()) {
			return false;
		}
		return r.x < x + width && x < r.x + r.width && r.y < y + height && y < r.y + r.height;
	}

	/**
	 * Returns a new pooled rectangle covering both this one and the given one.
	 */
	public Rectangle union(Rectangle r) {
		int x1 = Math.min(x, r.x);
		int y1 = Math.min(y, r.y);
		int x2 = Math.max(x + width, r.x + r.width);
		int y2 = Math.max(y + height, r.y + r.height);
		return getRectangle(x1, y1, x2 - x1, y2 - y1);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Rectangle)) {
			return false;
		}
		Rectangle r = (Rectangle)obj;
		return r.x == x && r.y == y && r.width == width && r.height == height;
	}

	public int hashCode() {
		return ((x * 31 + y) * 31 + width) * 31 + height;
	}

	public String toString() {
		return getClass().getName() + dumpRect(this);
	}
}
