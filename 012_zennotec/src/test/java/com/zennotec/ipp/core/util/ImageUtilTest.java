/*
 * Each test writes a 333×211 source image with SWT's ImageLoader, asks ImageUtil.createImage to
 * scale it to 596×378, and compares a grid of sampled pixels with SWT's own scaledTo result. One
 * test uses a 32-bit PNG and the other an 8-bit paletted GIF. Pixels are compared as RGB through
 * each image's palette, so the two files may encode their pixels differently. Both tests are
 * skipped when no DISPLAY variable is set.
 */
package com.zennotec.ipp.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.junit.Assume;
import org.junit.Test;

/**
 * A PNG scaled to a width whose rows need padding (the image editor's preview) keeps its pixels
 * in place, and a scaled GIF is written as a GIF (SWT under Xvfb).
 */
public class ImageUtilTest {

	@Test
	public void scaledPngKeepsItsRows() throws Exception {
		// Assume marks the test as skipped, not failed, when no X display is available.
		Assume.assumeTrue("needs an X display", System.getenv("DISPLAY") != null);
		// The default Display is created before any image is loaded or saved.
		Display.getDefault();
		File src = File.createTempFile("plan", ".png");
		File dst = File.createTempFile("plan_scaled", ".png");
		src.deleteOnExit();
		dst.deleteOnExit();
		// The direct palette masks put red in the high byte, green in the middle byte and leave
		// blue at zero.
		ImageData data = new ImageData(333, 211, 32, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int y = 0; y < data.height; y++) {
			for (int x = 0; x < data.width; x++) {
				// The modulo keeps each channel within 8 bits. For example, pixel (300, 5) gets
				// red 300 % 256 = 44 and green 5.
				data.setPixel(x, y, (x % 256) << 16 | (y % 256) << 8);
			}
		}
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { data };
		loader.save(src.getPath(), SWT.IMAGE_PNG);

		// createImage must report success before its output is read.
		assertTrue(ImageUtil.createImage(src.getPath(), dst.getPath(), 596, 378));
		ImageData scaled = new ImageData(dst.getPath());
		// The expected image is read back from the saved PNG, so both sides start from the same
		// decoded pixels.
		ImageData expected = new ImageData(src.getPath()).scaledTo(596, 378);
		// A stride of 17 rows and 13 columns samples a grid across the whole image instead of
		// checking every pixel.
		for (int y = 0; y < 378; y += 17) {
			for (int x = 0; x < 596; x += 13) {
				// The x,y message names the first sampled pixel that differs.
				assertEquals(x + "," + y, expected.palette.getRGB(expected.getPixel(x, y)),
						scaled.palette.getRGB(scaled.getPixel(x, y)));
			}
		}
	}

	@Test
	public void scaledGifIsWritten() throws Exception {
		Assume.assumeTrue("needs an X display", System.getenv("DISPLAY") != null);
		Display.getDefault();
		File src = File.createTempFile("sketch", ".gif");
		File dst = File.createTempFile("sketch_scaled", ".gif");
		src.deleteOnExit();
		dst.deleteOnExit();
		// Red equals the index, so each of the 256 palette entries is a distinct colour.
		RGB[] colors = new RGB[256];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = new RGB(i, 255 - i, i / 2);
		}
		ImageData data = new ImageData(333, 211, 8, new PaletteData(colors));
		for (int y = 0; y < data.height; y++) {
			for (int x = 0; x < data.width; x++) {
				// The index wraps at 256 to stay within the palette. For example, (300, 5) gets
				// 305 % 256 = 49.
				data.setPixel(x, y, (x + y) % 256);
			}
		}
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { data };
		loader.save(src.getPath(), SWT.IMAGE_GIF);

		assertTrue(ImageUtil.createImage(src.getPath(), dst.getPath(), 596, 378));
		// The result is read with ImageLoader so that data[0], the first frame of the GIF, can be
		// compared.
		ImageLoader scaled = new ImageLoader();
		scaled.load(dst.getPath());
		// Here the expected image is scaled from the in-memory data, not from the reloaded GIF.
		ImageData expected = data.scaledTo(596, 378);
		for (int y = 0; y < 378; y += 17) {
			for (int x = 0; x < 596; x += 13) {
				assertEquals(x + "," + y, expected.palette.getRGB(expected.getPixel(x, y)),
						scaled.data[0].palette.getRGB(scaled.data[0].getPixel(x, y)));
			}
		}
	}
}
