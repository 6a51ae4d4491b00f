/*
 * Checks PngEncoder output by reading it back with the platform PNG reader. Every filter from 0 to
 * 4 must reproduce a varied pixel block exactly, with alpha kept by pngEncode(true) and forced to
 * 255 by pngEncode(). An encoder built on a drawable image must also pick up drawing done after
 * its first encode. PixelImage is a minimal Image that supplies only width, height and a pixel
 * array.
 */
package com.zalnoren.mgui.utils.imageencoder.png;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.ImageObserver;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Test;

public class PngEncoderTest {

	/** An image that only holds pixels. */
	static class PixelImage extends Image {
		final int w, h;
		final int[] data;
		PixelImage(int w, int h, int[] data) { this.w = w; this.h = h; this.data = data; }
		/**
		 * Returns the array the test built, so the encoder sees exactly those ARGB values.
		 */
		public int[] getImageData() { return data; }
		public int getWidth() { return w; }
		public int getHeight() { return h; }
		public void addObserver(ImageObserver observer) { }
		public void removeObserver(ImageObserver observer) { }
		public void setImageData(int[] data, int offset) { }
		public int getStatus() { return 0; }
		public void dispose() { }
		public boolean isDisposed() { return false; }
		public void disposeCache() { }
		public boolean isOpaque(int x, int y) { return true; }
		public Graphics getGraphics() { return null; }
		public Image getScaledInstance(int dstWidth, int dstHeight, int hints) { return null; }
		public int getBPP() { return 32; }
		public int getAlpha() { return 255; }
		public void setAlpha(int alpha) { }
		public int getNativeDataPtr() { return 0; }
	}

	@Test
	public void everyFilterEncodesThePixels() throws IOException {
		int w = 11, h = 6;
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++) {
			// Alpha keeps only the low byte of i*37, so i = 7 gives 259 and alpha 3. The other
			// channels are masked to a byte, so neighbouring pixels differ in every channel.
			argb[i] = ((i * 37) << 24) | ((i * 53) & 0xFF) << 16 | ((i * 91) & 0xFF) << 8 | ((i * 7) & 0xFF);
		}
		PngEncoder encoder = new PngEncoder(new PixelImage(w, h, argb));
		// One encoder is reused for all filters, so each encode may depend only on the filter set
		// just before it.
		for (int filter = 0; filter <= 4; filter++) {
			encoder.setFilter(filter);
			BufferedImage withAlpha = ImageIO.read(new ByteArrayInputStream(encoder.pngEncode(true)));
			assertArrayEquals("filter " + filter, argb, withAlpha.getRGB(0, 0, w, h, null, 0, w));
			BufferedImage opaque = ImageIO.read(new ByteArrayInputStream(encoder.pngEncode()));
			int[] expected = new int[argb.length];
			for (int i = 0; i < argb.length; i++) {
				// Without alpha the decoded pixels must be the same colour bits with alpha 255.
				expected[i] = argb[i] | 0xFF000000;
			}
			assertArrayEquals("filter " + filter, expected, opaque.getRGB(0, 0, w, h, null, 0, w));
		}
	}

	@Test
	public void drawingAfterAnEncodeIsSavedToo() throws IOException {
		// the AWT display draws on a screen (Xvfb in CI)
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// The image comes from the shared Env, so it has a working Graphics to draw on.
		Image image = Env.getShared().createImage(4, 4);
		Graphics g = image.getGraphics();
		g.setColor(Color.getColor(0xFF0000, null));
		g.fillRect(0, 0, 4, 4);
		PngEncoder encoder = new PngEncoder(image);
		// The first encode must see the red fill.
		assertEquals(0xFFFF0000, ImageIO.read(new ByteArrayInputStream(encoder.pngEncode())).getRGB(1, 1));
		g.setColor(Color.getColor(0x0000FF, null));
		g.fillRect(0, 0, 4, 4);
		// After the blue fill a second encode on the same encoder must show blue, not the pixels
		// of the first encode.
		assertEquals(0xFF0000FF, ImageIO.read(new ByteArrayInputStream(encoder.pngEncode())).getRGB(1, 1));
	}
}
