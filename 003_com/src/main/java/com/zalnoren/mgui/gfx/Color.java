package com.zalnoren.mgui.gfx;

import com.zalnoren.mgui.LFObject;
import com.zalnoren.mgui.Recycler;

/**
 * A colour held as one ARGB value. The inherited <code>data</code> field may carry the
 * platform's own colour object for this value. Instances are pooled: take them with one of
 * the <code>getColor</code> methods and hand them back with {@link #recycle(Color)}. The
 * constants are never pooled.
 */
public class Color extends LFObject {

	public static final Color white = constant(255, 255, 255);
	public static final Color lightGray = constant(192, 192, 192);
	public static final Color gray = constant(128, 128, 128);
	public static final Color darkGray = constant(64, 64, 64);
	public static final Color black = constant(0, 0, 0);
	public static final Color red = constant(255, 0, 0);
	public static final Color pink = constant(255, 175, 175);
	public static final Color orange = constant(255, 200, 0);
	public static final Color yellow = constant(255, 255, 0);
	public static final Color green = constant(0, 255, 0);
	public static final Color magenta = constant(255, 0, 255);
	public static final Color cyan = constant(0, 255, 255);
	public static final Color blue = constant(0, 0, 255);

	/** The factor brighter() and darker() scale by. */
	private static final double FACTOR = 0.7;

	/**
	 * The colour as 0xAARRGGBB.
	 */
	public int value;

	/**
	 * Creates an opaque colour from 0xRRGGBB.
	 */
	public Color(int rgb) {
		value = 0xFF000000 | rgb;
	}

	/**
	 * Creates an opaque colour from its components (0-255).
	 */
	public Color(int r, int g, int b) {
		this(r, g, b, 255);
	}

	public Color(int r, int g, int b, int a) {
		value = ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}

	private static Color constant(int r, int g, int b) {
		Color c = new Color(r, g, b);
		c.lfDependent = true;
		return c;
	}

	/**
	 * Returns a pooled opaque colour for 0xRRGGBB, with the given platform object attached.
	 */
	public static Color getColor(int rgb, Object data) {
		Color c = (Color)Recycler.getRecycled(Color.class);
		if (c == null) {
			c = new Color(rgb);
		} else {
			c.value = 0xFF000000 | rgb;
		}
		c.data = data;
		return c;
	}

	/**
	 * Returns a pooled opaque colour for the given components.
	 */
	public static Color getColor(int r, int g, int b, Object data) {
		return getColor(r, g, b, 255, data);
	}

	/**
	 * Returns a pooled colour for the given components and alpha.
	 */
	public static Color getColor(int r, int g, int b, int a, Object data) {
		Color c = (Color)Recycler.getRecycled(Color.class);
		if (c == null) {
			c = new Color(r, g, b, a);
		} else {
			c.value = ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
		}
		c.data = data;
		return c;
	}

	/**
	 * Returns the colour to the pool. Constants stay out of it.
	 */
	public static void recycle(Color c) {
		Recycler.recycle(c);
	}

	public void recycle() {
		data = null;
	}

	public int getRGB() {
		return value;
	}

	public int getRed() {
		return (value >> 16) & 0xFF;
	}

	public int getGreen() {
		return (value >> 8) & 0xFF;
	}

	public int getBlue() {
		return value & 0xFF;
	}

	public int getAlpha() {
		return (value >>> 24) & 0xFF;
	}

	/**
	 * Returns a new, lighter colour. Black becomes a dark grey.
	 */
	public Color brighter() {
		int r = getRed();
		int g = getGreen();
		int b = getBlue();
		int min = (int)(1.0 / (1.0 - FACTOR));
		if (r == 0 && g == 0 && b == 0) {
			return getColor(min, min, min, getAlpha(), null);
		}
		r = (r > 0 && r < min) ? min : r;
		g = (g > 0 && g < min) ? min : g;
		b = (b > 0 && b < min) ? min : b;
		return getColor(Math.min((int)(r / FACTOR), 255), Math.min((int)(g / FACTOR), 255),
			Math.min((int)(b / FACTOR), 255), getAlpha(), null);
	}

	/**
	 * Returns a new, darker colour.
	 */
	public Color darker() {
		return getColor((int)(getRed() * FACTOR), (int)(getGreen() * FACTOR),
			(int)(getBlue() * FACTOR), getAlpha(), null);
	}

	/**
	 * Converts hue, saturation and brightness (each 0-1) to an opaque 0xAARRGGBB value.
	 */
	public static int HSBtoRGB(float hue, float saturation, float brightness) {
		int v = (int)(brightness * 255.0f + 0.5f);
		if (saturation == 0) {
			return 0xFF000000 | (v << 16) | (v << 8) | v;
		}
		float h = (hue - (float)Math.floor(hue)) * 6.0f;
		int sector = (int)Math.floor(h);
		float f = h - sector;
		int p = (int)(brightness * (1.0f - saturation) * 255.0f + 0.5f);
		int q = (int)(brightness * (1.0f - saturation * f) * 255.0f + 0.5f);
		int t = (int)(brightness * (1.0f - saturation * (1.0f - f)) * 255.0f + 0.5f);
		int r, g, b;
		switch (sector) {
		case 0:
			r = v; g = t; b = p;
			break;
		case 1:
			r = q; g = v; b = p;
			break;
		case 2:
			r = p; g = v; b = t;
			break;
		case 3:
			r = p; g = q; b = v;
			break;
		case 4:
			r = t; g = p; b = v;
			break;
		default:
			r = v; g = p; b = q;
			break;
		}
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	/**
	 * Converts 0xRRGGBB to hue, saturation and brightness (each 0-1).
	 */
	public static float[] RGBtoHSB(int rgb) {
		return RGBtoHSB(rgb, null);
	}

	public static float[] RGBtoHSB(int rgb, float[] hsb) {
		return RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, hsb);
	}

	/**
	 * Converts the components (0-255) to hue, saturation and brightness, stored in
	 * <code>hsb</code> when it is given.
	 */
	public static float[] RGBtoHSB(int r, int g, int b, float[] hsb) {
		if (hsb == null) {
			hsb = new float[3];
		}
		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		float hue = 0;
		float saturation = (max == 0) ? 0 : (float)(max - min) / max;
		if (saturation != 0) {
			float range = max - min;
			if (r == max) {
				hue = (g - b) / range;
			} else if (g == max) {
				hue = 2.0f + (b - r) / range;
			} else {
				hue = 4.0f + (r - g) / range;
			}
			hue /= 6.0f;
			if (hue < 0) {
				hue += 1.0f;
			}
		}
		hsb[0] = hue;
		hsb[1] = saturation;
		hsb[2] = max / 255.0f;
		return hsb;
	}

	public boolean equals(Object obj) {
		return (obj instanceof Color) && ((Color)obj).value == value;
	}

	public int hashCode() {
		return value;
	}

	public String toString() {
		return getClass().getName() + "[r=" + getRed() + ",g=" + getGreen() + ",b=" + getBlue() + "]";
	}
}
