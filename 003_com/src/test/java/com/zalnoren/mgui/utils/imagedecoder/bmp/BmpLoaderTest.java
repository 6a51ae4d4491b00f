package com.zalnoren.mgui.utils.imagedecoder.bmp;

import static org.junit.Assert.assertArrayEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class BmpLoaderTest {

	static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	/** A 4 x 3 RLE8 bitmap with a palette of black, red and green, rows stored bottom up. */
	static byte[] rle8(byte[] pixels) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('B');
		out.write('M');
		writeInt(out, 14 + 40 + 12 + pixels.length);
		writeInt(out, 0);
		writeInt(out, 14 + 40 + 12);
		writeInt(out, 40);
		writeInt(out, 4);
		writeInt(out, 3);
		out.write(1);
		out.write(0);
		out.write(8);
		out.write(0);
		writeInt(out, 1);
		writeInt(out, pixels.length);
		writeInt(out, 0);
		writeInt(out, 0);
		writeInt(out, 3);
		writeInt(out, 0);
		byte[] palette = {0, 0, 0, 0, 0, 0, (byte)255, 0, 0, (byte)255, 0, 0};
		out.write(palette, 0, palette.length);
		out.write(pixels, 0, pixels.length);
		return out.toByteArray();
	}

	@Test
	public void rle8DeltaMovesRightAndUp() {
		// two red pixels at the start of the bottom row, a delta of one column right and one row
		// up, then one green pixel
		byte[] bmp = rle8(new byte[] {2, 1, 0, 2, 1, 1, 1, 2, 0, 1});
		BmpLoader loader = new BmpLoader();
		loader.input = new BufferedInputStream(new ByteArrayInputStream(bmp));
		loader.loadImage();
		int r = 0xFFFF0000;
		int g = 0xFF00FF00;
		assertArrayEquals(new int[] {
			0, 0, 0, 0,
			0, 0, 0, g,
			r, r, 0, 0}, loader.data);
	}
}
