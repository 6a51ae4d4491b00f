/*
 * Checks Channel.getCircle: -1 with no circuit set, 5 after setValue(5, true), and 2 once circle 6
 * is cleared and circle 3 is set.
 */
package com.zennotec.ipp.impl.editors.app.alarm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChannelTest {

	@Test
	public void channelReportsToItsMessageCircuit() {
		Channel c = new Channel();
		assertEquals(-1, c.getCircle());
		c.setValue(5, true);
		assertEquals(5, c.getCircle());
		c.setCircle6(false);
		c.setCircle3(true);
		assertEquals(2, c.getCircle());
	}
}
