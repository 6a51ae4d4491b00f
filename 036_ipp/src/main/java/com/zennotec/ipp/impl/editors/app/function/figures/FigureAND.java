/*
 * Shows an AND element as a white rectangle with two outputs and an input count read from the
 * node's INPUT_COUNT property. The body is inset 10 pixels on each side, ElementFigure's painter
 * runs after it, and getHandleBounds crops the bounds to the same body.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureAND extends ElementFigure implements HandleBounds {

	public FigureAND(Element element) {
		this.element = element;
		// INPUT_COUNT is read as a Byte. Null gives 2 inputs, and a stored value of any other type
		// throws ClassCastException.
		Byte inputs = (Byte)element.getNode().getProperty("INPUT_COUNT");
		if (inputs == null)
			inputs = (byte)2;
		setInputsCount(inputs.byteValue(), false);
		setOutputsCount(2, true);
		setToolTip(new FigureToolTip(this));
	}
	
	@Override
	public Rectangle getHandleBounds() {
		return getBounds().getCropped(new Insets(0, 10, 0, 10));
	}

	@Override
	protected void paintFigure(Graphics g) {
		// setup
		Rectangle r = getBounds().getCopy();
		g.translate(r.getLocation());
		g.setForegroundColor(ColorConstants.black);
		g.setBackgroundColor(ColorConstants.white);
		
		// main body
		g.fillRectangle(10, 0, r.width-21, r.height-1);
		// For width 80 the outline covers x=10 to 69, leaving 10 free pixels on each side.
		g.drawRectangle(10, 0, r.width-21, r.height-1);
		
		// paint anchors
		super.paintFigure(g);
	}
}
