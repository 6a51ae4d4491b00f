package com.zalnoren.mgui.utils.imagedecoder.jpg.javasrc;

import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.utils.imagedecoder.ImageFormatException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * The Java JPEG decoder. It reads exactly one JPEG picture from the stream, from its
 * start-of-image marker to its end-of-image marker, so that a stream of several pictures
 * (MJPEG) can be read picture by picture. The picture is decoded with javax.imageio.
 */
public class JJpegDecoder {

	public static boolean DEBUG = Boolean.getBoolean("mgui.jpgloader.debug");

	private int width;

	private int height;

	public JJpegDecoder() {
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Reads and decodes the next JPEG picture of the stream.
	 *
	 * @return the pixels as ARGB values, row by row
	 * @throws IOException when the stream cannot be read or ends inside the picture
	 * @throws ImageFormatException when the data is no JPEG picture
	 */
	public int[] decodeImage(InputStream in) throws IOException {
		byte[] picture = readPicture(in);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(picture));
		if (img == null) {
			throw new ImageFormatException("JPEG picture can not be decoded");
		}
		width = img.getWidth();
		height = img.getHeight();
		if (DEBUG) {
			PGUIUtilities.log(4, "[JJpegDecoder] " + width + "x" + height + ", " + picture.length + " bytes");
		}
		return img.getRGB(0, 0, width, height, null, 0, width);
	}

	/**
	 * Copies the bytes of one picture: the marker segments, each entropy-coded scan that
	 * follows a start-of-scan segment, up to and including the end-of-image marker.
	 */
	private static byte[] readPicture(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(16 * 1024);
		if (read(in) != 0xFF || read(in) != 0xD8) {
			throw new ImageFormatException("Missing JPEG start of image");
		}
		out.write(0xFF);
		out.write(0xD8);
		int marker = nextMarker(in);
		while (true) {
			out.write(0xFF);
			out.write(marker);
			if (marker == 0xD9) {
				return out.toByteArray();
			}
			if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
				// markers without a segment
				marker = nextMarker(in);
				continue;
			}
			int hi = read(in);
			int lo = read(in);
			int length = (hi << 8) | lo;
			if (length < 2) {
				throw new ImageFormatException("Bad JPEG segment length " + length);
			}
			out.write(hi);
			out.write(lo);
			for (int i = 2; i < length; i++) {
				out.write(read(in));
			}
			if (marker == 0xDA) {
				marker = copyScan(in, out);
			} else {
				marker = nextMarker(in);
			}
		}
	}

	/**
	 * Copies entropy-coded data up to the next marker that is neither a stuffed zero nor a
	 * restart marker, and returns that marker.
	 */
	private static int copyScan(InputStream in, ByteArrayOutputStream out) throws IOException {
		while (true) {
			int b = read(in);
			if (b != 0xFF) {
				out.write(b);
				continue;
			}
			int next = read(in);
			while (next == 0xFF) {
				next = read(in);
			}
			if (next == 0x00 || (next >= 0xD0 && next <= 0xD7)) {
				out.write(0xFF);
				out.write(next);
			} else {
				return next;
			}
		}
	}

	private static int nextMarker(InputStream in) throws IOException {
		if (read(in) != 0xFF) {
			throw new ImageFormatException("JPEG marker expected");
		}
		int marker = read(in);
		while (marker == 0xFF) {
			marker = read(in);
		}
		return marker;
	}

	private static int read(InputStream in) throws IOException {
		int b = in.read();
		if (b == -1) {
			throw new EOFException("JPEG data ends early");
		}
		return b;
	}
}
