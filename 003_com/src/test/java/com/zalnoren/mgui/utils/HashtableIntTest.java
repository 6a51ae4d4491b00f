package com.zalnoren.mgui.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashtableIntTest {

	/** The capacity given to the one-argument constructor is not taken as the invalid value. */
	@Test
	public void capacityIsNotTheInvalidValue() {
		HashtableInt table = new HashtableInt(10);
		table.put(1, 10);
		assertEquals(10, table.get(1));
		assertEquals(-1, table.get(2));
	}
}
