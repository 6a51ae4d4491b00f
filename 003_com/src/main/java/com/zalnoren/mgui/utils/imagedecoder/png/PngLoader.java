package com.zalnoren.mgui.utils.imagedecoder.png;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.StreamUtils;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoder;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoderAbortError;
import com.zalnoren.mgui.utils.imagedecoder.ImageFormatException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.InflaterInputStream;

/**
 * The PNG decoder, the default image decoder. It reads all colour types (gray, RGB,
 * palette, gray with alpha, RGBA), bit depths 1 to 16, transparency from tRNS and
 * Adam7 interlacing. The IDAT chunks are read through a {@link PNGInputStream}.
 */
public class PngLoader extends ImageDecoder {

	private static final int IHDR = 0x49484452;
	private static final int PLTE = 0x504C5445;
	private static final int TRNS = 0x74524E53;
	private static final int IDAT = 0x49444154;
	private static final int IEND = 0x49454E44;

	/** Start column, start row, column step and row step of the seven Adam7 passes. */
	private static final int[][] ADAM7 = {
		{0, 0, 8, 8}, {4, 0, 8, 8}, {0, 4, 4, 8}, {2, 0, 4, 4}, {0, 2, 2, 4}, {1, 0, 2, 2}, {0, 1, 1, 2}
	};

	/**
	 * The length of the chunk being read; PNGInputStream starts from it.
	 */
	int chunkLength;

	protected BufferedInputStream input;

	/**
	 * The decoded pixels, ARGB.
	 */
	protected int[] data;

	protected Image image;

	/**
	 * Whether the decoder opened the stream itself and so closes it.
	 */
	public boolean shouldCloseStream;

	private int bitDepth;
	private int colorType;
	private int interlace;
	private int channels;
	/** The transparent gray level or RGB samples of tRNS, at the image's bit depth; none when null. */
	private int[] transparent;

	/**
	 * Decodes the image from the stream. A picture cut short keeps the rows decoded so far.
	 */
	public void loadImage() {
		data = null;
		palette = null;
		channels = 0;
		transparent = null;
		try {
			byte[] signature = new byte[8];
			StreamUtils.readFully(input, signature, 0, 8);
			if ((signature[0] & 0xFF) != 137 || signature[1] != 'P' || signature[2] != 'N'
					|| signature[3] != 'G') {
				throw new ImageFormatException("Not a PNG image");
			}
			while (true) {
				chunkLength = StreamUtils.readInt(input, false);
				int type = StreamUtils.readInt(input, false);
				if (type == IDAT) {
					decodePixels();
					return;
				} else if (type == IEND) {
					return;
				} else if (type == IHDR) {
					readHeader();
				} else if (type == PLTE) {
					readPalette();
				} else if (type == TRNS) {
					readTransparency();
				} else {
					skip(chunkLength);
				}
				// CRC
				StreamUtils.readInt(input, false);
			}
		} catch (Throwable e) {
			if (e instanceof ImageDecoderAbortError) {
				throw (ImageDecoderAbortError)e;
			}
			if (data == null && e instanceof ImageFormatException) {
				throw (ImageFormatException)e;
			}
			setImageData();
			if (Env.DEBUG_DECODER) {
				PGUIUtilities.log(1, "", e);
			}
		}
	}

	private void readHeader() throws IOException {
		width = StreamUtils.readInt(input, false);
		height = StreamUtils.readInt(input, false);
		bitDepth = StreamUtils.read(input);
		colorType = StreamUtils.read(input);
		StreamUtils.read(input); // compression method
		StreamUtils.read(input); // filter method
		interlace = StreamUtils.read(input);
		switch (colorType) {
		case 0:
		case 3:
			channels = 1;
			break;
		case 2:
			channels = 3;
			break;
		case 4:
			channels = 2;
			break;
		case 6:
			channels = 4;
			break;
		default:
			throw new ImageFormatException("Invalid PNG colour type " + colorType);
		}
		if (width <= 0 || height <= 0) {
			throw new ImageFormatException("Invalid image dimensions(" + width + "x" + height + ")!");
		}
		checkImage(width, height);
	}

	private void readPalette() throws IOException {
		palette = new int[chunkLength / 3];
		for (int i = 0; i < palette.length; i++) {
			int r = StreamUtils.read(input);
			int g = StreamUtils.read(input);
			int b = StreamUtils.read(input);
			palette[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
		}
		skip(chunkLength - palette.length * 3);
	}

	private void readTransparency() throws IOException {
		int read = 0;
		if (colorType == 3 && palette != null) {
			for (; read < chunkLength && read < palette.length; read++) {
				palette[read] = (palette[read] & 0xFFFFFF) | (StreamUtils.read(input) << 24);
			}
		} else if ((colorType == 0 || colorType == 2) && chunkLength >= 2 * channels) {
			transparent = new int[channels];
			for (int i = 0; i < channels; i++) {
				transparent[i] = StreamUtils.readShort(input, false) & 0xFFFF;
			}
			read = 2 * channels;
		}
		skip(chunkLength - read);
	}

	private void skip(int n) throws IOException {
		while (n > 0) {
			long s = input.skip(n);
			if (s <= 0) {
				StreamUtils.read(input);
				s = 1;
			}
			n -= s;
		}
	}

	/**
	 * Inflates the IDAT data and undoes the row filters, pass by pass when interlaced.
	 */
	private void decodePixels() throws IOException {
		if (channels == 0) {
			throw new ImageFormatException("PNG header missing");
		}
		data = new int[width * height];
		InputStream z = new InflaterInputStream(new PNGInputStream(input, this));
		int bitsPerPixel = channels * bitDepth;
		int bpp = Math.max(1, bitsPerPixel / 8);
		int[][] passes = interlace == 1 ? ADAM7 : new int[][] {{0, 0, 1, 1}};
		for (int p = 0; p < passes.length; p++) {
			int[] pass = passes[p];
			int passWidth = (width - pass[0] + pass[2] - 1) / pass[2];
			int passHeight = (height - pass[1] + pass[3] - 1) / pass[3];
			if (passWidth <= 0 || passHeight <= 0) {
				continue;
			}
			int rowBytes = (passWidth * bitsPerPixel + 7) / 8;
			byte[] prior = new byte[rowBytes];
			byte[] row = new byte[rowBytes];
			for (int r = 0; r < passHeight; r++) {
				int filter = StreamUtils.read(z);
				StreamUtils.readFully(z, row, 0, rowBytes);
				unfilter(filter, row, prior, bpp);
				int y = pass[1] + r * pass[3];
				for (int i = 0; i < passWidth; i++) {
					data[y * width + pass[0] + i * pass[2]] = pixel(row, i);
				}
				byte[] t = prior;
				prior = row;
				row = t;
			}
		}
	}

	private static void unfilter(int filter, byte[] row, byte[] prior, int bpp) {
		for (int i = 0; i < row.length; i++) {
			int a = i >= bpp ? row[i - bpp] & 0xFF : 0;
			int b = prior[i] & 0xFF;
			int c = i >= bpp ? prior[i - bpp] & 0xFF : 0;
			int predictor;
			switch (filter) {
			case 0:
				predictor = 0;
				break;
			case 1:
				predictor = a;
				break;
			case 2:
				predictor = b;
				break;
			case 3:
				predictor = (a + b) >> 1;
				break;
			case 4:
				int pa = Math.abs(b - c);
				int pb = Math.abs(a - c);
				int pc = Math.abs(a + b - 2 * c);
				predictor = (pa <= pb && pa <= pc) ? a : (pb <= pc ? b : c);
				break;
			default:
				throw new ImageFormatException("Invalid PNG filter " + filter);
			}
			row[i] = (byte)(row[i] + predictor);
		}
	}

	/**
	 * Returns sample <code>c</code> of pixel <code>i</code> of the row at the image's bit depth.
	 */
	private int sample(byte[] row, int i, int c) {
		int index = i * channels + c;
		if (bitDepth == 8) {
			return row[index] & 0xFF;
		}
		if (bitDepth == 16) {
			return ((row[index * 2] & 0xFF) << 8) | (row[index * 2 + 1] & 0xFF);
		}
		int bit = index * bitDepth;
		int shift = 8 - bitDepth - (bit & 7);
		return (row[bit >> 3] >> shift) & ((1 << bitDepth) - 1);
	}

	/**
	 * Scales a sample to 0-255.
	 */
	private int to8(int v) {
		if (bitDepth == 16) {
			return v >> 8;
		}
		return bitDepth == 8 ? v : v * 255 / ((1 << bitDepth) - 1);
	}

	/**
	 * Tests whether the samples of pixel <code>i</code> are the colour tRNS makes transparent.
	 */
	private boolean isTransparent(byte[] row, int i) {
		if (transparent == null) {
			return false;
		}
		for (int c = 0; c < channels; c++) {
			if (sample(row, i, c) != transparent[c]) {
				return false;
			}
		}
		return true;
	}

	private int pixel(byte[] row, int i) {
		switch (colorType) {
		case 0: {
			int g = to8(sample(row, i, 0));
			return (isTransparent(row, i) ? 0 : 0xFF000000) | (g << 16) | (g << 8) | g;
		}
		case 2: {
			int rgb = (to8(sample(row, i, 0)) << 16) | (to8(sample(row, i, 1)) << 8) | to8(sample(row, i, 2));
			return (isTransparent(row, i) ? 0 : 0xFF000000) | rgb;
		}
		case 3: {
			int index = sample(row, i, 0);
			return (palette != null && index < palette.length) ? palette[index] : 0xFF000000;
		}
		case 4: {
			int g = to8(sample(row, i, 0));
			return (to8(sample(row, i, 1)) << 24) | (g << 16) | (g << 8) | g;
		}
		default: {
			return (to8(sample(row, i, 3)) << 24) | (to8(sample(row, i, 0)) << 16)
				| (to8(sample(row, i, 1)) << 8) | to8(sample(row, i, 2));
		}
		}
	}

	/**
	 * Closes the stream if the decoder opened it.
	 */
	public void closeStream() {
		try {
			if (shouldCloseStream && input != null) {
				input.close();
				input = null;
			}
		} catch (Throwable t) {
			// Do nothing
		}
	}

	public boolean isAnimatedImage() {
		return false;
	}

	public Image getImage(URL url) {
		shouldCloseStream = true;
		try {
			return getImageImpl(url.openStream());
		} catch (Throwable e) {
			if (e instanceof ImageDecoderAbortError) {
				throw (ImageDecoderAbortError)e;
			}
			if (Env.DEBUG_DECODER) {
				PGUIUtilities.log(1, "", e);
			}
		}
		return null;
	}

	/**
	 * Decodes the image from a stream that stays open.
	 */
	public Image getImage(InputStream iStream) {
		shouldCloseStream = false;
		return getImageImpl(iStream);
	}

	public Image getImage(String path) {
		shouldCloseStream = true;
		try {
			return getImageImpl(new FileInputStream(new File(path)));
		} catch (Throwable e) {
			if (e instanceof ImageDecoderAbortError) {
				throw (ImageDecoderAbortError)e;
			}
			if (Env.DEBUG_DECODER) {
				PGUIUtilities.log(1, "", e);
			}
		}
		return null;
	}

	private Image getImageImpl(InputStream stream) {
		input = new BufferedInputStream(stream);
		image = null;
		try {
			loadImage();
		} finally {
			closeStream();
		}
		if (data == null) {
			throw new ImageFormatException("Image or file corrupted: data is null!");
		}
		image = Env.getShared().createImage(width, height);
		setImageData();
		return image;
	}

	/**
	 * Hands the decoded pixels to the image once it exists.
	 */
	public void setImageData() {
		if (image != null) {
			image.setImageData(data, 32);
		}
	}
}
