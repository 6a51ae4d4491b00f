/*
 * Sets up a box figure with one output and an input count taken from the node's INPUT_COUNT
 * property, defaulting to two, and paints it as a white rectangle with a black border.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureMIN extends ElementFigure implements HandleBounds {
	
	public FigureMIN(Element element) {
		this.element = element;
		
		// The property must hold a Byte, or this cast throws ClassCastException.
		Byte inputsCount = (Byte) element.getNode().getProperty("INPUT_COUNT");

		if (inputsCount == null) {
			inputsCount = 2;
		}

		setInputsCount(inputsCount, false);
		setOutputsCount(1, true);

		setToolTip(new com.zennotec.ipp.impl.editors.app.function.figures.FigureToolTip(this));
	}
	
	@Override
	public Rectangle getHandleBounds() {
		// Selection handles hug the painted box: trimming 10 pixels off each side of an 80 pixel
		// wide figure leaves the span from x 10 to 69.
		return getBounds().getCropped(new Insets(0, 10, 0, 10));
	}
	
	@Override
	protected void paintFigure(Graphics g) {
		Rectangle r = getBounds().getCopy();

		g.translate(r.getLocation());

		g.setForegroundColor(ColorConstants.black);
		g.setBackgroundColor(ColorConstants.white);

		g.fillRectangle(10, 0, r.width - 21, r.height - 1);
		g.drawRectangle(10, 0, r.width - 21, r.height - 1);
		
		super.paintFigure(g);
	}
}
