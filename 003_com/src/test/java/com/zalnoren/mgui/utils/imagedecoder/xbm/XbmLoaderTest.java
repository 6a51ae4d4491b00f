/*
 * Feeds small XBM texts to XbmLoader.getImage and checks the pixels. Bits are read least
 * significant first, a set bit gives opaque black and a clear bit gives white, compared on colour
 * bits only. Data arriving in short reads must still parse, and a truncated text must throw
 * ImageFormatException even from a loader that just decoded a good image.
 */
package com.zalnoren.mgui.utils.imagedecoder.xbm;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.imagedecoder.ImageFormatException;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class XbmLoaderTest {

	@Test
	public void decodesUnsignedCharData() {
		String xbm = "#define dot_width 8\n"
			+ "#define dot_height 2\n"
			+ "static unsigned char dot_bits[] = {\n"
			+ "   0x01, 0x80};\n";
		Image image = new XbmLoader().getImage(new ByteArrayInputStream(xbm.getBytes()));
		assertEquals(8, image.getWidth());
		int[] data = image.getImageData();
		// 0x01 sets only the lowest bit, pixel 0 of row 0; 0x80 sets the highest, so in row 1,
		// starting at index 8, pixel 7 is black.
		assertEquals(0xff000000, data[0]);
		// Only the low 24 bits are compared, so the alpha of a clear pixel is left open.
		assertEquals(0x00ffffff, data[1] & 0xffffff);
		assertEquals(0xff000000, data[8 + 7]);
	}

	/** A network stream hands the data over in small pieces that end inside lines. */
	@Test
	public void decodesDataReadInPieces() {
		String xbm = "#define dot_width 16\n"
			+ "#define dot_height 1\n"
			+ "static char dot_bits[] = {\n"
			+ "   0x01, 0x80};\n";
		Image image = new XbmLoader().getImage(new ByteArrayInputStream(xbm.getBytes()) {
			public synchronized int read(byte[] b, int off, int len) {
				// Each read returns at most 5 bytes and available reports 0, so lines are split
				// across reads.
				return super.read(b, off, Math.min(len, 5));
			}

			public synchronized int available() {
				return 0;
			}
		});
		assertEquals(16, image.getWidth());
		int[] data = image.getImageData();
		assertEquals(0xff000000, data[0]);
		// With width 16 both bytes form a single row: 0x01 sets pixel 0 and 0x80 sets pixel 15.
		assertEquals(0xff000000, data[15]);
		assertEquals(0x00ffffff, data[14] & 0xffffff);
	}

	@Test(expected = ImageFormatException.class)
	public void corruptImageAfterAGoodOneIsRejected() {
		XbmLoader loader = new XbmLoader();
		loader.getImage(new ByteArrayInputStream(("#define dot_width 8\n#define dot_height 1\n"
			+ "static char dot_bits[] = {\n 0x01};\n").getBytes()));
		loader.getImage(new ByteArrayInputStream("#define dot_width 8\n".getBytes()));
	}
}
