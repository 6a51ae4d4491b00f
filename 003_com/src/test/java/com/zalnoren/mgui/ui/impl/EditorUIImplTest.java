/*
 * Paints text editors through their UI delegate onto an AWT image with a real 12 point Dialog
 * font, then checks the result.
 */
package com.zalnoren.mgui.ui.impl;

import static org.junit.Assert.assertTrue;

import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.overlay.awtimpl.FontAWT;
import com.zalnoren.mgui.overlay.awtimpl.GraphicsAWT;
import com.zalnoren.mgui.text.Editor;
import com.zalnoren.mgui.text.PTextArea;
import com.zalnoren.mgui.text.PTextField;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class EditorUIImplTest {

	/**
	 * Gives the editor a font measured on the image's graphics, then paints with a GraphicsAWT
	 * that wraps a second graphics on the same image; the image's size bounds what is drawn.
	 */
	private static BufferedImage paint(Editor editor, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Font font = new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12);
		editor.setFont(new FontAWT(font, img.createGraphics().getFontMetrics(font), "Dialog"));
		GraphicsAWT g = GraphicsAWT.getGraphics(img.createGraphics());
		g.setFont(editor.getFont());
		editor.getUI().paint(g, editor);
		return img;
	}

	/** An editor with no height yet paints without failing. */
	@Test
	public void editorWithoutHeightPaints() {
		PTextArea area = new PTextArea();
		area.setText("abc\ndef");
		area.setSize(100, 0);
		paint(area, 100, 10);
	}

	/** An empty field shows its placeholder in the placeholder colour. */
	@Test
	public void emptyFieldShowsPlaceholder() {
		PTextField field = new PTextField();
		field.setEmptyText("Name");
		field.setEmptyTextColor(new Color(0xFF0000));
		field.setSize(100, 30);
		BufferedImage img = paint(field, 100, 30);
		boolean red = false;
		// The placeholder's exact position is not fixed, so the whole image is scanned until a
		// pure red pixel is found.
		for (int x = 0; x < 100 && !red; x++) {
			for (int y = 0; y < 30 && !red; y++) {
				red = img.getRGB(x, y) == 0xFFFF0000;
			}
		}
		assertTrue(red);
	}
}
