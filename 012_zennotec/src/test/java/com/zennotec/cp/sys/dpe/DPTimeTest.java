package com.zennotec.cp.sys.dpe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A KNX time as it travels on the bus: seconds, minutes, then day in bits 5-7 and hour in bits 0-4.
 */
public class DPTimeTest {

	@Test
	public void eveningHoursSurviveTheBusBytes() {
		// Tuesday 20:15:30
		byte[] raw = { 30, 15, (byte) (2 << 5 | 20) };
		DPTime time = new DPTime(raw);
		assertEquals("02:20:15:30", time.getAsString());
		assertArrayEquals(raw, new DPTime(2, 20, 15, 30).getAsBytes());
	}
}
