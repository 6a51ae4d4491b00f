/*
 * Round-trips a small palette image through the platform GIF writer and GifLoader. It checks that
 * the loader's first frame equals the RGB the image reports, with fully transparent pixels
 * expected as 0. It also checks that a single-frame file is not reported as animated.
 */
package com.zalnoren.mgui.utils.imagedecoder.gif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

public class GifLoaderTest {

	@Test
	public void decodesAGifWithATransparentColour() throws IOException {
		// The palette holds red, green and blue, and index 2 is the transparent entry, so blue
		// pixels carry alpha 0.
		IndexColorModel cm = new IndexColorModel(8, 3, new byte[] {(byte)255, 0, 0},
			new byte[] {0, (byte)255, 0}, new byte[] {0, 0, (byte)255}, 2);
		BufferedImage img = new BufferedImage(7, 9, BufferedImage.TYPE_BYTE_INDEXED, cm);
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 7; x++) {
				// (x + y) % 3 cycles through all three indices, so the transparent entry appears
				// too; (1,1) gets index 2.
				img.getRaster().setSample(x, y, 0, (x + y) % 3);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "gif", out);

		GifLoader loader = new GifLoader();
		loader.input = new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()));
		loader.loadImage();
		int[] expected = img.getRGB(0, 0, 7, 9, null, 0, 7);
		for (int i = 0; i < expected.length; i++) {
			// getRGB keeps the colour bits of a transparent pixel, so a transparent blue reads
			// 0x000000FF; the assertion expects the loader to give 0 for such pixels.
			if ((expected[i] >>> 24) == 0) {
				expected[i] = 0;
			}
		}
		assertArrayEquals(expected, loader.getAllFramesPixels()[0]);
		assertFalse(loader.isAnimatedImage());
	}
}
