package com.zalnoren.mgui.gfx;

import com.zalnoren.mgui.LFObject;
import com.zalnoren.mgui.Recycler;

/**
 * A width and a height. Instances are pooled: take them with
 * {@link #getDimension(int, int)} and hand them back with {@link #recycle(Dimension)}.
 */
public class Dimension extends LFObject {

	public int width;

	public int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns a pooled dimension with the given size.
	 */
	public static Dimension getDimension(int width, int height) {
		Dimension d = (Dimension)Recycler.getRecycled(Dimension.class);
		if (d == null) {
			return new Dimension(width, height);
		}
		d.width = width;
		d.height = height;
		return d;
	}

	/**
	 * Returns the dimension to the pool.
	 */
	public static void recycle(Dimension d) {
		Recycler.recycle(d);
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Dimension)) {
			return false;
		}
		Dimension d = (Dimension)obj;
		return d.width == width && d.height == height;
	}

	public int hashCode() {
		return width * 31 + height;
	}

	public String toString() {
		return getClass().getName() + "[width=" + width + ",height=" + height + "]";
	}
}
