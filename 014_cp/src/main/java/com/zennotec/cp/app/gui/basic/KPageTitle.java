/*
 * Shows a screen title at the top left: the constructor sizes it once to its text plus the insets,
 * and painting draws the title inside those insets in the look-and-feel colours.
 */
package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;

/**
 * The title of a screen, at its top left, its size that of its text within the insets.
 */
public class KPageTitle extends KPanel {

	private final String title;
	private final Insets insets;

	public KPageTitle(String title, Insets insets) {
		super(null, "Page Title");
		this.title = title != null ? title : "";
		this.insets = insets;
		Font font = LookAndFeel.getLFFont("Defaults", "Font");
		// Without a font, the size falls back to 8 pixels per character and 16 high, so "Setup"
		// with insets of 4 is 48 by 24.
		int w = font != null ? font.getStringWidth(this.title) : 8 * this.title.length();
		int h = font != null ? font.getHeight() : 16;
		setBounds(0, 0, w + insets.left + insets.right, h + insets.top + insets.bottom);
	}

	public String getTitle() {
		return title;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Font font = LookAndFeel.getLFFont("Defaults", "Font");
		Color fg = LookAndFeel.getLFColor("Defaults", "Foreground");
		g.setColor(fg != null ? fg : Color.white);
		if (font != null) {
			g.setFont(font);
		}
		// drawString takes the baseline, so adding the ascent puts the top of the text at the top
		// inset.
		g.drawString(title, insets.left, insets.top + (font != null ? font.getAscent() : 12));
	}
}
