package com.zalnoren.mgui.utils.imageencoder.png;

import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.imageencoder.ImageEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Encodes an image as PNG: 8 bits per channel, RGB or, with alpha, RGBA. Every row is
 * written with the one filter set by {@link #setFilter(int)}: 0 none, 1 sub, 2 up,
 * 3 average, 4 Paeth.
 */
public class PngEncoder extends ImageEncoder {

	private static final int FILTER_NONE = 0;
	private static final int FILTER_SUB = 1;
	private static final int FILTER_UP = 2;
	private static final int FILTER_AVERAGE = 3;
	private static final int FILTER_PAETH = 4;

	private static final byte[] SIGNATURE = {(byte)137, 80, 78, 71, 13, 10, 26, 10};

	protected Image image;

	protected int filter = FILTER_NONE;

	protected int compressionLevel = 9;

	public PngEncoder() {
	}

	public PngEncoder(Image image) {
		this.image = image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	/**
	 * Sets the row filter, 0 to 4; other values mean no filter.
	 */
	public void setFilter(int filter) {
		this.filter = (filter >= FILTER_NONE && filter <= FILTER_PAETH) ? filter : FILTER_NONE;
	}

	/**
	 * Sets the deflate level, 0 (none) to 9 (best).
	 */
	public void setCompressionLevel(int level) {
		compressionLevel = Math.max(0, Math.min(9, level));
	}

	/**
	 * Encodes the image without its alpha channel.
	 */
	public byte[] pngEncode() {
		return pngEncode(false);
	}

	/**
	 * Encodes the image.
	 *
	 * @param encodeAlpha	whether to keep the alpha channel
	 * @return the PNG file's bytes, or <code>null</code> when there is no image or its
	 *			pixels cannot be read
	 */
	public byte[] pngEncode(boolean encodeAlpha) {
		if (image == null) {
			return null;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		// images cache their pixels on the first read; drop it so what was drawn since is saved
		image.disposeCache();
		int[] pixels = image.getImageData();
		if (pixels == null || width <= 0 || height <= 0) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(SIGNATURE);
			byte[] header = new byte[13];
			putInt(header, 0, width);
			putInt(header, 4, height);
			header[8] = 8;
			header[9] = (byte)(encodeAlpha ? 6 : 2);
			writeChunk(out, "IHDR", header, header.length);
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			Deflater deflater = new Deflater(compressionLevel);
			DeflaterOutputStream zip = new DeflaterOutputStream(idat, deflater);
			writeRows(zip, pixels, width, height, encodeAlpha ? 4 : 3);
			zip.finish();
			deflater.end();
			writeChunk(out, "IDAT", idat.toByteArray(), idat.size());
			writeChunk(out, "IEND", new byte[0], 0);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	private void writeRows(DeflaterOutputStream zip, int[] pixels, int width, int height, int bpp)
			throws IOException {
		int rowLength = width * bpp;
		byte[] prior = new byte[rowLength];
		byte[] row = new byte[rowLength];
		byte[] filtered = new byte[rowLength + 1];
		for (int y = 0; y < height; y++) {
			for (int x = 0, i = 0; x < width; x++) {
				int p = pixels[y * width + x];
				row[i++] = (byte)(p >> 16);
				row[i++] = (byte)(p >> 8);
				row[i++] = (byte)p;
				if (bpp == 4) {
					row[i++] = (byte)(p >>> 24);
				}
			}
			filtered[0] = (byte)filter;
			for (int i = 0; i < rowLength; i++) {
				int a = i >= bpp ? row[i - bpp] & 0xFF : 0;
				int b = prior[i] & 0xFF;
				int c = i >= bpp ? prior[i - bpp] & 0xFF : 0;
				int predictor;
				switch (filter) {
				case FILTER_SUB:
					predictor = a;
					break;
				case FILTER_UP:
					predictor = b;
					break;
				case FILTER_AVERAGE:
					predictor = (a + b) >> 1;
					break;
				case FILTER_PAETH:
					predictor = paeth(a, b, c);
					break;
				default:
					predictor = 0;
					break;
				}
				filtered[i + 1] = (byte)(row[i] - predictor);
			}
			zip.write(filtered);
			byte[] t = prior;
			prior = row;
			row = t;
		}
	}

	/**
	 * The Paeth predictor: whichever of left, above and upper-left is nearest to
	 * left + above - upper-left.
	 */
	static int paeth(int a, int b, int c) {
		int p = a + b - c;
		int pa = Math.abs(p - a);
		int pb = Math.abs(p - b);
		int pc = Math.abs(p - c);
		if (pa <= pb && pa <= pc) {
			return a;
		}
		return pb <= pc ? b : c;
	}

	private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data, int length) {
		byte[] word = new byte[4];
		putInt(word, 0, length);
		out.write(word, 0, 4);
		byte[] typeBytes = new byte[] {(byte)type.charAt(0), (byte)type.charAt(1),
			(byte)type.charAt(2), (byte)type.charAt(3)};
		out.write(typeBytes, 0, 4);
		out.write(data, 0, length);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data, 0, length);
		putInt(word, 0, (int)crc.getValue());
		out.write(word, 0, 4);
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte)(v >>> 24);
		b[off + 1] = (byte)(v >>> 16);
		b[off + 2] = (byte)(v >>> 8);
		b[off + 3] = (byte)v;
	}
}
