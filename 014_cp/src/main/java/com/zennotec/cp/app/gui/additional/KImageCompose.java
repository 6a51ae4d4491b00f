package com.zennotec.cp.app.gui.additional;

import com.zalnoren.mgui.gfx.Color;

/**
 * The drawing settings of the image composer: its three pen colours, its background colour and
 * its pen width.
 */
public class KImageCompose {

	private static Color[] penColors = {Color.red, Color.green, Color.blue};
	private static Color background = Color.black;
	private static byte penWidth = 3;

	public static void setColors(Color pen1, Color pen2, Color pen3) {
		penColors = new Color[] {pen1, pen2, pen3};
	}

	public static Color[] getColors() {
		return penColors;
	}

	public static void setBackgroundColor(Color color) {
		background = color;
	}

	public static Color getBackgroundColor() {
		return background;
	}

	public static void setPenWidth(byte width) {
		penWidth = width;
	}

	public static byte getPenWidth() {
		return penWidth;
	}
}
