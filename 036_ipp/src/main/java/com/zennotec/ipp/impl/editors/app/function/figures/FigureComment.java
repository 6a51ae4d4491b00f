/*
 * Displays a free-text note. The element's "my notes constant" text goes into a top-aligned Label
 * child, and calcSize derives one size from the text's line count and longest line, then writes it
 * to the element, the label and the figure. updateConnectionAnchors later reapplies the element's
 * size and places one note anchor.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

public class FigureComment extends ElementFigure {
	private Label lbl = null;

	public FigureComment(Element element) {
		this.element = element;
		setOutputsCount(0, true);
		
		String text = (String)element.getIppProperty("my notes constant");
		// A missing property becomes empty text, which sizes to the 100x26 minimum.
		text = text == null ? "" : text;
		lbl = new Label(text);
		lbl.setTextAlignment(PositionConstants.TOP);
		// This call must come after the Label is created, because calcSize resizes lbl.
		calcSize(text);
		add(lbl);

		setToolTip(new FigureToolTip(this));
	}
	
	/**
	 * Callers must pass non-null text: unlike the constructor, this method does no null check
	 * before calcSize reads text.length().
	 */
	public void setLblText(String text) {
		lbl.setText(text);
		calcSize(text);
	}
	
	private void calcSize(String text) {
		int w = element.getSize().width;
		int h = element.getSize().height;
		int maxLine = 1;
		int rows = 1;
		int ib = 0;
		int j = 0;
		
		// j counts the characters on the current line; setting it to -1 at a '\n' lets the loop's
		// increment bring it back to 0. For "ab\ncde", rows ends at 2, maxLine at 2 and j at 3.
		for (int i=0; i<text.length(); i++, j++) {
			if (text.charAt(i) == '\n') {
				ib = j > maxLine ? j : maxLine;
				maxLine = ib;
				rows++;
				j = -1;
			}
		}
		// With no line break the loop never updates maxLine, so the whole text length becomes the
		// longest line.
		if (rows == 1)
			maxLine = text.length();
		ib = (j > maxLine) ? j : maxLine;
		// The size works out at 6 pixels per character and 13 per row, clamped to 100..240 wide
		// and 26..91 high. For example, "ab\ncde" gives 18x26, which is widened to 100x26.
		w = ib * 6;
		h = rows * 13;
		w = w <= 240 ? w : 240;
		h = h <= 91 ? h : 91;
		w = w<100 ? 100 : w;
		h = h<26 ? 26 : h;

		element.setSize(new Dimension(w, h));
		lbl.setSize(w, h);
		setSize(w, h);
		setLayoutManager(new XYLayout());
		repaint();
	}
	
	

	@Override
	public Rectangle getBounds() {
		return super.getBounds();
	}
	
	@Override
	protected void internalSetBounds(Rectangle rect) {
		// size is driven by calcSize(), so external bound changes are ignored
	}

	@Override
	protected void paintFigure(Graphics g) {
		// make sure paints always go at 0,0
		Rectangle r = getBounds().getCopy();
		g.translate(r.getLocation());
		g.setForegroundColor(ColorConstants.black);
		g.setBackgroundColor(ColorConstants.white);
		
		
		// main body
		g.fillRectangle(0, 0, r.width-1, r.height-1);
		// The body fills the whole bounds with no side strips, and super.paintFigure is not
		// called.
		g.drawRectangle(0, 0, r.width-1, r.height-1);
	}
	
	/**
	 * Places the note anchor at the top right corner, or at the bottom left corner for an incoming note
	 */
	@Override
	protected void updateConnectionAnchors() {
		// This runs before the offsets below read bounds, so the anchors follow the size that
		// calcSize stored on the element.
		setSize(element.getSize());
		setLayoutManager(new XYLayout());
		
		connectionAnchors.clear();
		// Only one anchor is placed: an outgoing note terminal wins if both exist, and with
		// neither the map stays empty. Width 100 puts the outgoing anchor at (90,0); height 26
		// puts the incoming one at (0,26).
		if (element.getNoteTerminal() != null) {
			noteConnectionAnchor = new FixedConnectionAnchor(this);
			((FixedConnectionAnchor)noteConnectionAnchor).offsetH = (bounds.width-10);
			((FixedConnectionAnchor)noteConnectionAnchor).offsetV = 0;
			connectionAnchors.put(element.TERMINAL_NOTE, noteConnectionAnchor);
		} else if (element.getNoteTerminalIn() != null) {
			noteConnectionAnchor = new FixedConnectionAnchor(this);
			((FixedConnectionAnchor)noteConnectionAnchor).offsetH = 0;
			((FixedConnectionAnchor)noteConnectionAnchor).offsetV = bounds.height;
			connectionAnchors.put(element.TERMINAL_NOTE_IN, noteConnectionAnchor);
		}
		repaint();
	}
}
