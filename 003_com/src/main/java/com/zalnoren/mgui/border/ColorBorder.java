package com.zalnoren.mgui.border;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;

/**
 * A single-pixel line border with a separate color for each side. 
 */
public class ColorBorder extends AbstractBorder {

	public Color top;
	public Color left;
	public Color bottom;
	public Color right;
	
	/**
	 * Creates a single-pixel line border with the
	 * given color sides.
	 * Or if a side is null then there will be no line at that side.
	 */
	public ColorBorder(Color top, Color left, Color bottom, Color right) {
		super();
		setColors(top, left, bottom, right);
	}
	
	/**
	 * Updates the border colors.
	 * @param top the color for the top side.
	 * @param left the color for the left side.
	 * @param bottom the color for the bottom side.
	 * @param right the color for the right side.
	 */
	public void setColors(Color top, Color left, Color bottom, Color right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
	
	public boolean isOpaque() { 
		return true;
	}
	
	public void paint(PComponent c, Graphics g, int x, int y, int w, int h) {	
		// x2 and y2 are the last pixel inside the bounds, not one past it.
		int x2 = x + w - 1;
		int y2 = y + h - 1;

		if (top != null) {
			g.setColor(top);
			g.drawLine(x, y, x2, y);
		}
		
		if (bottom != null) {
			g.setColor(bottom);
			g.drawLine(x, y2, x2, y2);
		}

		if (left != null) {
			g.setColor(left);
			// The side lines are shortened by one pixel where a top or bottom line exists, so each
			// corner pixel is painted once, in the top or bottom color.
			g.drawLine(x, top != null ? y + 1 : y, x, bottom != null ? y2 - 1 : y2);
		}
		
		if (right != null) {
			g.setColor(right);
			g.drawLine(x2, top != null ? y + 1 : y, x2, bottom != null ? y2 - 1 : y2);
		}
	}

	/**
	 * Each side is 1 pixel when its color is set and 0 when it is null, matching what paint draws.
	 */
	public Insets getBorderInsets(PComponent c) {
		return Insets.getInsets(
				top == null ? 0 : 1, 
				left == null ? 0 : 1, 
				bottom == null ? 0 : 1, 
				right == null ? 0 : 1
			);
	}
	
	public Insets getBorderInsets(PComponent c, Insets insets) {
		if (insets == null) {
			insets = Insets.getInsets(
					top == null ? 0 : 1, 
					left == null ? 0 : 1, 
					bottom == null ? 0 : 1, 
					right == null ? 0 : 1
				);
		} else {
			insets.top = top == null ? 0 : 1;
			insets.left = left == null ? 0 : 1;
			insets.bottom = bottom == null ? 0 : 1;
			insets.right = right == null ? 0 : 1;
		}
		
		return insets;
	}
	
}
