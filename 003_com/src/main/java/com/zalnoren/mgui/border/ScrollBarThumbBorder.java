package com.zalnoren.mgui.border;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;

/**
 * The ScrollBarThumbBorder is a border designed to be used as thumb border for scroll bars. That border draws a single or double edge around the border
 * of the component to which it is set.
 * 
 * <b>See also:</b> {@link ButtonBorder}
 * 
 */
public class ScrollBarThumbBorder extends ButtonBorder {

	/**
	 * Constructor which creates a ScrollBarThumbBorder object having the default border type (2)
	 */
	public ScrollBarThumbBorder() {
		// Type 2 is passed to ButtonBorder unchanged.
		this(2);
	}

	/**
	 * Constructor which creates a ScrollBarThumbBorder object having a selected border type
	 * 
	 * @param borderType the selected border type for the border using one of the types defined in the superclass {@link AbstractBorder}
	 */
	public ScrollBarThumbBorder(int borderType) {
		super(borderType);
	}

	/**
	 * Reimplements the {@link ButtonBorder#paint(PComponent, Graphics, int, int, int, int, boolean, Color, Color)} method
	 */
	public void paint(PComponent pc, Graphics g, int x, int y, int w, int h, boolean isPressed, Color background, Color lightBg) {
		Color oldColor = g.getColor();

		// The highlight on top and left stops 2 pixels short of the far edges, while the shadow's
		// bottom and right lines reach the last pixel, so the shadow owns the bottom-right corner.
		// isPressed, background and lightBg are not used.
		g.setColor(this.highlightColor);

		g.drawLine(x, y, x, y + h - 2);
		g.drawLine(x, y, x + w - 2, y);

		g.setColor(this.shadowColor);

		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);

		g.setColor(oldColor);
	}
}
