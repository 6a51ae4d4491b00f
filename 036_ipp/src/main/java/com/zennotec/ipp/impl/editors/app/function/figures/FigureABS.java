/*
 * Shows an ABS element as a white rectangle with a black outline, one input and one output.
 * paintFigure draws the body inset 10 pixels from each side and then hands off to
 * ElementFigure.paintFigure. getHandleBounds reports that same inset area for the selection
 * handles.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureABS extends ElementFigure implements HandleBounds {

	public FigureABS(Element element) {
		this.element = element;
		setInputsCount(1, false);
		setOutputsCount(1, true);
		setToolTip(new FigureToolTip(this));
	}
	
	@Override
	public Rectangle getHandleBounds() {
		// Insets run top, left, bottom, right, so bounds (100,50,80,40) give handle bounds
		// (110,50,60,40).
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
		g.drawRectangle(10, 0, r.width-21, r.height-1);
		
		super.paintFigure(g);
	}
}
