package com.zalnoren.mbs.impl.browser.core.css;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CSSPropertiesTest {

	private static final int MARGIN = 13828364, MARGIN_LEFT = 20366464;

	/** A later rule's shorthand reaches the sides that an earlier one set. */
	@Test
	public void shorthandPutAgainUpdatesItsSides() {
		CSSProperties properties = new CSSProperties();
		properties.put(MARGIN, "1px", null, false);
		properties.put(MARGIN, "2px", null, false);
		assertEquals("2px", properties.get(MARGIN_LEFT));
	}
}
