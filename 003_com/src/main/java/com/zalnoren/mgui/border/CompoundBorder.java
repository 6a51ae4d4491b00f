package com.zalnoren.mgui.border;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;

/**
 *  A class which implements a compound border.
 */
public class CompoundBorder extends AbstractBorder {
	protected AbstractBorder outerBorder;
	protected AbstractBorder innerBorder;

	/**
	 * Creates a compound border with null outer and inner borders.
	 */
	public CompoundBorder() {
		super();
		outerBorder = null;
		innerBorder = null;
	}

	/**
	 * Creates a compound border with a specified outer and inner border.
	 * 
	 * @param outerBorder
	 *            the outside border.
	 * @param innerBorder
	 *            the inside border.
	 */
	public CompoundBorder(AbstractBorder outerBorder, AbstractBorder innerBorder) {
		super();
		this.outerBorder = outerBorder;
		this.innerBorder = innerBorder;
	}

	/**
	 * Returns whether or not the compound border is opaque. If the border is
	 * opaque, it is responsible for filling in its own bounds when
	 * it is painted. The calling component can use
	 * this to determine if it needs to paint areas which are not covered by the border.
	 * <p>
	 * If either of the nested borders is not opaque, the compound border is not
	 * opaque.
	 * 
	 * @return whether the border is opaque.
	 */
	public boolean isOpaque() {
		// A missing nested border counts as opaque, so a compound with both borders null reports
		// true.
		return (outerBorder == null || outerBorder.isOpaque()) && (innerBorder == null || innerBorder.isOpaque());
	}

	/**
	 * Paints the compound border for the specified component with the specified
	 * size and bounds.
	 * 
	 * @param c
	 *            the component for which this border is being painted.
	 * @param g
	 *            the paint graphics.
	 * @param x
	 *            the x left top corner coordinate.
	 * @param y
	 *            the y left top corner coordinate.
	 * @param width
	 *            the width when the border is painted.
	 * @param height
	 *            the height when the border is painted.
	 */
	public void paint(PComponent c, Graphics g, int x, int y, int width, int height) {
		Insets borderInsets;
		// The outer border gets the full bounds, and the inner border gets what remains inside the
		// outer insets. For bounds (0,0,50,20) and outer insets of 2, the inner border is painted
		// at (2,2,46,16).
		if (outerBorder != null) {
			outerBorder.paint(c, g, x, y, width, height);
			borderInsets = outerBorder.getBorderInsets(c);
			x += borderInsets.left;
			y += borderInsets.top;
			width = width - borderInsets.right - borderInsets.left;
			height = height - borderInsets.bottom - borderInsets.top;
			// The insets are recycled once the bounds are adjusted.
			Insets.recycle(borderInsets);
		}

		if (innerBorder != null) {
			innerBorder.paint(c, g, x, y, width, height);
		}
	}

	/**
	 * Reinitialize the <code>Insets</code> parameter with this Border's
	 * current Insets.
	 * 
	 * @param c
	 *            the component for which this border insets value applies.
	 * @param insets
	 *            the Insets object to be reinitialized.
	 */
	public Insets getBorderInsets(PComponent c, Insets insets) {

		if (insets == null) {
			insets = Insets.getInsets(0, 0, 0, 0);
		} else {
			insets.top = insets.left = insets.right = insets.bottom = 0;
		}

		// The result is the sum of the outer and inner insets, e.g. 2 + 1 = 3 per side for a
		// BevelBorder around a one-pixel ButtonBorder.
		if (outerBorder != null) {
			Insets borderInsets = outerBorder.getBorderInsets(c);
			insets.bottom += borderInsets.bottom;
			insets.right += borderInsets.right;
			insets.left += borderInsets.left;
			insets.top += borderInsets.top;
			Insets.recycle(borderInsets);
		}

		if (innerBorder != null) {
			Insets borderInsets = innerBorder.getBorderInsets(c);
			insets.bottom += borderInsets.bottom;
			insets.right += borderInsets.right;
			insets.left += borderInsets.left;
			insets.top += borderInsets.top;
			Insets.recycle(borderInsets);
		}

		return insets;
	}

	/**
	 * Returns the insets of the border.
	 * 
	 * This is a shorthand for <code>getBorderInsets(c, null)</code>
	 * 
	 * @see #getBorderInsets(PComponent, Insets)
	 */
	public Insets getBorderInsets(PComponent c) {
		// Passing a new zeroed object has the same effect as passing null.
		return getBorderInsets(c, Insets.getInsets(0, 0, 0, 0));
	}

	/**
	 * Returns the outer component of the compound border.
	 * 
	 * @return the outside border.
	 */
	public AbstractBorder getOuterBorder() {
		return outerBorder;
	}

	/**
	 * Returns the inner component of the compound border.
	 * 
	 * @return the inside border.
	 */
	public AbstractBorder getInnerBorder() {
		return innerBorder;
	}
}
