/*
 * Checks that ParserTools.toColorParam reads red, green and blue from the first three components,
 * both for comma-separated rgba() with an alpha and for space-separated rgb().
 */
package com.zalnoren.mbs.impl.browser.core.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.zalnoren.mgui.gfx.Color;

public class ParserToolsTest {

	@Test
	public void rgbaTakesBlueFromItsThirdComponent() {
		Color color = ParserTools.toColorParam("rgba(10, 20, 30, 0.5)");
		assertEquals(10, color.getRed());
		assertEquals(20, color.getGreen());
		assertEquals(30, color.getBlue());
		assertEquals(30, ParserTools.toColorParam("rgb(10 20 30)").getBlue());
	}
}
