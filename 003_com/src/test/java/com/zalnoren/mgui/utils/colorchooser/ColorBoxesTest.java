package com.zalnoren.mgui.utils.colorchooser;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;

import org.junit.Test;

public class ColorBoxesTest {

	/** A click anywhere on a drawn box picks that box's colour. */
	@Test
	public void clickPicksTheClickedBox() {
		PColorChooserPanel panel = new PColorChooserPanel();
		ColorBoxes boxes = panel.colorBoxes;
		// the 2-pixel border, then the last pixel column and row of the top left box
		int last = 2 + boxes.BOX_SIZE;
		boxes.processMouseEvent(new MouseEvent(boxes, 501, System.currentTimeMillis(), 0, last, last, 1, false));
		assertEquals(Color.black.getRGB(), panel.getColor().getRGB());
	}
}
