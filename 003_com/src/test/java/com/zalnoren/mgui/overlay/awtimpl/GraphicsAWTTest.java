/*
 * Checks that GraphicsAWT.clearRect fills the cleared area with grey 0x808080 while leaving red as
 * the current colour for the fillRect that follows.
 */
package com.zalnoren.mgui.overlay.awtimpl;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mgui.gfx.Color;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class GraphicsAWTTest {

	@Test
	public void drawingAfterClearRectKeepsTheColor() {
		BufferedImage img = new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB);
		GraphicsAWT g = GraphicsAWT.getGraphics(img.createGraphics());
		g.setColor(new Color(0xFF0000));
		g.clearRect(0, 0, 4, 4);
		g.fillRect(4, 0, 4, 4);
		assertEquals(0xFF808080, img.getRGB(1, 1));
		assertEquals(0xFFFF0000, img.getRGB(5, 1));
	}
}
