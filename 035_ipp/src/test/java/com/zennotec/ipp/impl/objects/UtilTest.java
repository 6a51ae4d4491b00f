package com.zennotec.ipp.impl.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The helpers that loading and saving rest on: object ids from zip entry names and the
 * comma-separated coordinate lists of rooms.
 */
public class UtilTest {

	@Test
	public void idComesFromTheSavedEntryName() {
		assertEquals(42, Util.extractID("CP-CS/42.xml"));
		assertEquals(7, Util.extractID("7.xml"));
		assertEquals(-1, Util.extractID("CP-CS/42.properties"));
		assertEquals(-1, Util.extractID("CP-CS/x.xml"));
	}

	@Test
	public void coordinatesSurviveTheRoundTrip() {
		int[] xs = { 0, 15, 300, 15 };
		String saved = Util.getIntArrayAsString(xs);
		assertEquals("0,15,300,15", saved);
		assertArrayEquals(xs, Util.getStringAsIntArray(saved));
		assertArrayEquals(new int[0], Util.getStringAsIntArray(Util.getIntArrayAsString(new int[0])));
	}
}
