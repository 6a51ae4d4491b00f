/*
 * Checks HSB conversion: each RGB colour must survive a round trip through HSBtoRGB, with alpha
 * forced to 0xFF, and pure colours must give their known HSB triples.
 */
package com.zalnoren.mgui.gfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorTest {

	@Test
	public void hsbRoundTripGivesTheSameColour() {
		int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0x808080, 0x123456, 0xFFC800, 0xD4D0C8, 0x000000};
		for (int i = 0; i < colours.length; i++) {
			float[] hsb = Color.RGBtoHSB(colours[i]);
			assertEquals(Integer.toHexString(colours[i]), 0xFF000000 | colours[i],
				Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
		}
	}

	@Test
	public void rgbToHsbOfPureColours() {
		assertArrayEquals(new float[] {0f, 1f, 1f}, Color.RGBtoHSB(255, 0, 0, null), 1e-6f);
		assertArrayEquals(new float[] {2f / 3f, 1f, 1f}, Color.RGBtoHSB(0x0000FF), 1e-6f);
		// 0x7F7F7F plus 0x010101 is 0x808080, whose brightness 128/255 is about 0.502, hence the
		// 1e-2 tolerance.
		assertArrayEquals(new float[] {0f, 0f, 0.5f}, Color.RGBtoHSB(0x7F7F7F + 0x010101), 1e-2f);
	}
}
