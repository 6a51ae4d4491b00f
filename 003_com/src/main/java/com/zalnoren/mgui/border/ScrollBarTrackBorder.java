package com.zalnoren.mgui.border;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;

/**
 * The ScrollBarTrackBorder is a border designed to be used as track border for scroll bars. That border draws a single or double edge around the border
 * of the component to which it is set.
 * 
 * <b>See also:</b> {@link ButtonBorder}, {@link ScrollBarThumbBorder}
 * 
 */
public class ScrollBarTrackBorder extends ButtonBorder {

	/**
	 * Constructor which creates a ScrollBarTrackBorder object having the default border type (1)
	 */
	public ScrollBarTrackBorder() {
		this(1);
	}

	/**
	 * Constructor which creates a ScrollBarTrackBorder object having a selected border type
	 * 
	 * @param borderType the selected border type for the border using one of the types defined in the superclass {@link AbstractBorder}
	 */
	public ScrollBarTrackBorder(int borderType) {
		super(borderType);
	}

	/**
	 * Reimplements the {@link ButtonBorder#paint(PComponent, Graphics, int, int, int, int, boolean, Color, Color)} method
	 */
	public void paint(PComponent pc, Graphics g, int x, int y, int w, int h, boolean isPressed, Color background, Color lightBg) {
		Color oldColor = g.getColor();
		// The outline is lightBg darkened twice, so lightBg must not be null. The pressed state
		// and background are ignored, and the previous color of g is put back afterwards.
		g.setColor(lightBg.darker().darker());
		g.drawRect(x, y, w, h);
		g.setColor(oldColor);
	}
}
