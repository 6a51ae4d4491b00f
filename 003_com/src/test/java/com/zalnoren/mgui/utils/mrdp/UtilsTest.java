/*
 * Checks the frame layout Utils.send writes: kind byte 5, payload length 3, the payload bytes,
 * then a trailer of the kind XOR 0xFF, which is 0xFA.
 */
package com.zalnoren.mgui.utils.mrdp;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void sendWritesKindLengthParametersAndTrailer() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Utils.send(out, 5, false, 0, new byte[] {7, 1, 2});
		assertArrayEquals(new byte[] {5, 3, 7, 1, 2, (byte) 0xFA}, out.toByteArray());
	}
}
