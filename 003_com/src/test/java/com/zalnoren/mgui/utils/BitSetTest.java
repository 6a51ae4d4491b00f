package com.zalnoren.mgui.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitSetTest {

	/** Sets with the same bits are equal and hash alike, whatever their capacity. */
	@Test
	public void equalSetsHaveEqualHashCodes() {
		BitSet small = new BitSet(64);
		BitSet large = new BitSet(256);
		small.set(3);
		large.set(3);
		assertEquals(small, large);
		assertEquals(small.hashCode(), large.hashCode());
	}
}
