package com.zalnoren.mgui.border;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;

public class TitlePaneBorder extends EmptyBorder {

	protected Color shadowColor;

	public TitlePaneBorder() {
		// The extra bottom pixel holds the shadow line drawn in paint. Calling updateBorderUI here
		// sets shadowColor before the first paint.
		super(1, 1, 2, 1);
		updateBorderUI();
	}

	/**
	 * Reloads the shadow color from the look and feel
	 */
	public void updateBorderUI() {
		shadowColor = LookAndFeel.getLFColor("Defaults", "Shadow");
	}

	/**
	 * Draws a shadow line along the bottom edge
	 */
	public void paint(PComponent pc, Graphics g, int x, int y, int width, int height) {
		g.setColor(shadowColor);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
	}
}
