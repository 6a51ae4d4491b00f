/*
 * Writes two solid-colour JPEGs back to back into one stream and decodes them in turn with one
 * JJpegDecoder. Each result must report its own size and colours within JPEG error, and the stream
 * must be empty after the second.
 */
package com.zalnoren.mgui.utils.imagedecoder.jpg.javasrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class JJpegDecoderTest {

	static void writeJpeg(ByteArrayOutputStream out, int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(img, "jpg", out);
	}

	/**
	 * Shifts 0, 8 and 16 pick blue, green and red, and each may differ by at most 7 because JPEG
	 * is lossy; alpha is never compared.
	 */
	static void assertNear(int expected, int actual) {
		for (int shift = 0; shift <= 16; shift += 8) {
			assertTrue(Integer.toHexString(actual), Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) < 8);
		}
	}

	@Test
	public void readsPicturesOneAfterTheOther() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeJpeg(out, 24, 16, 0xC03020);
		writeJpeg(out, 8, 40, 0x2040E0);
		InputStream in = new ByteArrayInputStream(out.toByteArray());

		JJpegDecoder decoder = new JJpegDecoder();
		int[] first = decoder.decodeImage(in);
		assertEquals(24, decoder.getWidth());
		assertEquals(16, decoder.getHeight());
		// Index 100 is row 4, column 4 of the 24-wide first picture, and index 200 of the second
		// is row 25, column 0 of the 8-wide picture.
		assertNear(0xC03020, first[100]);
		int[] second = decoder.decodeImage(in);
		assertEquals(8, decoder.getWidth());
		assertEquals(40, decoder.getHeight());
		assertNear(0x2040E0, second[200]);
		// -1 shows the decoder consumed exactly the two pictures and nothing remains.
		assertEquals(-1, in.read());
	}
}
