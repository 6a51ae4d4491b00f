/*
 * Paints the ghost of a STAIR element. The constructor builds a FigureSTAIR for the element, but
 * paintFigure replaces all of that figure's painting with one XOR-mode rectangle in
 * Constants.ghostFillColor and never calls super.paintFigure.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.Constants;
import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class FeedbackFigureSTAIR extends FigureSTAIR {
	public FeedbackFigureSTAIR(Element element) {
		super(element);
	}

	@Override
	protected void paintFigure(Graphics graphics) {
		graphics.setXORMode(true);
		graphics.setForegroundColor(ColorConstants.white);

		Rectangle r = getBounds().getCopy();
		graphics.translate(r.getLocation());
		graphics.setBackgroundColor(Constants.ghostFillColor);
		// The rectangle is inset 10 pixels on each side, so bounds 80 wide give a ghost from x=10
		// to x=70 in local coordinates.
		graphics.fillRectangle(10, 0, r.width-20, r.height-1);
		graphics.drawRectangle(10, 0, r.width-20, r.height-1);
		
	}
}
