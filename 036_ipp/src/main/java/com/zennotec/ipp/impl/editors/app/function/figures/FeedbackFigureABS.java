/*
 * Paints an ABS element as a plain rectangle inset from its bounds, filled with
 * Constants.ghostFillColor and outlined in white under XOR mode. The parent's paintFigure is not
 * called, so none of FigureABS's own drawing appears here.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.Constants;
import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class FeedbackFigureABS extends FigureABS{

	public FeedbackFigureABS(Element element) {
		super(element);
	}

	/******************************************************************************
	 * Draws the shape of the figure on the screen.
	 *****************************************************************************/
	protected void paintFigure(Graphics graphics) {
		// XOR mode makes the fill and the white outline invert what lies beneath, so painting the
		// same shape a second time restores those pixels.
		graphics.setXORMode(true);

		graphics.setForegroundColor(ColorConstants.white);

		Rectangle r = getBounds().getCopy();

		graphics.translate(r.getLocation());

		graphics.setBackgroundColor(Constants.ghostFillColor);

		// After the translate, (0,0) is the figure's top-left corner. For bounds 100 by 40, this
		// fills x 10 to 89, width 80 and height 39, leaving a 10-pixel margin on each side.
		graphics.fillRectangle(10, 0, r.width-20, r.height-1);

		graphics.drawRectangle(10, 0, r.width-20, r.height-1);
	}

}
