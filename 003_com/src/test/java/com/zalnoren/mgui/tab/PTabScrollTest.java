package com.zalnoren.mgui.tab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PTabScrollTest {

	/** With auto-hide a single tab hides the tab strip; turning auto-hide off shows it again. */
	@Test
	public void tabStripReturnsWhenAutoHideIsTurnedOff() {
		PTabScroll scroll = new PTabScroll();
		scroll.insertTab("one", -1);
		scroll.setTabAutoHide(true);
		assertFalse(scroll.viewport.isVisible());
		scroll.setTabAutoHide(false);
		assertTrue(scroll.viewport.isVisible());
	}
}
