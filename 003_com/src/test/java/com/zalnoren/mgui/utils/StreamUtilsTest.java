/*
 * Checks StreamUtils readers against data written here: UTF strings, packed 2 and 4 bit elements,
 * and a dictionary of "key: value" lines read in 512 byte blocks.
 */
package com.zalnoren.mgui.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Dictionary;

import org.junit.Test;

public class StreamUtilsTest {

	/**
	 * Output of DataOutputStream.writeUTF: a two byte unsigned length, then the modified UTF-8
	 * bytes.
	 */
	private static byte[] writeUTF(String s) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(s);
		return bytes.toByteArray();
	}

	/** Strings longer than 32767 bytes, and streams that deliver a few bytes per read, are read whole. */
	@Test
	public void readUTFReadsLongStringsAndShortReads() throws IOException {
		// 40000 ASCII characters give a length of 40000, above 32767, so reading the length as a
		// signed short would make it negative.
		char[] chars = new char[40000];
		Arrays.fill(chars, 'x');
		String text = new String(chars);
		assertEquals(text, StreamUtils.readUTF(new ByteArrayInputStream(writeUTF(text))));

		InputStream trickle = new FilterInputStream(new ByteArrayInputStream(writeUTF("panel name"))) {
			public int read(byte[] b, int off, int len) throws IOException {
				// Each read returns at most 3 bytes, so the reader must keep reading until the
				// whole length has arrived.
				return super.read(b, off, Math.min(len, 3));
			}
		};
		assertEquals("panel name", StreamUtils.readUTF(trickle));
	}

	/** Packed 2 and 4 bit elements come back with their values, as the font loader reads them. */
	@Test
	public void compressedElementsExpandToTheirValues() {
		byte[] two = { 0, 1, 2, 3, 3, 2, 1, 0 };
		byte[] packed = StreamUtils.compressByteArray(two, (byte) 2);
		byte[] data = new byte[two.length];
		// Eight 2-bit elements pack into 2 bytes; expandInByteArray unpacks in place, so the
		// buffer must hold all 8 results while only its first packed.length bytes carry data.
		System.arraycopy(packed, 0, data, 0, packed.length);
		StreamUtils.expandInByteArray(data, packed.length, (byte) 2);
		assertArrayEquals(two, data);
		assertArrayEquals(two, StreamUtils.expandByteArray(packed, (byte) 2));

		byte[] four = { 1, 15, 7, 8, 0, 12, 5, 10 };
		assertArrayEquals(four, StreamUtils.expandByteArray(
				StreamUtils.compressByteArray(four, (byte) 4), (byte) 4));
	}

	/** A '\r' that ends one 512 byte block does not swallow a later line break. */
	@Test
	public void carriageReturnAtBlockEndEndsOnlyItsLine() throws IOException {
		StringBuffer text = new StringBuffer();
		String first = "A: 1\r";
		// The loop adds 507 newlines, which puts the '\r' of "A: 1\r" at byte 511, the last byte
		// of the first block.
		while (text.length() < 512 - first.length()) {
			text.append('\n');
		}
		text.append(first).append("B: 2\nC: 3\n");
		Dictionary dict = StreamUtils.readDictionary(null,
				new ByteArrayInputStream(text.toString().getBytes("ISO-8859-1")));
		assertEquals("1", dict.get("A"));
		assertEquals("2", dict.get("B"));
		assertEquals("3", dict.get("C"));
	}
}
