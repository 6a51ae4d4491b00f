/*
 * Encodes images with the platform PNG writer and checks that PngLoader turns them back into the
 * same ARGB pixels. The cases are non-interlaced RGBA, interlaced RGB and a 2-bit palette with
 * per-entry alpha, and data that is not PNG must raise ImageFormatException. decode drives the
 * loader by setting its input field, calling loadImage and returning its data array.
 */
package com.zalnoren.mgui.utils.imagedecoder.png;

import static org.junit.Assert.assertArrayEquals;

import com.zalnoren.mgui.utils.imagedecoder.ImageFormatException;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

public class PngLoaderTest {

	static int[] decode(byte[] png) {
		PngLoader loader = new PngLoader();
		loader.input = new BufferedInputStream(new ByteArrayInputStream(png));
		loader.loadImage();
		return loader.data;
	}

	static byte[] write(BufferedImage img, boolean interlaced) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// MODE_DEFAULT lets the writer produce progressive output, which for PNG is Adam7
		// interlacing, while MODE_DISABLED writes the rows in order.
		param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(img, null, null), param);
		// Closing the image output stream flushes what the writer buffered into out before the
		// bytes are taken.
		ios.close();
		writer.dispose();
		return out.toByteArray();
	}

	static int[] pixels(BufferedImage img) {
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	static BufferedImage sample(int type) {
		BufferedImage img = new BufferedImage(9, 7, type);
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 9; x++) {
				// Every channel fits a byte except alpha: x*40 exceeds 255 from x = 7, and the
				// shift keeps only its low byte, so x = 7 gives 280 - 256 = 24. The RGB image
				// simply drops alpha.
				img.setRGB(x, y, ((x * 40) << 24) | (x * 28 << 16) | (y * 36 << 8) | ((x + y) * 17));
			}
		}
		return img;
	}

	@Test
	public void decodesRgbaAndInterlacedRgb() throws IOException {
		BufferedImage rgba = sample(BufferedImage.TYPE_INT_ARGB);
		assertArrayEquals(pixels(rgba), decode(write(rgba, false)));
		BufferedImage rgb = sample(BufferedImage.TYPE_INT_RGB);
		assertArrayEquals(pixels(rgb), decode(write(rgb, true)));
	}

	@Test
	public void decodesPaletteWithTransparency() throws IOException {
		// Entry 0 is fully transparent black, entries 1 and 2 are opaque red and green, and entry
		// 3 has alpha 128, so the written file must carry palette transparency.
		IndexColorModel cm = new IndexColorModel(2, 4, new byte[] {0, (byte)255, 0, 10},
			new byte[] {0, 0, (byte)255, 20}, new byte[] {0, 0, 0, (byte)200}, new byte[] {0, (byte)255, (byte)255, (byte)128});
		BufferedImage img = new BufferedImage(9, 7, BufferedImage.TYPE_BYTE_BINARY, cm);
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 9; x++) {
				// (x + 2*y) % 4 uses all four indices; (1,1) gets 3, the half-transparent one.
				img.getRaster().setSample(x, y, 0, (x + 2 * y) % 4);
			}
		}
		assertArrayEquals(pixels(img), decode(write(img, false)));
	}

	@Test(expected = ImageFormatException.class)
	public void rejectsOtherData() {
		// These bytes begin with a GIF signature rather than the PNG one.
		decode("GIF89a not a png".getBytes());
	}
}
