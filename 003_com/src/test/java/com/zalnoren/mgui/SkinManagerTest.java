package com.zalnoren.mgui;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mgui.gfx.Color;

import org.junit.Test;

public class SkinManagerTest {

	/** A color key read both as a string and as a color, in either order. */
	@Test
	public void stringAndColorOfSameKey() {
		LookAndFeel lf = LookAndFeel.getLookAndFeel();
		assertEquals("128, 128, 128", lf.getString("PTree", "Dash color"));
		Color c = lf.getColor("PTree", "Dash color");
		assertEquals(128, c.getRed());
		assertEquals("128, 128, 128", lf.getString("PTree", "Dash color"));
	}
}
