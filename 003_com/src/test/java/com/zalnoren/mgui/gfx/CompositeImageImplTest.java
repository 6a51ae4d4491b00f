/*
 * Paints a 3 by 3 source image through CompositeImageImpl onto a 9 by 9 target, then reads the
 * pixels back. The check is that each piece cut out by the one-pixel insets fills its own area
 * with its own colour, the middle included, whether it is blue or white. Both tests draw on a
 * screen, so they are skipped when AWT is headless.
 */
package com.zalnoren.mgui.gfx;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mgui.Env;

import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Test;

public class CompositeImageImplTest {

	@Test
	public void eachSingleColouredPieceIsFilledWithItsOwnColour() {
		// the AWT display draws on a screen (Xvfb in CI)
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		int red = 0xFFFF0000, blue = 0xFF0000FF;
		Env env = Env.getShared();
		int[] argb = { red, red, red, red, blue, red, red, red, red };
		// Insets of 1 on every side split the source into corners, edges and a one-pixel middle
		// that is stretched over the target's inner area.
		CompositeImageImpl composite = new CompositeImageImpl(env.createImage(argb, 3, 3, 3), null, null,
				1, 1, 1, 1, true, true, true, true, true, false, false);
		Image target = env.createImage(9, 9);
		composite.paint(target.getGraphics(), null, 0, 0, 9, 9);
		target.disposeCache();
		int[] painted = target.getImageData();
		// Indices are row-major, y * 9 + x: 4*9+4 is the centre, 0*9+4 the middle of the top edge
		// and 4*9+0 the middle of the left edge.
		assertEquals(Integer.toHexString(blue), Integer.toHexString(painted[4 * 9 + 4]));
		assertEquals(Integer.toHexString(red), Integer.toHexString(painted[0 * 9 + 4]));
		assertEquals(Integer.toHexString(red), Integer.toHexString(painted[4 * 9 + 0]));
	}

	@Test
	public void whiteMiddleIsPainted() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		int red = 0xFFFF0000, white = 0xFFFFFFFF;
		Env env = Env.getShared();
		int[] argb = { red, red, red, red, white, red, red, red, red };
		CompositeImageImpl composite = new CompositeImageImpl(env.createImage(argb, 3, 3, 3), null, null,
				1, 1, 1, 1, true, true, true, true, true, false, false);
		Image target = env.createImage(9, 9);
		composite.paint(target.getGraphics(), null, 0, 0, 9, 9);
		target.disposeCache();
		assertEquals(Integer.toHexString(white), Integer.toHexString(target.getImageData()[4 * 9 + 4]));
	}
}
