/*
 * Paints a ghost for a TGEN element. It inherits FigureTGEN's construction, but its paintFigure
 * draws only an XOR-mode rectangle filled with Constants.ghostFillColor and skips
 * super.paintFigure.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.Constants;
import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class FeedbackFigureTGEN extends FigureTGEN {

	public FeedbackFigureTGEN(Element element) {
		super(element);
	}

	@Override
	protected void paintFigure(Graphics graphics) {
		graphics.setXORMode(true);
		graphics.setForegroundColor(ColorConstants.white);

		Rectangle r = getBounds().getCopy();
		graphics.translate(r.getLocation());
		graphics.setBackgroundColor(Constants.ghostFillColor);
		// The height-1 keeps the outline's bottom edge inside the bounds, because drawRectangle
		// covers one more pixel than the height it is given.
		graphics.fillRectangle(10, 0, r.width-20, r.height-1);
		graphics.drawRectangle(10, 0, r.width-20, r.height-1);
		
	}

}
