package com.zalnoren.mgui.gfx;

import com.zalnoren.mgui.LFObject;
import com.zalnoren.mgui.Recycler;

/**
 * The space a container leaves at each of its edges. Instances are pooled: take them
 * with {@link #getInsets(int, int, int, int)} and hand them back with {@link #recycle(Insets)}.
 */
public class Insets extends LFObject {

	public int top;

	public int left;

	public int bottom;

	public int right;

	public Insets(int top, int left, int bottom, int right) {
		setInsets(top, left, bottom, right);
	}

	/**
	 * Returns pooled insets with the given values.
	 */
	public static Insets getInsets(int top, int left, int bottom, int right) {
		Insets i = (Insets)Recycler.getRecycled(Insets.class);
		if (i == null) {
			return new Insets(top, left, bottom, right);
		}
		i.setInsets(top, left, bottom, right);
		return i;
	}

	/**
	 * Returns the insets to the pool.
	 */
	public static void recycle(Insets i) {
		Recycler.recycle(i);
	}

	/**
	 * Tests whether all four values are 0.
	 */
	public boolean isEmpty() {
		return top == 0 && left == 0 && bottom == 0 && right == 0;
	}

	public void setInsets(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	/**
	 * Adds the given values to the current ones.
	 */
	public void addInsets(int top, int left, int bottom, int right) {
		this.top += top;
		this.left += left;
		this.bottom += bottom;
		this.right += right;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Insets)) {
			return false;
		}
		Insets i = (Insets)obj;
		return i.top == top && i.left == left && i.bottom == bottom && i.right == right;
	}

	public int hashCode() {
		return ((top * 31 + left) * 31 + bottom) * 31 + right;
	}

	public String toString() {
		return getClass().getName() + "[top=" + top + ",left=" + left + ",bottom=" + bottom
			+ ",right=" + right + "]";
	}
}
