package com.zalnoren.mgui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PFrameTest {

	/** A point inside a title pane placed at an offset is inside the frame and the dialog. */
	@Test
	public void titlePaneHit() {
		AbstractWindow[] windows = { new PFrame("f"), new PDialog() };
		for (int i = 0; i < windows.length; i++) {
			AbstractWindow w = windows[i];
			w.setSize(200, 150);
			w.titlePane.setBounds(10, 10, 100, 20);
			assertTrue(w.getClass().getName(), w.contains(105, 25));
		}
	}
}
