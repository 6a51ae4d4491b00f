package com.zalnoren.mgui;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mgui.gfx.Color;

import org.junit.Test;

public class PGUIUtilitiesTest {

	/** A double transition over a short track, of two steps, has colorTo at its centre. */
	@Test
	public void shortDoubleTransition() {
		Color[] ramp = PGUIUtilities.getDoubleTransition(Color.black, Color.white, null, 2);
		assertEquals(2, ramp.length);
		assertEquals(Color.white.getRGB(), ramp[1].getRGB());
	}
}
